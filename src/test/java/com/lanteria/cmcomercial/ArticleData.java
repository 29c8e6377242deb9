package com.lanteria.cmcomercial;

import com.lanteria.Fx;
import com.lanteria.StandIn;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.material.utils.Firebase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * Articles, their stock and warehouses on the stand-in database, for the article screens.
 */
public final class ArticleData {

    private ArticleData() {
    }

    /**
     * Stores an active article under a new numeric ID (as the shop's articles have), with its
     * stock: pairs of warehouse name and pieces. Stored before the program signs in, the program
     * reads it with its other articles at start.
     */
    public static String store(String description, double costo, boolean mayorista, Object... stock) throws Exception {
        return store(Map.of(), description, costo, mayorista, stock);
    }

    /**
     * As store, with these other fields in the article.
     */
    public static String store(Map<String, Object> fields, String description, double costo, boolean mayorista, Object... stock)
            throws Exception {
        StandIn.connect();
        String id = newId();
        Map<String, Object> article = new HashMap<>();
        article.put("description", description);
        article.put("costo", costo);
        article.put("porcentaje", 30);
        article.put("active", true);
        article.put("mayorista", mayorista);
        article.put("status", "general");
        article.put("tipoUnidad", "Pieza");
        // The given fields go in after the defaults, so they override any default with the same
        // key.
        article.putAll(fields);
        Map<String, Object> inventory = new HashMap<>();
        // Stock is read as name and count pairs. An odd length throws on the last name. Names are
        // lower-cased, so "Principal" and "principal" end up as one entry and the later one wins.
        for (int i = 0; i < stock.length; i += 2) {
            Map<String, Object> cantidad = new HashMap<>();
            cantidad.put("cantidad", stock[i + 1]);
            inventory.put(stock[i].toString().toLowerCase(), cantidad);
        }
        // Each write blocks for up to 60 seconds and throws TimeoutException if it has not
        // finished by then.
        Firebase.getReference("article-inventory/" + id).setValueAsync(inventory).get(60, TimeUnit.SECONDS);
        Firebase.getReference("articles/" + id).setValueAsync(article).get(60, TimeUnit.SECONDS);
        return id;
    }

    /**
     * A new numeric article ID, as the shop's articles have, far above the numbers its counter
     * gives.
     */
    public static String newId() {
        // The lower bound is included and the upper one excluded, so IDs run from 100000000 to
        // 2147483646 and always have nine or ten digits.
        return String.valueOf(ThreadLocalRandom.current().nextInt(100000000, Integer.MAX_VALUE));
    }

    /**
     * The program's article with that ID once it has its stock.
     */
    public static Article inProgram(String id, String bodega, double cantidad) {
        Fx.waitFor("the articles loaded", 60000, () -> FirebaseGlobal.getArticleQuery().getQueryLoaded());
        // A copy of the program's list: the database thread adds articles to it while they arrive.
        Fx.waitFor("the article " + id + " in the program", 60000, () -> article(id) != null);
        // The article returned is the program's own object, and the card lookups match on that
        // identity.
        Article article = Fx.call(() -> article(id));
        // This is exact equality, so the wait ends only when the warehouse holds exactly that
        // amount.
        Fx.waitFor("the stock of " + id, 30000, () -> article.getExistenciaBodegaDouble(bodega) == cantidad);
        return article;
    }

    private static Article article(String id) {
        return new ArrayList<>(FirebaseGlobal.getArticleQuery().getQueryList()).stream()
                .filter(article -> id.equals(article.getId())).findFirst().orElse(null);
    }

    /**
     * A new warehouse with a unique name, once the program lists it.
     */
    public static Bodega bodega(String prefix) {
        StandIn.connect();
        Bodega bodega = new Bodega();
        // The name is unique, so findBodegaByName finds this warehouse and no older one.
        bodega.setNombre(StandInData.unique(prefix + " "));
        Fx.run(() -> bodega.insertToFirebase(true));
        Fx.waitFor("the warehouse in the list", 60000, () -> FirebaseGlobal.findBodegaByName(bodega.getNombre()) != null);
        // This returns the program's copy of the warehouse, not the local object built above.
        return Fx.read(() -> FirebaseGlobal.findBodegaByName(bodega.getNombre()));
    }
}
