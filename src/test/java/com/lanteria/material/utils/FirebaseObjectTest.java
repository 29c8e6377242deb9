/*
 * Checks FirebaseObject writes against what a FirebaseQuery reads back. saveToFirebase with a key
 * prefix takes keys from a counter, so two saves get consecutive numbers. insertToFirebase stores
 * every field and, for a model with a timestamp, a time the query's copy matches. An update sent
 * for one property, or queued with putUpdate and sent by updateToFirebase(), reaches the listening
 * query's item. Writes and reads finish asynchronously, so every step waits on a future or
 * Fx.waitFor with a 30-second limit.
 */
package com.lanteria.material.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.Query;
import com.lanteria.Fx;
import com.lanteria.StandIn;
import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.Meta;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class FirebaseObjectTest {

    /**
     * Scans a copy of the query list, so listener changes during the scan do not disturb it. It
     * returns null until an item with that key arrives.
     */
    private static <T extends FirebaseObject<T>> T find(FirebaseQuery<T> query, String key) {
        for (T item : new ArrayList<>(query.getQueryList())) {
            if (key.equals(item.getKey())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Builds a query on one path with no filter query and starts it at once, so callers only have
     * to wait for items to appear.
     */
    private static <T> FirebaseQuery<T> query(Class<T> type, String path) {
        FirebaseQuery<T> query = new FirebaseQuery<T>(type) {
            @Override
            public DatabaseReference getFirebaseReference() {
                return Firebase.getReference(path);
            }

            @Override
            public Query getQueryFilters() {
                return null;
            }
        };
        query.query();
        return query;
    }

    @Test
    void twoSavesTakeConsecutiveNumbersOfTheCounter() throws Exception {
        StandIn.connect();
        CompletableFuture<String> first = new CompletableFuture<>();
        CompletableFuture<String> second = new CompletableFuture<>();
        // getKeyPrefix is marked @Exclude so the database mapper does not store it as a field; its
        // "M" begins the saved key.
        Meta one = new Meta() {
            @Override
            @Exclude
            public String getKeyPrefix() {
                return "M";
            }
        };
        one.setMensaje("uno");
        one.saveToFirebase((key, saved) -> first.complete(key));
        String firstKey = first.get(30, TimeUnit.SECONDS);

        Meta two = new Meta() {
            @Override
            @Exclude
            public String getKeyPrefix() {
                return "M";
            }
        };
        two.setMensaje("dos");
        two.saveToFirebase((key, saved) -> second.complete(key));
        String secondKey = second.get(30, TimeUnit.SECONDS);

        // Keys are the prefix plus a number, for example "M41" then "M42": the digits after the
        // first character of the second key are one more than the first's.
        assertTrue(firstKey.matches("M\\d+"), firstKey);
        assertEquals(Long.parseLong(firstKey.substring(1)) + 1, Long.parseLong(secondKey.substring(1)));
        // saveToFirebase also stores the new key in the object that was saved.
        assertEquals(secondKey, two.getKey());
    }

    @Test
    void insertedModelComesBackThroughAQueryAndFollowsUpdates() throws Exception {
        StandIn.connect();
        Bodega bodega = new Bodega();
        bodega.setNombre("Centro");
        bodega.setCalle("Juárez 12");
        bodega.setCP("44100");
        bodega.setFisica(15.5);
        bodega.setDisponible(12);
        CompletableFuture<String> inserted = new CompletableFuture<>();
        bodega.insertToFirebase(new FirebaseInsertCallback<Bodega>() {
            @Override
            public void onObjectInserted(String key, Bodega object) {
                inserted.complete(key);
            }
        });
        String bodegaKey = inserted.get(30, TimeUnit.SECONDS);

        FirebaseQuery<Bodega> bodegas = query(Bodega.class, "bodegas");
        Fx.waitFor("the warehouse in the query", 30000, () -> find(bodegas, bodegaKey) != null);
        Bodega read = find(bodegas, bodegaKey);
        assertEquals("Centro", read.getNombre());
        assertEquals("Juárez 12", read.getCalle());
        assertEquals("44100", read.getCP());
        // The double 15.5 and the count 12 come back unchanged after the round trip through the
        // database.
        assertEquals(15.5, read.getFisica());
        assertEquals(12, read.getDisponible());

        // A record that includes a timestamp gets the server's time, and the listening query's
        // item follows later writes of one property and of queued properties.
        Meta meta = new Meta();
        meta.setMensaje("vender más");
        CompletableFuture<String> saved = new CompletableFuture<>();
        meta.insertToFirebase(new FirebaseInsertCallback<Meta>() {
            @Override
            public void onObjectInserted(String key, Meta object) {
                saved.complete(key);
            }
        });
        String metaKey = saved.get(30, TimeUnit.SECONDS);
        // By the time the insert callback has run, the local object already holds a positive
        // timestamp.
        assertTrue(meta.getLongTimeStamp() > 0);

        FirebaseQuery<Meta> metas = query(Meta.class, "metas");
        Fx.waitFor("the goal in the query", 30000, () -> find(metas, metaKey) != null);
        assertEquals(meta.getLongTimeStamp(), find(metas, metaKey).getLongTimeStamp());

        meta.setMensaje("vender aún más");
        // Sends only the message property, and the listening query's item should follow it.
        meta.updateToFirebase(meta.mensajeProperty());
        Fx.waitFor("the changed message", 30000, () -> "vender aún más".equals(find(metas, metaKey).getMensaje()));

        meta.setMensaje("cerrar el mes");
        // putUpdate only queues the property; nothing is sent until updateToFirebase() with no
        // argument writes the queue.
        meta.putUpdate(meta.mensajeProperty());
        meta.updateToFirebase();
        Fx.waitFor("the queued message", 30000, () -> "cerrar el mes".equals(find(metas, metaKey).getMensaje()));
        // After both updates, the query's item still has the timestamp set at insert.
        assertEquals(meta.getLongTimeStamp(), find(metas, metaKey).getLongTimeStamp());
    }
}
