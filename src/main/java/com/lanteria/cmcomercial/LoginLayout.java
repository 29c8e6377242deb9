/*
 * Builds a login card on a StackPane with a logo, the company name, email and password fields and
 * an access button. The constructor disables the form and spins the logo until the user-profile
 * query reports it has loaded, then enables the form and focuses it. Enter in the email field
 * moves to the password field. Enter in the password field or the button calls acceder, which
 * checks both fields for blank input, disables the form and passes the credentials to
 * requestLogin. requestLogin either sends them to UserAuth with success and error callbacks or
 * calls done(null). done slides the card away and ends in the onAnimationEnded hook; subclasses
 * must supply onLoggedIn.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.MaterialDesign;
import com.lanteria.material.components.FlatButton;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialPasswordField;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.AuthError;
import com.lanteria.material.utils.AuthErrorEvent;
import com.lanteria.material.utils.AuthErrorHandler;
import com.lanteria.material.utils.AuthSuccessEvent;
import com.lanteria.material.utils.AuthSuccessHandler;
import com.lanteria.material.utils.User;
import com.lanteria.material.utils.UserAuth;

import javafx.animation.Animation;
import javafx.animation.RotateTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public abstract class LoginLayout extends StackPane
{
    /**
     * Holds the whole form; it is the node that gets the shadow and the slide-out animation, and
     * done removes it once the slide ends.
     */
    private VBox card;
    /**
     * Shadow depth last applied by activateShadow; 0 means no shadow, so a first call with 0 does
     * nothing.
     */
    private int zLevel = 0;

    /**
     * Cached shadow effect, dropped and rebuilt by activateShadow whenever the depth changes.
     */
    private DropShadow dropShadow;
    private ImageView userImage;
    /**
     * Busy indicator: showProgress plays it while the form is locked and stops it when the form is
     * released.
     */
    private RotateTransition logoRotate;
    private MaterialTextField emailField;
    private MaterialPasswordField passwordField;
    private FlatButton accedeButton;


    public LoginLayout()
    {
        card = new VBox();
        // Caches the card as a bitmap with a speed hint, so the slide-out and the shadow can reuse
        // the rendered image instead of redrawing its contents every frame.
        card.setCache(true);
        card.setCacheShape(true);
        card.setCacheHint(CacheHint.SPEED);

        userImage = new ImageView(new Image("/com/lanteria/cmcomercial/images/login_logo.png"));
        // With preserveRatio set below, only the height is fixed at 100 and the width follows the
        // image's proportions.
        userImage.setFitHeight(100);
        MaterialDisplayText bigText = new MaterialDisplayText(R.COMPANY_NAME);
        bigText.setWrapText(true);
        bigText.setPadding(new Insets(12));
        bigText.setAlignment(Pos.CENTER_LEFT);
        bigText.setFontSize(30);
        bigText.setColorCode(MaterialColor.material.BLACK_87);
        userImage.setPreserveRatio(true);
        // One full turn every 3000 ms, repeated until showProgress stops it.
        logoRotate = new RotateTransition(Duration.millis(3000), userImage);
        logoRotate.setByAngle(360);
        logoRotate.setCycleCount(Animation.INDEFINITE);
        HBox topBox = new HBox(userImage, bigText);
        HBox.setHgrow(topBox, Priority.ALWAYS);
        topBox.setAlignment(Pos.CENTER);
        card.getChildren().add(topBox);
        card.setPadding(new Insets(24));
        // Appends to whatever inline style the card already has instead of replacing it.
        card.setStyle(card.getStyle() + "-fx-background-color: white; -fx-border-radius: 4px; -fx-background-radius: 4px;");
        card.setMaxWidth(490);
        card.setMaxHeight(390);

        {
            emailField = new MaterialTextField("Email");
            emailField.allowArroba();
            emailField.setLimite(200);
            emailField.allowDot();
            passwordField = new MaterialPasswordField("Contraseña");
            passwordField.allowDot();
            accedeButton = new FlatButton("Acceder");
            accedeButton.setColorCode(MaterialColor.material.BLUE);
            HBox bottomBox = new HBox(accedeButton);
            bottomBox.setPadding(new Insets(0, 16, 0, 16));
            accedeButton.setFontSize(20);
            bottomBox.setAlignment(Pos.CENTER_RIGHT);
            HBox.setHgrow(bottomBox, Priority.ALWAYS);

            // 400 plus the middle box's 16 px on each side plus the card's 24 px on each side
            // gives 480, which stays under the card's 490 max width.
            emailField.textField().setPrefWidth(400);
            passwordField.textField().setPrefWidth(400);
            emailField.setPadding(new Insets(0, 0, 16, 0));
            VBox middleBox = new VBox(emailField, passwordField);
            middleBox.setPadding(new Insets(30, 16, 40, 16));
            card.getChildren().add(middleBox);
            card.getChildren().add(bottomBox);

            card.setPrefWidth(500);
        }

        // Enter in the email field moves focus to the password field and selects its text, so
        // typing replaces any earlier password.
        emailField.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                passwordField.requestFocus();
                passwordField.textField().selectAll();
            }
        });

        // Enter in the password field and the button both go through acceder, so the same
        // validation runs either way.
        passwordField.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                acceder();
            }
        });


        accedeButton.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                acceder();
            }
        });

        // Must run after the fields and button exist, because showProgress disables and focuses
        // them.
        setStartListeners();
        emailField.allowDiagonal();
        emailField.allowMiddleLine();
        emailField.allowBottomLine();

        getChildren().add(card);

        // Starts at depth 2, the larger of the two configured shadows.
        activateShadow(2);

        initUserAuthCallbacks();
    }

    /**
     * Locks the form until the user-profile query has loaded. If it has already loaded, the unlock
     * is queued on the FX thread so it runs after construction. Otherwise a listener waits for the
     * loaded flag; runLater keeps the UI work on the FX thread whichever thread flips the flag.
     */
    private void setStartListeners()
    {
        showProgress(true);
        if(FirebaseGlobal.getUserProfileQuery().getQueryLoaded())
        {
            Platform.runLater(new Runnable() { @Override public void run()
            {
                showProgress(false);
                emailField.requestFocus();
            }});
        }
        else
        {
            FirebaseGlobal.getUserProfileQuery().queryLoadedProperty().addListener(new ChangeListener<Boolean>()
            {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
                {
                    // Only a change to true unlocks the form; a change back to false is ignored.
                    if(newValue)
                    {
                        Platform.runLater(new Runnable() { @Override public void run()
                        {
                            showProgress(false);
                            emailField.requestFocus();
                        }});
                    }
                }
            });

        }
    }

    /**
     * true plays the logo spin and disables both fields and the button. false stops the spin,
     * re-enables them, focuses the email field and selects its text, so any focus change wanted
     * afterwards must come after this call.
     */
    private void showProgress(boolean bol)
    {
        if(bol)
        {
            logoRotate.play();

            emailField.setDisable(true);
            passwordField.setDisable(true);
            accedeButton.setDisable(true);
        }
        else
        {
            logoRotate.stop();

            emailField.setDisable(false);
            passwordField.setDisable(false);
            emailField.requestFocus();
            emailField.textField().selectAll();
            accedeButton.setDisable(false);

        }
    }

    /**
     * When R.offline.isOffline accepts the credentials, no network request is made and done(null)
     * shows the error toast and releases the form. Otherwise UserAuth reports back through the two
     * handlers. The return value is false on both paths.
     */
    private boolean requestLogin(String u, String p)
    {
        if(!R.offline.isOffline(u, p))
        {
            System.out.println("Requesting login: " + u);

            UserAuth.loginUser(u, p, new AuthSuccessHandler<User>()
            {
                @Override
                public void handle(AuthSuccessEvent<User> event)
                {
                    User user = event.getResult();
                    System.out.println("Sucess login in from LoginLayout!");
                    // Access depends on the stored profile's active flag as well as on
                    // authentication. An active user proceeds to done. An inactive user gets a
                    // toast, and the app exits when it closes. A null result matches neither
                    // branch, so the form stays locked.
                    if(user != null && FirebaseGlobal.findUserById(user.getUid()).isActive())
                        done(user);
                    else if(user != null && !FirebaseGlobal.findUserById(user.getUid()).isActive())
                    {
                        MaterialToast t = new MaterialToast("No tienes permitido acceder al sistema.\nEsta ventana se cerrará.");
                        t.setOnToastHidden(new EventHandler<WindowEvent>()
                        {
                            @Override
                            public void handle(WindowEvent event)
                            {
                                System.exit(0);
                            }
                        });
                        t.unhide();
                    }
                }
            }, new AuthErrorHandler()
            {
                @Override
                public void handle(AuthErrorEvent event)
                {
                    // Releasing the form comes first because showProgress(false) moves focus to
                    // the email field; the branches below then move focus to the field that caused
                    // the error.
                    showProgress(false);
                    // Too many requests and wrong password are reported on the password field.
                    // Network failure, unknown user and invalid email are reported on the email
                    // field. Any other error only releases the form.
                    if(event.getError().equals(AuthError.TOO_MANY_REQUESTS))
                    {
                        passwordField.setErrorText("Muchos intentos");
                        passwordField.showError();
                        passwordField.textField().requestFocus();
                        passwordField.textField().selectAll();

                        MaterialToast toast = new MaterialToast("Ha fallado en iniciar sesión muchas veces.\nEspere e intente más tarde.");
                        toast.unhide();

                    }
                    else if(event.getError().equals(AuthError.WRONG_PASSWORD))
                    {
                        passwordField.setErrorText("Contraseña incorrecta");
                        passwordField.showError();
                        passwordField.textField().requestFocus();
                        passwordField.textField().selectAll();

                        MaterialToast toast = new MaterialToast("Error en la contraseña.");
                        toast.unhide();
                    }
                    else if(event.getError().equals(AuthError.NETWORK_REQUEST_FAILED))
                    {
                        emailField.setErrorText("Error de conexión");
                        emailField.showError();
                        emailField.textField().requestFocus();
                        emailField.textField().selectAll();

                        MaterialToast toast = new MaterialToast("No se encontró la red. Verifica tu conexión a internet.");
                        toast.unhide();
                    }
                    else if(event.getError().equals(AuthError.USER_NOT_FOUND))
                    {
                        emailField.setErrorText("El email no existe");
                        emailField.showError();
                        emailField.textField().requestFocus();
                        emailField.textField().selectAll();

                        MaterialToast toast = new MaterialToast("No existe el email indicado con ningún usuario.");
                        toast.unhide();
                    }
                    else if(event.getError().equals(AuthError.INVALID_EMAIL))
                    {
                        emailField.setErrorText("El email no es válido");
                        emailField.showError();
                        emailField.textField().requestFocus();
                        emailField.textField().selectAll();

                        MaterialToast toast = new MaterialToast("El email ingresado no tiene un formato válido");
                        toast.unhide();
                    }
                }
            });
        }

        else done(null);
        return false;
    }


    /**
     * Reads both fields. Only when both are non-blank after trimming does it lock the form and
     * request a login. Email is checked before password, so with both blank only the email error
     * shows. A null text makes trim throw; the catch prints the message and the form stays as it
     * was.
     */
    private void acceder()
    {
        final String user = emailField.getText();
        final String password = passwordField.getText();

        try
        {
            if(!user.trim().equals("") && !password.trim().equals(""))
            {
                showProgress(true);
                boolean offline = requestLogin(user, password);
                // When requestLogin reports true, the email field is made read-only and cleared.
                if(offline)
                {
                    emailField.textField().setEditable(false);
                    emailField.setText("");
                }
                // Shown as soon as the request is sent, because the result arrives later through
                // the UserAuth callbacks.
                new MaterialToast("Accediendo...").unhide();
            }
            else if(user.trim().equals(""))
            {
                emailField.setErrorText("Escribe un correo");
                emailField.showError();
                emailField.requestFocus();
            }
            else if(password.trim().equals(""))
            {
                passwordField.setErrorText("Escribe tu contraseña");
                passwordField.showError();
                passwordField.requestFocus();
            }
        }catch (NullPointerException ex)
        {
            System.err.println(ex.getMessage());
        }
    }

    private void initUserAuthCallbacks()
    {
        // Runs last in the constructor, after the whole form is built.
        UserAuth.initEngine();
    }

    /**
     * A non-null user starts loading all data and slides the card away. A null user gets an error
     * toast and the form back, so the card stays in place.
     */
    private void done(User user)
    {
        if(user != null)
        {
            // Starts loading all data before the slide begins, so loading overlaps the 600 ms
            // animation.
            FirebaseGlobal.queryEverything();

            TranslateTransition tt = new TranslateTransition(Duration.millis(600), card);
            // Moves left by the screen width plus 50 px; on a 1920 px wide screen that is -1970,
            // which carries the card past the left edge from any position on screen.
            tt.setByX(-MaterialDesign.screen_bounds.getWidth() - 50);
            tt.setCycleCount(1);
            tt.setOnFinished(new EventHandler<ActionEvent>()
            {
                @Override
                public void handle(ActionEvent event)
                {
                    // The card is removed before the hook runs, so onAnimationEnded sees the
                    // StackPane without the login form.
                    getChildren().remove(card);
                    onAnimationEnded();
                }
            });
            tt.play();
        }
        else
        {
            System.err.println("Error iniciando sesión");
            showProgress(false);
            MaterialToast toast = new MaterialToast("Error al iniciar sesión");
            toast.unhide();
        }
    }

    /**
     * Subclasses must implement this to provide the pane for a logged-in user.
     */
    public abstract Pane onLoggedIn(User user);

    /**
     * Empty hook, called after a successful login once the card has slid away and been removed.
     */
    public void onAnimationEnded()
    {

    }

    /**
     * Changing the depth clears the current effect. A shadow is then built only if none exists and
     * the depth is positive. Depth 1 gives a 4 px radius at 1 px down; depth 2 gives 10 px at 6 px
     * down. Other positive depths get DropShadow's default settings, and depth 0 or below leaves
     * no shadow. Repeating the current depth does nothing.
     */
    public void activateShadow(int zLevel)
    {
        if(this.zLevel != zLevel)
        {
            card.setEffect(null);
            dropShadow = null;
            this.zLevel = zLevel;
        }

        if(dropShadow == null && zLevel > 0)
        {
            dropShadow = new DropShadow();
            dropShadow.setBlurType(BlurType.ONE_PASS_BOX);
            if (zLevel == 1)
            {
                dropShadow.setRadius(4);
                dropShadow.setOffsetX(0);
                dropShadow.setOffsetY(1);
                dropShadow.setColor(Color.rgb(0, 0, 0, 0.37));
            } else if (zLevel == 2)
            {
                dropShadow.setRadius(10);
                dropShadow.setOffsetX(0);
                dropShadow.setOffsetY(6);
                dropShadow.setColor(Color.rgb(0, 0, 0, 0.30));
            }

            card.setEffect(dropShadow);
            // Turns caching back on for the card now that it has the new effect.
            card.setCache(true);
        }


    }

}
