/*
 * Declares DiscountManager with no fields or methods.
 */
package com.lanteria.cmcomercial;

public class DiscountManager {
    
}
