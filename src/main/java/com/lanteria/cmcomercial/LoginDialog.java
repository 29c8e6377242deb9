/*
 * Runs the login window for a JavaFX application: startApp opens a full-screen transparent stage,
 * and once that stage is shown the dialog reveals itself with a header, a spinning logo and, after
 * the user-profile query in FirebaseGlobal has loaded, email and password fields. Submitting goes
 * through onPositiveButton to requestLogin, which either authenticates through UserAuth or goes
 * straight to enter. enter plays a ripple filled with a loading message, then onLogin waits until
 * FirebaseGlobal reports every query loaded before putting the subclass's scene on the main stage
 * and dismissing. onDialogHidden then swaps the login stage for the main stage, or asks the
 * application to close if no scene was set.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.MaterialDesign;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialButton;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialPasswordField;
import com.lanteria.material.components.MaterialRippleableDialog;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.files.FieldsFile;
import com.lanteria.material.utils.AuthError;
import com.lanteria.material.utils.AuthErrorEvent;
import com.lanteria.material.utils.AuthErrorHandler;
import com.lanteria.material.utils.AuthSuccessEvent;
import com.lanteria.material.utils.AuthSuccessHandler;
import com.lanteria.material.utils.BackgroundTask;
import com.lanteria.material.utils.ColorBox;
import com.lanteria.material.utils.User;
import com.lanteria.material.utils.UserAuth;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * Subclasses supply the main stage and the scene to put on it; startApp must be called for the
 * dialog to appear at all.
 */
public abstract class LoginDialog extends MaterialRippleableDialog {

    private Label titleText;
    private ImageView userImage;
    
    private final Label contentText;
    private final BorderPane externalBox;
    private final MaterialTextField userField;
    private final MaterialPasswordField textField;
    /**
     * Submits on click, and is also the ripple origin used by externalLogin and by enter when no
     * origin node is given.
     */
    private MaterialButton positive;
    
    /**
     * Stays null until startApp runs; onDialogHidden calls getLoginStage().hide(), so the dialog
     * must not be hidden before startApp.
     */
    private Stage stage;
    
    /**
     * Called from the stage's onShown handler, so the dialog only opens once its host window
     * exists.
     */
    private void showDialog(){
        unhide();
    }
    
    public Stage getLoginStage(){
        return stage;
    }
    
    /**
     * Builds the main scene in onAction, which BackgroundTask runs off the calling thread;
     * onSucceed then waits for all queries in the same way as debugLoad. productionLoad starts it.
     */
    private BackgroundTask appLoadTask = new BackgroundTask<Scene>() {
        @Override
        public Scene onAction(){
            Scene scene = getAppLoadMethod();
            
            return scene;
        }
        
        @Override
        public void onSucceed(Scene loadedScene) {
            // The listener is registered before the check below, so a change between the two is
            // not lost; runLater keeps the scene swap on the JavaFX application thread whichever
            // thread sets the property.
            FirebaseGlobal.queriesLoadedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if(newValue){
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                getAppMainStage().setScene(loadedScene);
                                LoginDialog.this.dismiss();
                            }
                        });
                    }
                }
            });
            // If the queries had already finished, no change event will follow, so the swap
            // happens here at once.
            if(FirebaseGlobal.getQueriesLoaded()){
                getAppMainStage().setScene(loadedScene);
                LoginDialog.this.dismiss();
            }
        }
    };
    
    /**
     * Spins the logo while something is loading; showProgress(true) plays it and
     * showProgress(false) stops it.
     */
    private RotateTransition logoRotate;
    
    private ImageView progressSpinner;
    
    /**
     * Holds the two input fields and takes the place of placeholderStack in externalBox's center
     * once loading ends.
     */
    private VBox loginBox;
    
    private double xOffset;
    private double yOffset;
    
    /**
     * Sizes the scene to MaterialDesign.screen_bounds, fills it with transparency and sets
     * exit-on-close before showing, so only the dialog is visible over the screen.
     */
    public void startApp(){
        stage = new Stage();
        stage.getIcons().add(new Image("/com/lanteria/cmcomercial/images/logo.png"));
        StackPane transparentContainer = new StackPane();
        stage.setFullScreen(true);
        // An empty hint hides the default message that full-screen mode shows on entry.
        stage.setFullScreenExitHint("");
        Scene scene = MaterialDesign.getMaterialScene(stage, transparentContainer, (int)MaterialDesign.screen_bounds.getWidth(), (int)MaterialDesign.screen_bounds.getHeight());
        scene.setFill(Color.TRANSPARENT);
        
        MaterialDesign.setExitOnClose(true);
        
        transparentContainer.getStyleClass().add("full-transparent-container");
        
        stage.setOnShown(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                showDialog();
            }
        
        });
        
        stage.show();
    }
    
    /**
     * Gives the anonymous menu item a way to pass this dialog, since this inside that item refers
     * to the item itself.
     */
    private LoginDialog getD(){
        return this;
    }
    
    private void setAuthListener(){
    }
    
    /**
     * Builds the dialog top to bottom as a colored header, the logo box, externalBox and the
     * button row, then shows progress until the user profiles are available.
     */
    public LoginDialog(){
        setAuthListener();
        
        activateShadow();
        
        VBox messageBox = new VBox();
        
        
        setBackdrop(false);
        
        messageBox.setAlignment(Pos.CENTER);
        
        titleText = new Label("Inicia sesión");
        titleText.getStyleClass().addAll("material-text", "dialog-title","medium-font");
        setDialogWidth(350);
        setDialogHeight(433);
        
        titleText.setWrapText(true);
        titleText.setPadding(new Insets(0, 0, 20, 0));
        
        userImage = new ImageView(new Image("/com/lanteria/cmcomercial/images/login_logo.png"));
        // One full 360-degree turn every 3000 ms; a cycle count of -1 equals Animation.INDEFINITE,
        // so it loops until showProgress stops it.
        logoRotate = new RotateTransition(Duration.millis(3000), userImage);
        logoRotate.setByAngle(360);
        logoRotate.setCycleCount(-1);
        // Only the height is fixed at 150, and with the ratio preserved the width follows the
        // image's aspect.
        userImage.setFitHeight(150);
        userImage.setPreserveRatio(true);
        
        contentText = new Label("Selecciona un usuario y escribe la contraseña para acceder.");
        contentText.getStyleClass().add("dialog-content-text");
        contentText.setWrapText(true);
        contentText.setLineSpacing(7);

        // Only the logo goes into messageBox.
        messageBox.getChildren().addAll(userImage);
        messageBox.setPadding(new Insets(24,24,16,24));
        
        // Its center is switched by showProgress between an empty placeholder and loginBox.
        externalBox = new BorderPane();
        externalBox.setPadding(new Insets(0,24,8,24));
        
        HBox buttonBox = new HBox();
        buttonBox.setPadding(new Insets(8, 8, 8, 8));
        
        positive = null;
        
        String positiveButton = "INICIAR";
        if(positiveButton != null){
            positive = new MaterialButton(positiveButton);
            positive.getStyleClass().add("dialog");
            // Passes the button itself as origin, so enter starts the ripple at the button's
            // top-left corner.
            positive.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    onPositiveButton(positive);
                }
            });
        }
        
        MaterialButton negative = null;
            
        String negativeButton = "CERRAR";
        if(negativeButton != null){
            negative = new MaterialButton(negativeButton);
            negative.getStyleClass().add("dialog");
            // Dismisses the dialog and then ends the JVM with status 0.
            negative.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    LoginDialog.this.dismiss();
                    System.exit(0);
                    onNegativeButton();
                }
            });
        }
        
        buttonBox.setAlignment(Pos.CENTER_RIGHT);

        // Negative is added before positive and the row aligns right, so the submit button sits at
        // the far right; its 8-pixel left padding separates the two.
        HBox positiveBox = new HBox();
        if(positive != null){
            positiveBox.getChildren().add(positive);
            positiveBox.setPadding(new Insets(0,0,0,8));
        }
        HBox negativeBox = new HBox();
        if(negative != null){
            negativeBox.getChildren().add(negative);
        }
        
        buttonBox.getChildren().addAll(negativeBox, positiveBox);
        
        MaterialIconButton moreButton = new MaterialIconButton("ic_more_vert");
        // A fresh menu is built on every click; its single item opens a RegistryDialog bound to
        // this dialog.
        moreButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                MaterialDropdownMenu menu = new MaterialDropdownMenu(moreButton);
                menu.addItem(new MaterialDropdownMenuItem("Registrarse", "ic_plus", true) {
                    @Override
                    public void onItemClick() {
                        new RegistryDialog(getD()).unhide();
                    }
                
                });
                menu.unhide();
            }
        
        });
        
        MaterialDisplayText text = new MaterialDisplayText(R.COMPANY_NAME);
        text.setFontWeight(FontWeight.MEDIUM);
        text.setColorCode(MaterialColor.material.WHITE);
        text.setFontSize(16);
        
        // This empty box grows to take all spare width, pushing moreButton to the right edge of
        // the header.
        HBox spanB = new HBox();
        HBox.setHgrow(spanB, Priority.ALWAYS);
        
        HBox upperBox = new HBox(text, spanB, moreButton);
        moreButton.setColorCode(MaterialColor.material.WHITE);
        upperBox.setPadding(new Insets(8, 8, 8, 24));
        upperBox.setAlignment(Pos.CENTER_RIGHT);
        
        ColorBox colorBox = new ColorBox();
        colorBox.setColor("#009688");
        colorBox.getChildren().add(upperBox);
        
        addNode(colorBox);
        addNode(messageBox);
        addNode(externalBox);
        
        Image image = new Image("/com/lanteria/cmcomercial/images/progress.gif");
        progressSpinner = new ImageView(image);
        progressSpinner.setFitWidth(40);
        progressSpinner.setFitHeight(40);
        
        addNode(buttonBox);
        
        // Added as a filter, it runs in the capture phase before child handlers, so any press
        // inside the dialog pane first requests focus for the MaterialDesign.primary window.
        getDialogPane().addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                MaterialDesign.primary.requestFocus();
            }
        
        });
        
        loginBox = new VBox();
        userField = new MaterialTextField("Email");
        userField.allowArroba();
        userField.allowDot();
        userField.allowDiagonal();
        
        userField.allowMiddleLine();
        userField.allowBottomLine();
        
        textField = new MaterialPasswordField("Contraseña");
        
        // Enter in the email field moves to the password field and selects its text, so typing
        // replaces any earlier password.
        userField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                textField.requestFocus();
                textField.textField().selectAll();
            }
        
        });
        
        textField.textField().setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
            }
        
        });
        
        textField.allowDot();

        // Default message; onPositiveButton and the error handler in requestLogin replace it
        // before showing an error.
        textField.setErrorText("Contraseña incorrecta");
        
        // Enter in the password field submits with the logo as origin, so the ripple grows from
        // the logo instead of the button.
        textField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onPositiveButton(userImage);
            }
        
        });
        
        textField.textField().addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                
            }
        });
        
        textField.setPadding(new Insets(12, 0, 0, 0));
        
        loginBox.getChildren().addAll(userField, textField);
        
        // Keep the spinning logo until the user profiles are loaded
        showProgress(true);
        // When the query is already loaded, no change event will come, so the stop is posted with
        // runLater and runs after the constructor returns; otherwise the listener waits for the
        // property to become true.
        if(FirebaseGlobal.getUserProfileQuery().getQueryLoaded()){
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    System.out.println("PAUSING PROGRESS");
                    showProgress(false);
                    userField.requestFocus();
                }
            
            });
        }else{
            FirebaseGlobal.getUserProfileQuery().queryLoadedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if(newValue){
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false);
                                userField.requestFocus();
                            }
                        
                        });
                    }
                }
            });
        }
    }
    
    /**
     * Created on first use as an empty 400-pixel-high stack that fills externalBox while the logo
     * spins.
     */
    private StackPane placeholderStack;
    
    /**
     * true starts the rotation and shows the placeholder; false stops it and brings back the
     * fields. logoRotate is set in the constructor before the first call, so the null guard does
     * not block either case during normal construction.
     */
    private void showProgress(boolean show){
        if(placeholderStack == null){
            placeholderStack = new StackPane();
            placeholderStack.setPrefHeight(400);
        }
        
        if(show){
            if(logoRotate != null){
                logoRotate.play();
                externalBox.setCenter(placeholderStack);
            }
        }else{
            if(logoRotate != null){
                System.out.println("PAUSED");
                logoRotate.stop();
                externalBox.setCenter(loginBox);
            }
        }
    }
    
    /**
     * Compares the trimmed path against the literal text null and falls back to
     * MaterialDesign.images.avatar; any other value is loaded as a file URI, and a null argument
     * throws when trim is called.
     */
    private void setUserImage(String userPath){
        
        if(!userPath.trim().equals("null")){
            userImage.setImage(new Image(new File(userPath).toURI().toString()));
        }else{
            userImage.setImage(MaterialDesign.images.avatar);
        }
        
    }
    
    /**
     * Submits only when both fields are non-blank after trimming; otherwise it checks the email
     * first, so an email of two spaces with password x reports the missing email even if the
     * password were also blank.
     */
    private void onPositiveButton(Node origen){
        String user = userField.getText();
        String password = textField.getText();
        try{
            if(!(user.trim().equals("")) && !password.trim().equals("")){
                
                // Hides the fields behind the spinning logo; the error handler in requestLogin
                // calls showProgress(false) to bring them back.
                showProgress(true);

                if(requestLogin(user, password, origen)){
                    textField.textField().setEditable(false);
                    textField.setText("");
                }
            }else if(user.trim().equals("")){
                userField.setErrorText("Escribe un correo");
                userField.showError();
                userField.requestFocus();
            }else if(password.trim().equals("")){
                textField.setErrorText("Escribe tu contraseña");
                textField.showError();
                textField.requestFocus();
            }
        }catch(NullPointerException ex){
            System.err.println(ex.getMessage());
        }
    }
    
    
    public void onNegativeButton(){
        
    }
    
    /**
     * Skips the blank-field checks and the progress display of onPositiveButton and uses the
     * submit button as ripple origin.
     */
    public void externalLogin(String username, String password){
        requestLogin(username, password, positive);
    }
    
    /**
     * The outcome arrives later through the UserAuth handlers; the method itself returns false on
     * every path.
     */
    private boolean requestLogin(String username, String password, Node origen){
        
        // Offline credentials skip the remote authentication
        if(!(R.offline.isOffline(username, password))){
            
            // On success the user is looked up by uid in FirebaseGlobal: an active user goes to
            // enter, while an inactive one gets a toast, and the program exits when that toast is
            // hidden. If the result is null, neither branch runs.
            UserAuth.loginUser(username, password, new AuthSuccessHandler<User>() {
                @Override
                public void handle(AuthSuccessEvent<User> event) {
                    User user = event.getResult();
                    
                    if(user != null && FirebaseGlobal.findUserById(user.getUid()).isActive()){
                        enter(origen, user);
                    }else if(user != null && !FirebaseGlobal.findUserById(user.getUid()).isActive()){
                        MaterialToast t = new MaterialToast("No tienes permitido acceder al sistema.\nEsta ventana se cerrará.");
                        t.setOnToastHidden(new EventHandler<WindowEvent>() {
                            @Override
                            public void handle(WindowEvent event) {
                                System.exit(0);
                            }
                        
                        });
                        t.unhide();
                    }
                    
                }
            }, new AuthErrorHandler() {
                @Override
                public void handle(AuthErrorEvent event) {
                    // Restores the fields first so the error can be shown on a visible field.
                    showProgress(false);

                // Rate-limit and wrong-password errors mark the password field; network,
                // unknown-email and invalid-email errors mark the email field. Each selects the
                // field's text and shows a toast, and any other error code only restores the
                // fields.
                if(event.getError().equals(AuthError.TOO_MANY_REQUESTS)){
                    textField.setErrorText("Muchos intentos");
                    textField.showError();
                    textField.textField().requestFocus();
                    textField.textField().selectAll();
                    new MaterialToast("Ha fallado en iniciar sesión muchas veces.\nEspere e intente más tarde.").unhide();
                }else if(event.getError().equals(AuthError.WRONG_PASSWORD)){
                    textField.setErrorText("Contraseña incorrecta");
                    textField.showError();
                    textField.textField().requestFocus();
                    textField.textField().selectAll();
                    new MaterialToast("Error en la contraseña.").unhide();
                }else if(event.getError().equals(AuthError.NETWORK_REQUEST_FAILED)){
                    userField.setErrorText("Error de conexión");
                    userField.showError();
                    userField.textField().requestFocus();
                    userField.textField().selectAll();
                    new MaterialToast("No se encontró la red. Verifica tu conexión a internet.").unhide();
                }else if(event.getError().equals(AuthError.USER_NOT_FOUND)){
                    userField.setErrorText("El email no existe");
                    userField.showError();
                    userField.textField().requestFocus();
                    userField.textField().selectAll();
                    new MaterialToast("No existe el email indicado con ningún usuario.").unhide();
                }else if(event.getError().equals(AuthError.INVALID_EMAIL)){
                    userField.setErrorText("El email no es válido");
                    userField.showError();
                    userField.textField().requestFocus();
                    userField.textField().selectAll();
                    new MaterialToast("El email ingresado no tiene un formato válido").unhide();
                }
                }
            });
        }else{
            // A null user here makes enter use a fixed blue ripple, and onLogin receives null.
            enter(origen, null);
        }
        return false;
        
    }
    
    /**
     * Shows a loading box whose text changes at 2, 4 and 8 seconds; a String KeyValue cannot be
     * interpolated, so each text appears exactly at its key frame. The box is shown inside a
     * ripple that starts at the origin node and calls onLogin when it finishes.
     */
    private void enter(Node origen, User logUser){
        
        MaterialDisplayText cargandoText = new MaterialDisplayText("Iniciando carga...");
        cargandoText.setWrapText(true);
        
            Timeline timeline = new Timeline();
            timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(2), new KeyValue(cargandoText.textProperty(), "Recuperando datos...")));
            timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(4), new KeyValue(cargandoText.textProperty(), "Iniciando...")));
            timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(8), new KeyValue(cargandoText.textProperty(), "Esto está tardando, sólo un poco más...")));
            timeline.play();
        
        Image image = new Image("/com/lanteria/cmcomercial/images/squares.gif");
        ImageView progressSquares = new ImageView(image);
        
        VBox cargandoCaja = new VBox(cargandoText, progressSquares);
        cargandoCaja.setAlignment(Pos.CENTER);
        cargandoCaja.setPadding(new Insets(24));
        
        cargandoText.setFontSize(20);
        cargandoText.setPadding(new Insets(0, 0, 12, 0));
        cargandoText.setColor(MaterialColor.WHITE_100);
        
        Point2D point = null;
        
        // The logo origin uses the logo's fit-size center; the submit button, or a null origin,
        // uses the button's top-left corner.
        if(origen != null){
            if(origen.equals(userImage)){
                System.out.println("Progress Spinner origen");
                point = userImage.localToScene(userImage.getFitWidth()/2, userImage.getFitHeight()/2);
            }else if(origen.equals(positive)){
                point = positive.localToScene(0, 0);
            }
        }else{
            point = positive.localToScene(0, 0);
        }
        
        // Converts the scene point into the ripple container's own coordinates, which playRipple
        // expects.
        final Point2D frameP = getSceneToLocalRippleContainer(point.getX(), point.getY());
        
        if(logUser != null){
            // The ripple takes the color code of the user's access profile, so its color depends
            // on the user's profile.
            playRipple(frameP.getX(), frameP.getY(), Color.web(FirebaseGlobal.findUserById(logUser.getUid()).getAccessProfile().getColorCode()), new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    onLogin(logUser);
                }

            }, cargandoCaja, false);
        }else{
            playRipple(frameP.getX(), frameP.getY(), Color.web(MaterialColor.material.BLUE.getStandardWebCode()), new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    onLogin(logUser);
                }

            }, cargandoCaja, false);
        
        }
    }
    
    /**
     * Builds the main application scene; debugLoad calls it on the JavaFX application thread,
     * appLoadTask off it.
     */
    public abstract Scene getAppLoadMethod();
    
    /**
     * Same wait-then-swap pattern as appLoadTask, except that getAppLoadMethod runs on the JavaFX
     * application thread only after every query has loaded.
     */
    private void debugLoad(){
        FirebaseGlobal.queriesLoadedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if(newValue){
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            getAppMainStage().setScene(getAppLoadMethod());
                            LoginDialog.this.dismiss();
                        }
                    });
                }
            }
        });
        if(FirebaseGlobal.getQueriesLoaded()){
            getAppMainStage().setScene(getAppLoadMethod());
            LoginDialog.this.dismiss();
        }
    }
    
    /**
     * Starts appLoadTask so the scene is built in the background while the queries finish.
     */
    private void productionLoad(){
        appLoadTask.play();
    }
    
    /**
     * Turns off hide-on-click so the dialog stays in place during loading, then waits for the
     * queries through debugLoad.
     */
    public void onLogin(User user){
        System.out.println("ÑAÑA" + (user != null ? user.getUid() : null));
        setHideOnClick(false);
        
        debugLoad();
    }

    @Override
    public void onPressedKey(KeyEvent event) {
        
    }

    @Override
    public void onReleasedKey(KeyEvent event) {
        
    }

    @Override
    public void onCreate(Pane pane) {
    }

    /**
     * Puts the cursor in the email field whenever the dialog appears.
     */
    @Override
    public void onDialogShown() {
        System.out.println(getWidth()+ "");
        userField.requestFocus();
    }
    
    /**
     * The load paths set the scene on the returned stage and onDialogHidden reads it back, so
     * every call must return the same stage for the main window to open.
     */
    public abstract Stage getAppMainStage();
    
    @Override
    public void onDialogHidden() {
        // A scene is present only after a load path has run, so hiding without logging in leads to
        // MaterialDesign.requestClose instead.
        if(getAppMainStage().getScene() != null){
            getLoginStage().hide();
            
            // Registered before show so it runs on this first showing: it maximizes and titles the
            // main window, checks for updates quietly and may open the news dialog.
            getAppMainStage().setOnShown(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    MaterialDesign.primary.setMaximized(true);
                    Updater.checkForUpdates(false);
                    MaterialDesign.primary.setTitle("Ventas Demo");
                    MaterialDesign.primary.getIcons().add(new Image("/com/lanteria/cmcomercial/images/logo.png"));
                    MaterialDesign.setExitOnClose(true);
                    
                    try{
                        // The onInit file is resolved against the working directory. On a first
                        // run it is created with showNew set to true; the read below then finds
                        // true, opens the news dialog and writes false, so later starts skip it
                        // until the file is removed.
                        File archivo = new File("onInit");
                        if(!archivo.exists()){
                            FieldsFile defaults = new FieldsFile("onInit");
                            defaults.setValue("showNew", "true");
                        }
                        FieldsFile file = new FieldsFile("onInit");
                        if(file.getValue("showNew", "false").equals("true")){
                            Updater.openNewsDialog();
                            file.setValue("showNew", "false");
                        }
                    }catch(FileNotFoundException ex){
                        // A missing file is only logged at SEVERE level; the main window has
                        // already been asked to show and stays open.
                        Logger.getLogger(LoginDialog.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            
            });
            getAppMainStage().show();
        }else{
            MaterialDesign.requestClose();
        }
        
    }

    @Override
    public void onDialogKeyReleased(KeyEvent event) {}

    @Override
    public void onDialogKeyPressed(KeyEvent event) {}
}
