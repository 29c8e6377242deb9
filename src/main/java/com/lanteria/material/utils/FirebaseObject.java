package com.lanteria.material.utils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.velvezo.Fecha;
import org.velvezo.Hora;

/**
 * A record of the Realtime Database, kept under {@link #retrieveFirebaseReference()} with its key
 * as the child name. The database maps the public getters and setters of the subclass (the same
 * rules as DataSnapshot.getValue(Class)); what this class adds is excluded, except the
 * "timeStamp" child.
 *
 * @param <T> the type that is stored and read back, normally the subclass itself
 */
public abstract class FirebaseObject<T> {

    /**
     * Created on first use by keyProperty(). The key is the child name of the record, not a stored
     * field, since getKey and setKey are excluded.
     */
    private StringProperty key;

    /**
     * Null until the record has a time: set by hand or read from the database.
     */
    private Long timeStamp;

    /**
     * Asked with insertToFirebase(true) or saveToFirebase(true, ...) for objects that don't
     * include a timestamp by themselves.
     */
    private boolean timestampRequested;

    /**
     * Properties queued with putUpdate, by child name; their values are read when written.
     */
    private Map<String, Property> updates;

    /**
     * The node that holds the records of this kind.
     */
    public abstract DatabaseReference retrieveFirebaseReference();

    /**
     * Copies what a newer version read from the database changes in this object; the queries call
     * it when the stored record changes.
     */
    protected abstract void updateFromFirebase(T object);

    /**
     * Called once the object has been written under a new key, or moved to another path.
     */
    public abstract void onObjectInserted(String key, DatabaseReference ref);

    /**
     * When true, the record gets a "timeStamp" child with the server's time on its first write.
     */
    public boolean shouldIncludeTimestamp() {
        return false;
    }

    /**
     * Put before the number that saveToFirebase takes from the node's counter, e.g. "V" for V123.
     */
    @Exclude
    public String getKeyPrefix() {
        return "";
    }

    /**
     * The value written to the database for this record.
     */
    @Exclude
    public Object getObject() {
        return this;
    }

    public StringProperty keyProperty() {
        if (key == null) {
            key = new SimpleStringProperty(this, "key");
        }
        return key;
    }

    @Exclude
    public void setKey(String val) {
        keyProperty().set(val);
    }

    @Exclude
    public String getKey() {
        return keyProperty().get();
    }

    /**
     * What is stored as "timeStamp": the time already known, or the server's time placeholder on
     * the first write of an object that includes a timestamp.
     */
    public Object getTimeStamp() {
        // The placeholder is used only while no time is known. After the first write reads the
        // time back, later saves write that number, so the time doesn't move on each update.
        if (timeStamp == null && (shouldIncludeTimestamp() || timestampRequested)) {
            return ServerValue.TIMESTAMP;
        }
        return timeStamp;
    }

    public void setTimeStamp(long val) {
        timeStamp = val;
    }

    /**
     * Milliseconds since the epoch, 0 while the record has no time.
     */
    @Exclude
    public long getLongTimeStamp() {
        // The box is unwrapped only when present, so a record without a time gives 0 instead of
        // throwing.
        return timeStamp == null ? 0 : timeStamp;
    }

    @Exclude
    public Fecha getDate() {
        return Fecha.fromTimestamp(getLongTimeStamp());
    }

    @Exclude
    public Hora getHour() {
        return Hora.fromTimestamp(getLongTimeStamp());
    }

    @Exclude
    public Fecha getFecha() {
        return getDate();
    }

    @Exclude
    public Hora getHora() {
        return getHour();
    }

    /**
     * Moves the time stamp to the given day, keeping its time of day.
     */
    @Exclude
    public void setFecha(Fecha fecha) {
        Fecha date = fecha.copy();
        // While the record has no time, the time of day kept is the one getHour() gives for 0.
        date.setHora(getHour());
        setTimeStamp(date.getTimestamp());
    }

    /**
     * Moves the time stamp to the given time of day, keeping its day.
     */
    @Exclude
    public void setHora(Hora hora) {
        Fecha date = getDate();
        // While the record has no time, the day kept is the one getDate() gives for 0.
        date.setHora(hora);
        setTimeStamp(date.getTimestamp());
    }

    /**
     * Writes the object under its key; one without a key takes the next number of its node's
     * counter, as saveToFirebase does.
     */
    public void insertToFirebase() {
        insertToFirebase((key, object) -> { });
    }

    /**
     * As insertToFirebase(), and with includeTimestamp the record gets a "timeStamp" child even if
     * its class doesn't include one.
     */
    public void insertToFirebase(boolean includeTimestamp) {
        // The flag is never cleared, so later writes of this object ask for a timestamp too.
        timestampRequested = includeTimestamp;
        insertToFirebase();
    }

    public void insertToFirebase(final FirebaseInsertCallback<T> callback) {
        // With no key, the key comes from the counter, and the callback is called as the counter's
        // callback.
        if (getKey() == null) {
            saveToFirebase(callback::onObjectInserted);
            return;
        }
        insert(retrieveFirebaseReference().child(getKey()), new Runnable() {
            @Override
            public void run() {
                // Unchecked cast: getObject() must return a T, as it does when it returns this and
                // T is the subclass.
                callback.onObjectInserted(getKey(), (T) getObject());
            }
        });
    }

    /**
     * Always writes under a new push key.
     */
    public void pushToFirebase() {
        // The push key becomes the key. onObjectInserted is still called, with no other callback.
        insert(retrieveFirebaseReference().push(), null);
    }

    /**
     * Writes the object at a full database path; its last segment becomes the key.
     */
    public void insertToPath(String path) {
        insert(Firebase.getReference(path), null);
    }

    public void insertToPath(String path, final FirebaseInsertCallback<T> callback) {
        insert(Firebase.getReference(path), new Runnable() {
            @Override
            public void run() {
                callback.onObjectInserted(getKey(), (T) getObject());
            }
        });
    }

    /**
     * Writes the object under the next number of the node's counter ("&lt;node&gt;-counter"),
     * prefixed with getKeyPrefix().
     */
    public void saveToFirebase(final FirebaseAutoincrementCallback<T> callback) {
        new FirebaseAutoincrement<T>(retrieveFirebaseReference()) {
            @Override
            public void onNextRetrieved(long id, DatabaseReference ref) {
                insert(ref.child(getKeyPrefix() + id), new Runnable() {
                    @Override
                    public void run() {
                        callback.onInsertedToFirebase(getKey(), (T) getObject());
                    }
                });
            }
        }.retrieveNewId();
    }

    public void saveToFirebase(boolean includeTimestamp, FirebaseAutoincrementCallback<T> callback) {
        timestampRequested = includeTimestamp;
        saveToFirebase(callback);
    }

    /**
     * Sets the key, writes, learns the time the server gave the record, then calls back (off the
     * JavaFX thread). A failed write is only printed.
     */
    private void insert(final DatabaseReference ref, final Runnable callback) {
        // The key is set before the write so that getObject() and the callbacks see it. It stays
        // set even if the write fails.
        setKey(ref.getKey());
        ref.setValue(getObject(), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference written) {
                if (error != null) {
                    System.err.println("Firebase insert at " + ref.getPath() + " failed: " + error.getMessage());
                    return;
                }
                // Nothing to read back when the time is already known or no timestamp was written.
                if (timeStamp != null || !(shouldIncludeTimestamp() || timestampRequested)) {
                    inserted(ref, callback);
                    return;
                }
                // ServerValue.TIMESTAMP is replaced by the server. The stored number is read back
                // so that getLongTimeStamp gives the real time.
                ref.child("timeStamp").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot ds) {
                        if (ds.getValue() instanceof Number) {
                            setTimeStamp(((Number) ds.getValue()).longValue());
                        }
                        inserted(ref, callback);
                    }

                    @Override
                    public void onCancelled(DatabaseError de) {
                        // A failed read still reports the insert, with timeStamp left null.
                        inserted(ref, callback);
                    }
                });
            }
        });
    }

    private void inserted(DatabaseReference ref, Runnable callback) {
        // The caller's callback runs first, then onObjectInserted.
        if (callback != null) {
            callback.run();
        }
        onObjectInserted(getKey(), ref);
    }

    /**
     * Moves the record, in one write, from its node to the same key under path (e.g.
     * "sales-cancelled"), then calls onObjectInserted with the new reference.
     */
    public void moveToPath(String path) {
        final DatabaseReference from = retrieveFirebaseReference().child(getKey());
        final DatabaseReference to = Firebase.getReference(path).child(getKey());
        Map<String, Object> move = new HashMap<>();
        // Both paths go in one updateChildren at the root, so the record is never at both places
        // or at neither. Null removes the old one.
        move.put(from.getPath().toString(), null);
        move.put(to.getPath().toString(), getObject());
        from.getRoot().updateChildren(move, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference dr) {
                if (error != null) {
                    System.err.println("Firebase move to " + to.getPath() + " failed: " + error.getMessage());
                    return;
                }
                onObjectInserted(getKey(), to);
            }
        });
    }

    public void deleteInFirebase() {
        // A failure is only printed.
        retrieveFirebaseReference().child(getKey()).removeValue(printErrors());
    }

    /**
     * Queues a property for the next updateToFirebase(); its name is the child written.
     */
    public void putUpdate(Property property) {
        if (updates == null) {
            updates = new LinkedHashMap<>();
        }
        // Queuing the same name again keeps one entry. Its value is read when written, so the
        // latest value goes out.
        updates.put(property.getName(), property);
    }

    /**
     * Writes the properties queued with putUpdate in one update, or the whole object when none
     * is queued.
     */
    public void updateToFirebase() {
        update(printErrors());
    }

    /**
     * As updateToFirebase(); the callback gets the key and the object once the write ends, also
     * when it failed (off the JavaFX thread).
     */
    public void updateToFirebase(final FirebaseUpdateCallback callback) {
        update(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference dr) {
                printErrors().onComplete(error, dr);
                // Runs also when the write failed, after the error is printed.
                callback.onUpdatedToFirebase(getKey(), getObject());
            }
        });
    }

    /**
     * Writes only this property, as the child named like it.
     */
    public void updateToFirebase(Property property) {
        updateToFirebase(property.getName(), property.getValue());
    }

    /**
     * Writes one child of the record; null removes it.
     */
    public void updateToFirebase(String child, Object value) {
        retrieveFirebaseReference().child(getKey()).child(child).setValue(value, printErrors());
    }

    private void update(DatabaseReference.CompletionListener listener) {
        DatabaseReference ref = retrieveFirebaseReference().child(getKey());
        if (updates == null || updates.isEmpty()) {
            // The whole object replaces the record, so children it doesn't write are removed.
            ref.setValue(getObject(), listener);
            return;
        }
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, Property> entry : updates.entrySet()) {
            values.put(entry.getKey(), entry.getValue().getValue());
        }
        // Cleared before the result is known, so properties of a failed update are not queued
        // again.
        updates.clear();
        ref.updateChildren(values, listener);
    }

    private static DatabaseReference.CompletionListener printErrors() {
        return new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error != null) {
                    System.err.println("Firebase write at " + ref.getPath() + " failed: " + error.getMessage());
                }
            }
        };
    }
}
