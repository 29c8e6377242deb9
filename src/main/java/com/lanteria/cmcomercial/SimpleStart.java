/*
 * Declares an empty class with no fields or methods.
 */
package com.lanteria.cmcomercial;

public class SimpleStart {}
