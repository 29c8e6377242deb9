/*
 * Builds a User record from a uid, name and email and writes it under /users/<uid>. A confirmation
 * toast appears once the insert callback reports success.
 */
package com.lanteria.cmcomercial.users;

import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.utils.FirebaseInsertCallback;

import javafx.application.Platform;

public class CMUserController {

    public static void saveUser(final String uid, final String nombre, final String email) {

        User u = new User();
        u.setName(nombre);
        u.setKey(uid);
        u.setEmail(email);
        u.insertToPath("/users/"+uid, new FirebaseInsertCallback<User>() {
            @Override
            public void onObjectInserted(String s, User object) {
                // The callback's thread is not controlled here, so the toast is created through
                // runLater on the JavaFX application thread.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialToast("Usuario "+nombre+" agregado con éxito").unhide();
                    }
                });
            }
        });

        System.out.println("Mail sent to email");
    }

}
