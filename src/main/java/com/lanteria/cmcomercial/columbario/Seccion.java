/*
 * Declares Seccion as an empty class with no fields or behavior.
 */
package com.lanteria.cmcomercial.columbario;

public class Seccion
{
}
