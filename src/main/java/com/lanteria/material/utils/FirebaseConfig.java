/*
 * Builds a JavaScript snippet that declares a Firebase web client config object from a project id,
 * an API key and a messaging sender id.
 */
package com.lanteria.material.utils;

public class FirebaseConfig {

    /**
     * Regresa el api firebase para usarlo en javascript (servicio web)
     */
    public static String getJavascriptConfig(String databaseId, String apiKey, String msgSender) {
        String conf = "var config = {\n"
                + "    apiKey: \"" + apiKey + "\",\n"
                + "    authDomain: \"" + databaseId + ".firebaseapp.com\",\n"
                + "    databaseURL: \"https://" + databaseId + ".firebaseio.com\",\n"
                + "    projectId: \"" + databaseId + "\",\n"
                + "    storageBucket: \"" + databaseId + ".appspot.com\",\n"
                + "    messagingSenderId: \"" + msgSender + "\"\n"
                + "  };";

        return conf;
    }

}
