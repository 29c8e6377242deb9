package com.lanteria.cmcomercial.articles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteria.Fx;

import org.junit.jupiter.api.Test;

class ArticleSaleTest {

    /**
     * An assembly is registered with copies of the sale's lines, with the pieces assembled: a copy
     * keeps the line's amount.
     */
    @Test
    void aCopyOfASaleLineKeepsItsPriceAndDiscount() {
        Fx.start();
        ArticleSale line = new ArticleSale();
        line.setPrecio(86);
        line.setCantidad(3);
        line.setDescuento(2.9);
        ArticleSale armada = line.getArticleSale();
        // Setting the copy's quantity to the assembled pieces must give the same amount. Example:
        // price 86, 3 pieces, discount 2.9.
        armada.setCantidad(line.getCantidad());
        assertEquals(line.getImportePrecio(), armada.getImportePrecio(), 0.001);
    }
}
