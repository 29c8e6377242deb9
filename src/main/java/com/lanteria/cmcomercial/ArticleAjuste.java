/*
 * Adds nothing to Existencia, so it carries the same stock data under its own type.
 */
package com.lanteria.cmcomercial;

public class ArticleAjuste extends Existencia {

}
