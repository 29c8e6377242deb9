/*
 * Connects to the database, writes a string under a fresh push key and reads it back with a
 * single-value listener. The listener's callback completes a CompletableFuture that the test
 * thread waits on.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.lanteria.Fx;
import com.lanteria.StandIn;
import com.lanteria.material.utils.Firebase;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class FirebaseConnectionTest {

    @Test
    void connectsAndWritesAndReadsBack() throws Exception {
        StandIn.connect();
        // Polls the connected flag for up to 30000 ms before writing.
        Fx.waitFor("the database connection", 30000, R.firebase::getConnected);

        // push adds a new child key on each call, so runs never read each other's value.
        DatabaseReference ref = Firebase.getReference("tests/connection").push();
        ref.setValueAsync("hola").get(60, TimeUnit.SECONDS);

        // Completed with the value read or with the database error turned into an exception, so
        // get either returns the value or rethrows, waiting at most 60 s.
        CompletableFuture<Object> read = new CompletableFuture<>();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot ds) {
                read.complete(ds.getValue());
            }

            @Override
            public void onCancelled(DatabaseError de) {
                read.completeExceptionally(de.toException());
            }
        });
        assertEquals("hola", read.get(60, TimeUnit.SECONDS));
    }
}
