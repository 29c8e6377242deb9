/*
 * Defines ascending and descending Article orders by price, id, description and average daily
 * sale, and pairs each order with a display label and a key as a Comparador. getArticleComparators
 * returns those pairs as a selectable list.
 */
package com.lanteria.cmcomercial.articles;

import java.util.ArrayList;
import java.util.Comparator;

public class ArticleComparators {

    /**
     * Both sale comparators call calcVentaDiariaPromedio(28) for each article they compare, so
     * that value is computed again on every comparison.
     */
    static Comparator<Article>comparatorVentaPromedioAscendente = new Comparator<Article>() {
        @Override
        public int compare(Article r1, Article r2) {
            return Double.compare(r1.calcVentaDiariaPromedio(28),r2.calcVentaDiariaPromedio(28));
        }
    };
    static Comparator<Article>comparatorVentaPromedioDescendente = new Comparator<Article>() {
        @Override
        public int compare(Article r1, Article r2) {
            return Double.compare(r2.calcVentaDiariaPromedio(28),r1.calcVentaDiariaPromedio(28));
        }
    };
    static Comparator<Article>comparatorIdAscendente = new Comparator<Article>() {
        @Override
        public int compare(Article r1, Article r2) {
            // The ids are compared as integers, so "9" sorts before "10". An id that is not an
            // integer makes the comparison throw NumberFormatException.
            return Integer.compare(Integer.parseInt(r1.getId()),Integer.parseInt(r2.getId()));
        }
    };
    static Comparator<Article>comparatorIdDescendente = new Comparator<Article>() {
        @Override
        public int compare(Article r1, Article r2) {
            return Integer.compare(Integer.parseInt(r2.getId()),Integer.parseInt(r1.getId()));
        }
    };
    static Comparator<Article> comparatorDescriptionAscendente = new Comparator<Article>() {
        @Override
        public int compare(Article r1, Article r2) {
            // String.compareTo is case-sensitive, so uppercase initials sort before lowercase
            // ones. Every description must be non-null.
            return r1.getDescription().compareTo(r2.getDescription());
        }
    };
   static  Comparator<Article> comparatorDescriptionDescendente = new Comparator<Article>() {
        @Override
        public int compare(Article r1, Article r2) {
            return r2.getDescription().compareTo(r1.getDescription());
        }
    };
    static Comparator<Article> comparatorPrecioAscendente = new Comparator<Article>() {
        @Override
        public int compare(Article r1, Article r2) {
            return Double.compare(r1.getPrecioMain(),r2.getPrecioMain());
        }
    };
    static Comparator<Article> comparatorPrecioDescendente = new Comparator<Article>() {
        @Override
        public int compare(Article r1, Article r2) {
            return Double.compare(r2.getPrecioMain(),r1.getPrecioMain());
        }
    };
    /**
     * Returns a new list on each call, in the order Precio, Id, Descripción, Venta promedio, with
     * keys "precio", "id", "desc" and "diaria".
     */
    public static ArrayList<Comparador> getArticleComparators(){
        ArrayList<Comparador> selector = new ArrayList<>();
        Comparador comparador = new Comparador("Precio","precio",comparatorPrecioAscendente,comparatorPrecioDescendente);
        selector.add(comparador);
        selector.add(new Comparador("Id","id",comparatorIdAscendente,comparatorIdDescendente));
        selector.add(new Comparador("Descripción","desc",comparatorDescriptionAscendente,comparatorDescriptionDescendente));
        selector.add(new Comparador("Venta promedio","diaria",comparatorVentaPromedioAscendente,comparatorVentaPromedioDescendente));
        return selector;
    }
}
