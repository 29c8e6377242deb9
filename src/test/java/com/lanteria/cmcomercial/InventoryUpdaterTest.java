/*
 * Checks that a batch stock decrement that one article cannot cover reports an error and leaves
 * each article's quantity as it was. Two articles are stored in one warehouse with 5 and 1 pieces.
 * The batch asks for 2 and 3, so the second line fails and the 2 pieces taken from the first must
 * come back.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The stock moves of sales, purchases and transfers: one transaction per article on
 * article-inventory/&lt;id&gt;/&lt;warehouse&gt;/cantidad.
 */
class InventoryUpdaterTest {

    /**
     * Sets the quantity on the sale object the article gives and returns that same object, so the
     * batch is made of the articles' own sale lines.
     */
    private static ArticleSale line(Article article, long cantidad) {
        ArticleSale sale = article.getArticleSale();
        sale.setCantidad(cantidad);
        return sale;
    }

    @Test
    void takingMorePiecesThanAWarehouseHoldsUndoesTheWholeBatch() throws Exception {
        Bodega bodega = ArticleData.bodega("Lote");
        String suficienteId = ArticleData.store(StandInData.unique("Suficiente "), 10, false, bodega.getNombre(), 5);
        String escasoId = ArticleData.store(StandInData.unique("Escaso "), 10, false, bodega.getNombre(), 1);
        StandInData.signIn();
        Article suficiente = ArticleData.inProgram(suficienteId, bodega.getNombre(), 5);
        Article escaso = ArticleData.inProgram(escasoId, bodega.getNombre(), 1);
        // Completed by whichever callback fires; the timed get below fails the test instead of
        // hanging if neither fires.
        CompletableFuture<String> result = new CompletableFuture<>();

        Fx.run(() -> InventoryUpdater.decrementInventory(List.of(line(suficiente, 2), line(escaso, 3)), bodega,
                new InventoryUpdateCallback() {
                    @Override
                    public void onSuccess() {
                        result.complete("success");
                    }

                    @Override
                    public void onError() {
                        result.complete("error");
                    }
                }));

        assertEquals("error", result.get(60, TimeUnit.SECONDS));
        // The warehouse part of the path is its name in lower case.
        String path = "/" + bodega.getNombre().toLowerCase() + "/cantidad";
        // The piece taken from the first article is given back.
        Thread.sleep(3000);
        assertEquals(5, ((Number) StandInData.readWhen("article-inventory/" + suficienteId + path, 5)).intValue());
        assertEquals(1, ((Number) StandInData.readWhen("article-inventory/" + escasoId + path, 1)).intValue());
    }
}
