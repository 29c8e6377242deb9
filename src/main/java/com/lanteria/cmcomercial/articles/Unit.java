package com.lanteria.cmcomercial.articles;

/**
 * Constantes que definen la unidad de un artículo
 */
public class Unit {
    /**
     * Fields are not final, so any assignment changes the value for all readers.
     */
    public static String PAQUETE = "paquete";
    public static String PIEZA = "pieza";
}
