package com.lanteria.cmcomercial;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.lanteria.Fx;
import com.lanteria.StandIn;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;
import com.lanteria.material.utils.UserAuth;
import com.lanteria.material.utils.User;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Test data on the stand-in database: the seeded administrator signed in, accounts, reads.
 */
public final class StandInData {

    /**
     * The administrator of the stand-in's seed data.
     */
    public static final String ADMIN_UID = "rtsg54kSP8FOINPYafixVDoV2F60";

    /**
     * Static helpers only; there are no instances.
     */
    private StandInData() {
    }

    /**
     * Connects and makes the seeded administrator the current user, as a sign-in does.
     */
    public static void signIn() {
        StandIn.connect();
        // The user is set only once the database is connected.
        Fx.waitFor("the database connection", 30000, R.firebase::getConnected);
        User user = new User();
        user.setUid(ADMIN_UID);
        user.setEmail("admin@cmcomercial.example");
        user.setDisplayName("Administrador");
        UserAuth.setCurrentUser(user);
        // The admin's own record must reach the user list before the session counts as signed in.
        Fx.waitFor("the signed-in user", 30000, () -> FirebaseGlobal.findUserById(ADMIN_UID) != null);
    }

    public static String unique(String prefix) {
        // The prefix plus the first 12 hex digits of a random UUID, e.g. "Cuenta " followed by 12
        // characters.
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * Stores the record as the program does, under the next number of its node when it has no
     * key, and waits until it is written.
     */
    public static <T extends FirebaseObject<?>> T insert(T record) {
        CompletableFuture<String> stored = new CompletableFuture<>();
        // insertToFirebase runs on the JavaFX thread. Its callback completes the future with the
        // stored key.
        Fx.run(() -> record.insertToFirebase((key, object) -> stored.complete(key)));
        // Polled with a 30 s limit instead of blocking on the future.
        Fx.waitFor("the record stored", 30000, stored::isDone);
        return record;
    }

    /**
     * Stores an account of its own with this capital and gives the program's copy once its
     * account list has it (read on the JavaFX thread, as the database thread may be adding to it).
     */
    public static Banco insertBank(double capital) {
        Banco banco = new Banco();
        banco.setNombre(unique("Cuenta "));
        banco.setCapital(capital);
        insert(banco);
        // The unique name makes the lookup by name match only this account.
        Fx.waitFor("the account in the list", 30000, () -> FirebaseGlobal.findBancoByName(banco.getNombre()) != null);
        return Fx.read(() -> FirebaseGlobal.findBancoByName(banco.getNombre()));
    }

    /**
     * The value at the path once it equals expected, or the last one read after the timeout.
     */
    public static Object readWhen(String path, Object expected) throws Exception {
        // A 30 s deadline, reading again every 100 ms.
        long end = System.currentTimeMillis() + 30000;
        Object value = read(Firebase.getReference(path));
        while (!same(expected, value) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            value = read(Firebase.getReference(path));
        }
        return value;
    }

    private static boolean same(Object expected, Object value) {
        if (expected instanceof Number && value instanceof Number) {
            // Numbers compare by value, so a Long 5 from the database equals an Integer 5.
            return ((Number) expected).doubleValue() == ((Number) value).doubleValue();
        }
        // Anything else compares by string form. A null expected value matches a missing value,
        // and also a stored "null" string.
        return String.valueOf(expected).equals(String.valueOf(value));
    }

    /**
     * The value of the query once it passes the test, or the last one read after 30 s.
     */
    public static Object when(Query query, Predicate<Object> test) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        Object value = StandInData.read(query);
        while (!test.test(value) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            value = StandInData.read(query);
        }
        return value;
    }

    /**
     * The value at a reference; for a filtered query, its records by key (the database gives
     * records under small numbered keys as a list).
     */
    public static Object read(Query query) throws Exception {
        CompletableFuture<Object> value = new CompletableFuture<>();
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot ds) {
                // A plain reference, or nothing stored, gives the raw value, which is null when
                // missing.
                if (query instanceof DatabaseReference || !ds.exists()) {
                    value.complete(ds.getValue());
                    return;
                }
                // A LinkedHashMap keeps the records in the order the database gives them.
                Map<String, Object> records = new LinkedHashMap<>();
                ds.getChildren().forEach(record -> records.put(record.getKey(), record.getValue()));
                value.complete(records);
            }

            @Override
            public void onCancelled(DatabaseError de) {
                value.completeExceptionally(de.toException());
            }
        });
        // Waits up to 60 s. A cancelled read surfaces as an ExecutionException holding the
        // database error.
        return value.get(60, TimeUnit.SECONDS);
    }
}
