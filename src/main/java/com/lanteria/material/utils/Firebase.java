/*
 * Sets up the Firebase Admin SDK and gives static access to the Realtime Database. A constructor
 * reads a service-account JSON from the classpath and builds FirebaseOptions with the database
 * URL, an optional storage bucket and an optional auth-override uid. initApp must run before the
 * static helpers, because they use the default FirebaseDatabase instance. superPath is a
 * process-wide static prefix: getReference and getStartEndQuery put it in front of every path, but
 * singleUpdate does not. Instances also create FirebaseBackup objects for the stored database URL.
 */
package com.lanteria.material.utils;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Firebase {

    private String databaseURL;

    private FirebaseOptions options;

    /**
     * Shared by every caller in the process, and null means no prefix. For example, superPath
     * "/tenant" with path "users" resolves to "/tenant/users".
     */
    public static String superPath;

    /**
     * Obtiene una referencia al Firebase Realtime Database
     *
     * @param path Ruta en la base de datos
     * @return La referencia a la ruta dada
     */
    public static DatabaseReference getReference(String path) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        if (superPath != null) {
            // A slash is added so the prefix and the path do not run together, for example
            // "/tenant" + "users".
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            return database.getReference(superPath + path);
        }

        return database.getReference(path);
    }

    /**
     * Establece una ruta superior al configurar la base de datos, todas las rutas que se soliciten
     * serán antecedidas por este árbol
     */
    public static void setSuperPath(String sup) { 
        superPath = sup;
    }

    /**
     * Registers the default app. FirebaseApp.initializeApp throws if a default app already exists,
     * so this can succeed only once per process.
     */
    public FirebaseApp initApp() {
        return FirebaseApp.initializeApp(options);
    }

    /**
     * Fire-and-forget: the write is not awaited, and the path is used as given without superPath.
     */
    public static void singleUpdate(String reference, Object value) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference(reference);
        ref.setValueAsync(value);
    }

    /**
     * The callback runs when the write completes, whether it succeeded or failed. It gets a null
     * key and the value that was sent, and the DatabaseError is not passed on.
     */
    public static void singleUpdate(String reference, Object value, FirebaseUpdateCallback back) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference(reference);
        ref.setValue(value, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError de, DatabaseReference dr) {
                if (back != null) {
                    back.onUpdatedToFirebase(null, value);
                }
            }
        });
    }

    /**
     * Delegates with no custom uid, so no auth override is set.
     */
    public Firebase(String innerPath, String databaseURL, String bucket) {
        this(innerPath, databaseURL, null, bucket);
    }

    /**
     * Backs up the whole database from its root.
     */
    public FirebaseBackup getFirebaseBackup() {
        return new FirebaseBackup(databaseURL);
    }

    public FirebaseBackup getFirebaseBackup(String path) {
        return new FirebaseBackup(databaseURL, path);
    }

    /**
     * innerPath is resolved by Class.getResourceAsStream, so a path without a leading "/" is
     * relative to this class's package. If reading the credentials throws IOException, the stack
     * trace is printed.
     */
    public Firebase(String innerPath, String databaseURL, String customUID, String storageBucket) {
        this.databaseURL = databaseURL;
        InputStream jsonFile = Firebase.class.getResourceAsStream(innerPath);

        Map<String, Object> auth = null;

        // With an auth-variable override, database requests are made as this uid, so database
        // security rules apply to them. Without it, the service account keeps full admin access.
        if (customUID != null) {
            auth = new HashMap<>();
            auth.put("uid", customUID);
        }

        if (auth == null) {
            try {
                if (storageBucket != null) {
                    options = new FirebaseOptions.Builder()
                            .setCredentials(GoogleCredentials.fromStream(jsonFile))
                            .setDatabaseUrl(databaseURL)
                            .setStorageBucket(storageBucket)
                            .build();
                } else {
                    options = new FirebaseOptions.Builder()
                            .setCredentials(GoogleCredentials.fromStream(jsonFile))
                            .setDatabaseUrl(databaseURL)
                            .build();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                if (storageBucket != null) {
                    options = new FirebaseOptions.Builder()
                            .setCredentials(GoogleCredentials.fromStream(jsonFile))
                            .setDatabaseUrl(databaseURL)
                            .setStorageBucket(storageBucket)
                            .setDatabaseAuthVariableOverride(auth)
                            .build();
                } else {
                    options = new FirebaseOptions.Builder()
                            .setCredentials(GoogleCredentials.fromStream(jsonFile))
                            .setDatabaseUrl(databaseURL)
                            .setDatabaseAuthVariableOverride(auth)
                            .build();
                }

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Goes through getReference, so superPath applies. Both bounds are inclusive: for example,
     * startAt 10 and endAt 20 match children whose value is between 10 and 20.
     */
    public static Query getStartEndQuery(String path, String child, long startAt, long endAt) {
        return getReference(path).orderByChild(child).startAt(startAt).endAt(endAt);
    }
}
