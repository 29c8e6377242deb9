/*
 * Checks FirebaseMultipleQuery, which reads one model type from several database references into a
 * single list. The test saves a Meta and waits until both references are loaded and the record is
 * listed. It then moves the record to the second path and expects one entry with that key: a new
 * instance carrying the same fields. getQueryList is copied before each scan because the query may
 * still be changing it.
 */
package com.lanteria.material.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.Fx;
import com.lanteria.StandIn;
import com.lanteria.cmcomercial.Meta;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class FirebaseMultipleQueryTest {

    /**
     * Returns the first item with that key, or null. Two copies would still give only one result,
     * which is why copies are counted separately below.
     */
    private static Meta find(ArrayList<Meta> list, String key) {
        for (Meta item : list) {
            if (key.equals(item.getKey())) {
                return item;
            }
        }
        return null;
    }

    /**
     * As a sale moved to "sales-cancelled": it leaves one reference and arrives at the other, and
     * the common list holds it once.
     */
    @Test
    void aRecordMovedBetweenItsReferencesStaysInTheListOnce() throws Exception {
        StandIn.connect();
        Meta meta = new Meta();
        meta.setMensaje("mover");
        CompletableFuture<String> saved = new CompletableFuture<>();
        // insertToFirebase reports the generated key through the callback; the future turns that
        // into a blocking wait of up to 30 seconds.
        meta.insertToFirebase(new FirebaseInsertCallback<Meta>() {
            @Override
            public void onObjectInserted(String key, Meta object) {
                saved.complete(key);
            }
        });
        String key = saved.get(30, TimeUnit.SECONDS);

        FirebaseMultipleQuery<Meta> query = new FirebaseMultipleQuery<Meta>(Meta.class) {
            @Override
            public DatabaseReference[] getFirebaseReferences() {
                return new DatabaseReference[]{Firebase.getReference("metas"), Firebase.getReference("metas-moved")};
            }

            @Override
            public Query[] getQueryFilters() {
                return null;
            }
        };
        query.query();
        // getLoadedAll must turn true first, so the lookup below waits on a list that both
        // references have filled.
        Fx.waitFor("both references read", 30000, query::getLoadedAll);
        Fx.waitFor("the goal in the list", 30000, () -> find(new ArrayList<>(query.getQueryList()), key) != null);
        Meta before = find(new ArrayList<>(query.getQueryList()), key);

        meta.moveToPath("metas-moved");
        Fx.waitFor("the moved goal", 30000, () -> {
            Meta now = find(new ArrayList<>(query.getQueryList()), key);
            // The entry must be a different instance from before, so the wait ends only once the
            // second reference has delivered the moved record.
            return now != null && now != before;
        });
        int copies = 0;
        for (Meta m : new ArrayList<>(query.getQueryList())) {
            if (key.equals(m.getKey())) {
                copies++;
            }
        }
        assertEquals(1, copies);
        assertEquals("mover", find(new ArrayList<>(query.getQueryList()), key).getMensaje());
        // The timestamp must match the one kept in meta, so the move kept the record's time.
        assertEquals(meta.getLongTimeStamp(), find(new ArrayList<>(query.getQueryList()), key).getLongTimeStamp());
    }
}
