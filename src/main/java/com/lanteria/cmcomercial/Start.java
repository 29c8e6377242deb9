/*
 * JavaFX entry point for a sales and purchasing desktop app. start sets up the look, forces a
 * UTF-8 default charset, starts auth and update checks, then gates everything on DeviceIdentifier:
 * an accepted device goes to initApp, and a rejected one gets a full-screen prompt for an
 * authorization code. initApp waits for R.files to finish before building a scene whose BorderPane
 * root first shows the login layout. After login, root's center is swapped to the lazily built
 * simple layout, whose drawer creates each module's tab pane on its first click. The static start
 * and ACTUAL_BIG_LAYOUT, plus the instance fields root, loginLayout and simpleLayout, carry the
 * state that these steps share.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.ArticleTabPane;
import com.lanteria.cmcomercial.compra.PurchaseTabPane;
import com.lanteria.cmcomercial.providers.ProviderTabPane;
import com.lanteria.cmcomercial.users.AppFunction;
import com.lanteria.cmcomercial.users.UserAccess;
import com.lanteria.cmcomercial.users.UserTabPane;
import com.lanteria.cmcomercial.venta.SaleTabPane;
import com.lanteria.material.MaterialDesign;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialCalculator;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialToggleIconButton;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.components.menu.MaterialMenuItem;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.files.ExportFile;
import com.lanteria.material.files.FieldsFile;
import com.lanteria.material.layouts.DrawerPaneClickedCallback;
import com.lanteria.material.layouts.MaterialEditableLayout;
import com.lanteria.material.utils.ColorBox;
import com.lanteria.material.utils.SignOutEvent;
import com.lanteria.material.utils.SignOutHandler;
import com.lanteria.material.utils.User;
import com.lanteria.material.utils.UserAuth;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.velvezo.Dates;

/**
 * Application subclass. JavaFX creates one instance through launch in main and calls start on the
 * application thread. Its instance fields cache the login and main layouts, so each is built at
 * most once per run.
 */
public class Start extends Application {

    /**
     * Assigned to the running instance at the top of start. openFileInExplorer reads it, so that
     * static method works only once start has begun.
     */
    private static Start start;

    /**
     * Passes the file's absolute path to HostServices.showDocument, which asks the desktop to open
     * it with its default handler. Precondition: start has already run; before that, start is null
     * and this call throws NullPointerException.
     */
    public static void openFileInExplorer(File file) {
        start.getHostServices().showDocument(file.getAbsolutePath());
    }

    /**
     * Startup order: UI defaults and auth setup, then the charset override, theme and icon, update
     * checks, and last the device check, whose callback decides between the main app and the
     * authorization screen. primaryStage is not shown here; initApp shows it later.
     */
    @Override
    public void start(final Stage primaryStage) {
        // Set first so that anything triggered during the rest of startup can already use
        // openFileInExplorer.
        start = this;
        initSystemProperties();
        UserAuth.setup(R.FIREBASE_CONFIG);
        try {
            // Both properties are set before the charset reset below, so a default charset
            // recomputed afterwards is UTF-8. mail.mime.charset is the standard JavaMail property
            // for the default MIME charset.
            System.setProperty("mail.mime.charset", "UTF-8");
            System.setProperty("file.encoding", "UTF-8");
            // Clear the cached default charset so it is re-read from file.encoding
            Field charset = Charset.class.getDeclaredField("defaultCharset");
            charset.setAccessible(true);
            // The target argument is null because defaultCharset is a static field. Each of the
            // four exceptions below is only logged, so startup continues with whatever default
            // charset was already cached.
            charset.set(null, null);
        } catch (NoSuchFieldException ex) {
            Logger.getLogger(Start.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SecurityException ex) {
            Logger.getLogger(Start.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(Start.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(Start.class.getName()).log(Level.SEVERE, null, ex);
        }
        // White primary colour; both layouts also set their toolbars to white.
        MaterialDesign.setPrimaryColorCode(MaterialColor.material.WHITE);
        // Loaded from the classpath. The same image is added to the authorization stage and again
        // to MaterialDesign.primary in onBodyShown.
        primaryStage.getIcons().add(new Image("/com/lanteria/cmcomercial/images/logo.png"));
        R.firebase.initialize("customuid");
        FirebaseGlobal.getUserQuery();
        // These calls come before the device check, so the user query and the update checks start
        // whether or not this device is later authorized.
        Updater.checkAndUpdate();
        Updater.setupUpdateNotifier();
        R.setApplicationClass(this);
        // The result arrives through this callback. onSuccess goes straight to initApp with the
        // still hidden primaryStage, and onError builds a separate stage that asks for an
        // authorization code.
        DeviceIdentifier.init(new DevicesCallback() {
            @Override
            public void onSuccess() {
                initApp(primaryStage);
                System.out.println("Success");
            }

            @Override
            public void onError() {
                // Separate stage for the code prompt. primaryStage stays hidden until a code is
                // accepted and initApp shows it.
                Stage stage = new Stage();
                stage.getIcons().add(new Image("/com/lanteria/cmcomercial/images/logo.png"));
                StackPane transparentContainer = new StackPane();
                // Full screen with an empty exit hint, and a transparent scene sized to
                // MaterialDesign.screen_bounds, so in effect only the dialog shows over the
                // desktop.
                stage.setFullScreen(true);
                stage.setFullScreenExitHint("");
                Scene scene = MaterialDesign.getMaterialScene(stage, transparentContainer, (int) MaterialDesign.screen_bounds.getWidth(), (int) MaterialDesign.screen_bounds.getHeight());
                MaterialDesign.setExitOnClose(true);
                scene.setFill(Color.TRANSPARENT);
                transparentContainer.getStyleClass().add("full-transparent-container");
                final MaterialTextField field = new MaterialTextField("Código de autorización");
                // Continue sends the trimmed code to DeviceIdentifier.setShortKey. On success
                // initApp runs just as in the normal path. On error the field shows the message
                // and selects its whole text, so the next keystrokes replace the rejected code.
                final MaterialConfirmDialog dialog = new MaterialConfirmDialog("Autorizar aplicación", "Ingrese el código de autorización para la aplicación:", "Continuar", "Cerrar") {
                    @Override
                    public void onPositiveButton() {
                        DeviceIdentifier.setShortKey(field.getTrimmedText(), new DevicesCallback() {
                            @Override
                            public void onSuccess() {
                                initApp(primaryStage);
                            }

                            @Override
                            public void onError() {
                                field.setErrorText("Código incorrecto");
                                field.textField().selectAll();
                                field.showError();
                            }
                        });
                    }

                    @Override
                    public void onDialogShown() {
                    }

                    @Override
                    public void onDialogHidden() {
                        // Hiding the dialog hides the stage, and the stage's onHidden handler
                        // calls System.exit(0), so closing the prompt ends the process.
                        stage.hide();
                    }

                    @Override
                    public void onDialogKeyReleased(KeyEvent event) {
                    }

                    @Override
                    public void onDialogKeyPressed(KeyEvent event) {
                    }
                };
                dialog.getDialogPane().addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        MaterialDesign.primary.requestFocus();
                    }
                });
                dialog.setCustomContent(field);
                field.setPadding(new Insets(8, 0, 8, 0));
                // The field's action runs the same code as the Continue button.
                field.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        dialog.onPositiveButton();
                    }
                });
                // No backdrop; the transparent full-screen stage already sits behind the dialog.
                dialog.setBackdrop(false);
                stage.setOnHidden(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        System.exit(0);
                    }
                });
                // The dialog is unhidden from the stage's onShown handler, so it appears only
                // after stage.show() below has put the stage on screen.
                stage.setOnShown(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        dialog.unhide();
                    }
                });
                stage.show();
                System.out.println("Error");
            }
        });
    }

    /**
     * Global MaterialDesign options. They are applied at the very start of start, before any
     * material component in this class is created.
     */
    private void initSystemProperties() {
        MaterialDesign.initSystemProperties();
        MaterialDesign.setToggleFullScreen(false);
        MaterialDesign.setShadowsOn(true);
        MaterialDesign.setAnimationType(20);
        MaterialDesign.setTooltipsOn(true);
    }
    private int counter = 0;

    /**
     * Built once and cached in loginLayout. After login, onLoggedIn hands LoginLayout the simple
     * layout, and onAnimationEnded puts it in root's center. Both get the same instance because
     * getSimpleLayout caches too. root must already exist; startBodyApp creates it before calling
     * this method.
     */
    private Pane getLoginLayout() {
        if (loginLayout == null) {
            loginLayout = new LoginLayout() {
                @Override
                public Pane onLoggedIn(User user) {
                    return getSimpleLayout();
                }

                @Override
                public void onAnimationEnded() {
                    root.setCenter(getSimpleLayout());
                }
            };
        }
        return loginLayout;
    }
    private LoginLayout loginLayout;

    /**
     * Runs from the onShown handler that initApp registers on primaryStage, so the stage is
     * already visible when it maximizes it, checks for updates and sets the title to the company
     * name plus the current version.
     */
    private void onBodyShown() {
        MaterialDesign.primary.setMaximized(true);
        Updater.checkForUpdates(false);
        MaterialDesign.primary.setTitle(R.COMPANY_NAME + " " + Updater.versionActual);
        MaterialDesign.primary.getIcons().add(new Image("/com/lanteria/cmcomercial/images/logo.png"));
        MaterialDesign.setExitOnClose(true);
        // Trace of the onInit file. On a first run the file is missing, so showNew is written as
        // true, then read back as true and set to false. On later runs the file exists, reads
        // false, and nothing changes. A FileNotFoundException is logged and the method returns
        // normally.
        try {
            File archivo = new File("onInit");
            if (!archivo.exists()) {
                FieldsFile f = new FieldsFile("onInit");
                f.setValue("showNew", "true");
            }
            FieldsFile file = new FieldsFile("onInit");
            if (file.getValue("showNew", "false").equals("true")) {
                file.setValue("showNew", "false");
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(LoginDialog.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
    /**
     * Main post-login layout, built once by getSimpleLayout.
     */
    private MaterialEditableLayout simpleLayout;
    /**
     * Static handle on the same simple layout. It is set when getSimpleLayout first builds it and
     * stays null until then.
     */
    public static MaterialEditableLayout ACTUAL_BIG_LAYOUT;

    /**
     * Lazily builds the post-login layout: toolbar and status bar, the connection indicator, the
     * optional testing banner, then one drawer entry per module. Each module uses a
     * DrawerPaneClickedCallback, so its tab pane is created on the first click, cached in
     * openedPane and reused on later clicks. It reads FirebaseGlobal.getCurrentUser() for titles
     * and access checks, so a signed-in user must exist when it runs.
     */
    private Pane getSimpleLayout() {
        if (simpleLayout == null) {
            simpleLayout = new MaterialEditableLayout(false) {
                @Override
                public void onMenuButtonPressed(Button button) {
                    // The toolbar menu button opens the dropdown from getDropdownMenu, anchored on
                    // the pressed button.
                    getDropdownMenu(button).unhide();
                }
            };
            ACTUAL_BIG_LAYOUT = simpleLayout;
            simpleLayout.getStyleClass().add("greenest-background");
            simpleLayout.getToolbar().getStatusBar().setWhite();
            simpleLayout.setToolbarColorFromCode(MaterialColor.material.WHITE);
            if (FirebaseGlobal.getCurrentUser() != null) {
                simpleLayout.getDrawer().setUserName(FirebaseGlobal.getCurrentUser().getName());
                simpleLayout.getDrawer().setUserProfile(FirebaseGlobal.getCurrentUser().getAccessProfileName());
                simpleLayout.setTitle(FirebaseGlobal.getCurrentUser().getName() + " - " + UserAuth.getCurrentUser().getEmail());
            }
            simpleLayout.getToolbar().setMenuImage(new Image("/com/lanteria/cmcomercial/images/toolbar_logo.png"));
            simpleLayout.getToolbar().activateShadow(1);
            simpleLayout.setPrefHeight(1080);
            simpleLayout.setPrefWidth(1920);
            // Red offline banner, held in a Popup. The listener below shows it near the window's
            // top right when the connection drops and hides it when the connection returns.
            final ColorBox badConnectionBox = new ColorBox();
            badConnectionBox.setColor("#F44336");
            final MaterialDisplayText disconnectText = new MaterialDisplayText("Sin conexión a internet");
            badConnectionBox.getChildren().add(disconnectText);
            badConnectionBox.setStyle(badConnectionBox.getStyle()
                    + "	-fx-min-width: 250;"
                    + "    -fx-border-radius: 3;"
                    + "	-fx-background-radius: 3;");
            badConnectionBox.setPadding(new Insets(8));
            disconnectText.setColorCode(MaterialColor.material.WHITE);
            disconnectText.setFontSize(16);
            disconnectText.setFontWeight(FontWeight.MEDIUM);
            final Popup pop = new Popup();
            // Escape does not dismiss the banner; in this code only the reconnect branch of the
            // listener hides it.
            pop.setHideOnEscape(false);
            pop.getContent().add(badConnectionBox);
            MaterialTooltip badTooltip = new MaterialTooltip(badConnectionBox);
            badTooltip.setText("No tienes conexión a internet. Podrás seguir consultando los datos, pero lo que agregues no se guardará. Revisa tu conexión para seguir trabajando.");
            final MaterialIconButton connectionButton = new MaterialIconButton("ic_disconnected");
            final MaterialTooltip connectionTooltip = new MaterialTooltip(connectionButton);
            connectionButton.setMini(true);
            // The initial icon and tooltip come from the current state because a ChangeListener
            // fires only on later changes, not for the value at the moment it is added.
            if (R.firebase.getConnected()) {
                connectionButton.setMaterialIcon("ic_connected");
                connectionTooltip.setText("Conectado");
            } else {
                connectionButton.setMaterialIcon("ic_disconnected");
                connectionTooltip.setText("Sin conexión");
            }
            // UI changes go through Platform.runLater, so the button, tooltip and popup are
            // updated on the JavaFX application thread whichever thread changes the connected
            // property.
            R.firebase.connectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, final Boolean newValue) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            if (newValue) {
                                connectionButton.setMaterialIcon("ic_connected");
                                connectionTooltip.setText("Conectado");
                                pop.hide();
                            } else {
                                connectionButton.setMaterialIcon("ic_disconnected");
                                connectionTooltip.setText("Sin conexión");
                                if (MaterialDesign.primary != null) {
                                    // The popup sits 290 px left of the window's right edge and
                                    // 110 px from the top; for a 1920 px wide window x is 1630. It
                                    // is skipped while MaterialDesign.primary is null.
                                    pop.setX(MaterialDesign.primary.getWidth() - 290);
                                    pop.setY(110);
                                    pop.show(MaterialDesign.primary);
                                }
                            }
                        }
                    });
                }
            });
            try {
                // Testing banner. When the on value of the FieldsFile named testing is the string
                // true, an amber bold label is added to the right of the status bar. A missing
                // file is logged and no banner is added.
                FieldsFile file = new FieldsFile("testing");
                if (file.getValue("on").equals("true")) {
                    MaterialDisplayText t = new MaterialDisplayText("MODO DE PRUEBAS ACTIVADO");
                    t.setFontWeight(FontWeight.BOLD);
                    t.setColorCode(MaterialColor.material.AMBER);
                    t.setFontSize(15);
                    simpleLayout.getToolbar().getStatusBar().addElementToRight(t);
                }
            } catch (FileNotFoundException ex) {
                Logger.getLogger(Start.class.getName()).log(Level.SEVERE, null, ex);
            }
            simpleLayout.getToolbar().getStatusBar().addElementToRight(connectionButton);
            simpleLayout.getToolbar().getStatusBar().hideMinimizeButtons();
            simpleLayout.getToolbar().getStatusBar().hideHour();
            simpleLayout.setTitle(FirebaseGlobal.getCurrentUser().getName() + " - " + FirebaseGlobal.getCurrentUser().getEmail());
            simpleLayout.setWindowTitle(FirebaseGlobal.getCurrentUser().getName() + " - " + FirebaseGlobal.getCurrentUser().getEmail());
            MaterialDesign.primary.setTitle(R.COMPANY_NAME + " " + Updater.versionActual);
            // The Inicio info pane is added first and opened at once with showTab, so it is the
            // first view after login.
            InfoModule modi = new InfoModule();
            simpleLayout.addDrawerPane(modi);
            simpleLayout.showTab("Inicio");
            // Artículos and Punto de Venta are added only when the user's access profile has the
            // matching path. The other modules below are added for every user, each linked to an
            // AppFunction or a UserAccess.Functions entry.
            if (FirebaseGlobal.getCurrentUser().getAccessProfile().hasPath("article/access")) {
                simpleLayout.addPaneWithCallback("Artículos", "/articles.png", new DrawerPaneClickedCallback() {
                    @Override
                    public MaterialTabPane getPaneToOpen() {
                        if (openedPane == null) {
                            // ArticleTabPane receives simpleLayout as its constructor argument.
                            openedPane = new ArticleTabPane(simpleLayout);
                            System.err.println("Opened PANE set!");
                        }
                        return openedPane;
                    }
                });
                // getDrawerItemNode is called with the same title just passed to
                // addPaneWithCallback, so the two strings have to stay equal for the lookup to
                // find this entry.
                new AppFunction("article/access").setNode(simpleLayout.getDrawerItemNode("Artículos"));
            }
            if (FirebaseGlobal.getCurrentUser().getAccessProfile().hasPath("pos/access")) {
                simpleLayout.addPaneWithCallback("Punto de Venta", "/check-48.png", new DrawerPaneClickedCallback() {
                    @Override
                    public MaterialTabPane getPaneToOpen() {
                        if (openedPane == null) {
                            openedPane = new POSTabPane();
                        }
                        return openedPane;
                    }
                });
                new AppFunction("pos/access").setNode(simpleLayout.getDrawerItemNode("Punto de Venta"));
            }

            final MaterialIconButton notifsButton = new MaterialIconButton();
            notifsButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    new NotificationsDropdown(notifsButton).unhide();
                }
            });
            notifsButton.setIcon("/ic_notifications.png");
            // Besides creating the pane once, every click checks the layout's last parameter. A
            // value that starts with V, such as V17, opens that sale through showSale. A null
            // parameter or one like C17 is skipped here; C values are handled by Compras.
            simpleLayout.addPaneWithCallback("Ventas", "/ventas.png", new DrawerPaneClickedCallback() {
                @Override
                public MaterialTabPane getPaneToOpen() {
                    if (openedPane == null) {
                        openedPane = new SaleTabPane();
                    }
                    if (simpleLayout.getLastParameter() != null && simpleLayout.getLastParameter().startsWith("V")) {
                        ((SaleTabPane) openedPane).showSale(simpleLayout.getLastParameter());
                    }
                    return openedPane;
                }
            });
            // Mirrors Ventas, using the C prefix and showPurchase, so a last parameter of C17
            // opens that purchase.
            simpleLayout.addPaneWithCallback("Compras", "/compras.png", new DrawerPaneClickedCallback() {
                @Override
                public MaterialTabPane getPaneToOpen() {
                    if (openedPane == null) {
                        openedPane = new PurchaseTabPane();
                    }
                    if (simpleLayout.getLastParameter() != null && simpleLayout.getLastParameter().startsWith("C")) {
                        ((PurchaseTabPane) openedPane).showPurchase(simpleLayout.getLastParameter());
                    }
                    return openedPane;
                }
            });
            // Both lookups run after the Ventas and Compras entries exist, since each needs its
            // drawer node.
            UserAccess.Functions.getVentasFunction().setNode(simpleLayout.getDrawerItemNode("Ventas"));
            UserAccess.Functions.getComprasFunction().setNode(simpleLayout.getDrawerItemNode("Compras"));
            simpleLayout.addPaneWithCallback("Clientes", "/customers.png", new DrawerPaneClickedCallback() {
                @Override
                public MaterialTabPane getPaneToOpen() {
                    if (openedPane == null) {
                        openedPane = new ClienteTabPane();
                    }
                    return openedPane;
                }
            });
            UserAccess.Functions.getClientesFunction().setNode(simpleLayout.getDrawerItemNode("Clientes"));

            simpleLayout.addPaneWithCallback("Proveedores", "/providers.png", new DrawerPaneClickedCallback() {
                @Override
                public MaterialTabPane getPaneToOpen() {
                    if (openedPane == null) {
                        openedPane = new ProviderTabPane();
                    }
                    return openedPane;
                }
            });
            UserAccess.Functions.getProveedoresFunction().setNode(simpleLayout.getDrawerItemNode("Proveedores"));
            simpleLayout.addPaneWithCallback("Comisiones", "/ic_total.png", new DrawerPaneClickedCallback() {
                @Override
                public MaterialTabPane getPaneToOpen() {
                    if (openedPane == null) {
                        openedPane = new ComisionTabPane();
                    }
                    return openedPane;
                }
            });
            simpleLayout.addPaneWithCallback("Gastos facturados", "/ic_facturas.png", new DrawerPaneClickedCallback() {
                @Override
                public MaterialTabPane getPaneToOpen() {
                    if (openedPane == null) {
                        openedPane = new FacturaTabPane();
                    }
                    return openedPane;
                }
            });
            new AppFunction("facturas/access").setNode(simpleLayout.getDrawerItemNode("Gastos facturados"));
            simpleLayout.addPaneWithCallback("Caja chica", "/ic_caja_chica.png", new DrawerPaneClickedCallback() {
                @Override
                public MaterialTabPane getPaneToOpen() {
                    if (openedPane == null) {
                        openedPane = new CajaTabPane();
                    }
                    return openedPane;
                }
            });
            new AppFunction("caja-chica").setNode(simpleLayout.getDrawerItemNode("Caja chica"));
            simpleLayout.addPaneWithCallback("Cuentas de capital", "/ic_cuentas.png", new DrawerPaneClickedCallback() {
                @Override
                public MaterialTabPane getPaneToOpen() {
                    if (openedPane == null) {
                        openedPane = new BancoTabPane();
                    }
                    return openedPane;
                }
            });
            new AppFunction("bancos/access").setNode(simpleLayout.getDrawerItemNode("Cuentas de capital"));
            simpleLayout.addPaneWithCallback("Metas", "/ic_meta.png", new DrawerPaneClickedCallback() {
                @Override
                public MaterialTabPane getPaneToOpen() {
                    if (openedPane == null) {
                        openedPane = new MetasTabPane();
                    }
                    return openedPane;
                }
            });
            new AppFunction("metas").setNode(simpleLayout.getDrawerItemNode("Metas"));

            simpleLayout.addPaneWithCallback("Usuarios", "/users_two.png", new DrawerPaneClickedCallback() {
                @Override
                public MaterialTabPane getPaneToOpen() {
                    if (openedPane == null) {
                        openedPane = new UserTabPane();
                    }
                    return openedPane;
                }
            });
            // Usuarios gets an AppFunction whose path is copied from UserAccess.USER rather than
            // written as a literal.
            AppFunction usuariosFunction = new AppFunction();
            usuariosFunction.setPath(UserAccess.USER.getPath());
            usuariosFunction.setNode(simpleLayout.getDrawerItemNode("Usuarios"));
            simpleLayout.addPaneWithCallback("Configuración", "/settings.png", new DrawerPaneClickedCallback() {
                @Override
                public MaterialTabPane getPaneToOpen() {
                    if (openedPane == null) {
                        openedPane = new SettingsTabPane();
                    }
                    return openedPane;
                }
            });
            UserAccess.Functions.getSettingsFunction().setNode(simpleLayout.getDrawerItemNode("Configuración"));
            // Sign-out drawer item. After UserAuth.signOut calls back, a java.util.Timer runs
            // System.exit(0) 7000 ms (7 s) later. A Timer created this way uses a non-daemon
            // thread, so the JVM stays up until that exit.
            MaterialMenuItem closeItem = new MaterialMenuItem("Cerrar sesión", "ic_close", true);
            closeItem.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    UserAuth.signOut(new SignOutHandler() {
                        @Override
                        public void handle(SignOutEvent event) {
                            new Timer().schedule(
                                    new TimerTask() {
                                @Override
                                public void run() {
                                    System.exit(0);
                                }
                            },
                                    7000
                            );
                        }
                    });
                }
            });
            simpleLayout.addDrawerItem(closeItem);
        }
        return simpleLayout;
    }

    /**
     * Called once the device is authorized. Stores the host services in the stage's properties,
     * then waits for R.files to report done before building the UI. The listener is added before
     * R.files.initialize() so that a completion raised during that call is still seen. Only a
     * change to true starts the app.
     */
    public void initApp(Stage primaryStage) {
        primaryStage.getProperties().put("hostServices", this.getHostServices());
        R.files.doneProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean valueOld, Boolean valueNew) {
                if (valueNew) {
                    UserAuth.initEngine();
                    FirebaseGlobal.settings.init();
                    MaterialDesign.setCustomPath("/com/lanteria/cmcomercial/images");
                    // The scene is built before the stage is shown, and onShown is registered
                    // before show(), so onBodyShown runs on this first showing.
                    escena = startBodyApp(primaryStage);
                    primaryStage.setOnShown(new EventHandler<WindowEvent>() {
                        @Override
                        public void handle(WindowEvent event) {
                            onBodyShown();
                        }
                    });
                    primaryStage.show();
                    // Runs after show(), so the window is already up before the report templates
                    // are written out.
                    exportAllFiles();
                }
            }
        });
        R.files.initialize();
    }

    /**
     * Hands three .jasper classpath resources to ExportFile.exportOverwriteFile, each with its
     * bare file name as the target and null as the third argument.
     */
    private void exportAllFiles() {
        ExportFile.exportOverwriteFile("/com/lanteria/cmcomercial/files/orden_compra.jasper", "orden_compra.jasper", null);
        ExportFile.exportOverwriteFile("/com/lanteria/cmcomercial/files/cotizacion_real.jasper", "cotizacion_real.jasper", null);
        ExportFile.exportOverwriteFile("/com/lanteria/cmcomercial/files/orden_venta.jasper", "orden_venta.jasper", null);
    }
    private Scene escena;

    /**
     * Creates root and a scene sized to the primary screen's visual bounds minus 20 px in width
     * and 60 px in height; a 1920x1040 visual area gives 1900x980. Adds the app stylesheet and
     * auto-exit, then puts the login layout in the center. root is assigned first because the
     * login layout's onAnimationEnded writes to it.
     */
    private Scene startBodyApp(Stage primaryStage) {
        root = new BorderPane();
        Screen screen = Screen.getPrimary();
        Rectangle2D bounds = screen.getVisualBounds();
        Scene scene = MaterialDesign.getMaterialSizableScene(primaryStage, root, (int) bounds.getWidth() - 20, (int) bounds.getHeight() - 60);
        scene.getStylesheets().add("/com/lanteria/cmcomercial/estilos.css");
        MaterialDesign.setUpAutoExit(scene);
        root.setCenter(getLoginLayout());
        int hora = Dates.getNowTime().getHora();
        // Background by hour, for an hour from 0 to 23: 3 to 15 gives dia, 16 to 18 gives tarde,
        // and 19 to 23 or 0 to 2 gives noche, so each hour gets exactly one class. For example, 16
        // gives tarde and 2 gives noche.
        if (hora >= 3 && hora < 16) {
            root.getStyleClass().add("dia-background");
        } else if (hora >= 16 && hora < 19) {
            root.getStyleClass().add("tarde-background");
        } else if (hora >= 19 || hora < 3) {
            root.getStyleClass().add("noche-background");
        }

        return scene;
    }

    /**
     * Alternative start path through LoginDialog. It receives primaryStage as the main stage and
     * startBodyApp as the way to build the app scene, and startApp hands control to it.
     */
    private void startLoginDialog(Stage primaryStage) {
        LoginDialog loginDialog = new LoginDialog() {
            @Override
            public Stage getAppMainStage() {
                return primaryStage;
            }

            @Override
            public Scene getAppLoadMethod() {
                return startBodyApp(primaryStage);
            }
        };
        loginDialog.startApp();
    }
    /**
     * BorderPane whose center moves from the login layout to the simple layout; it is created anew
     * in each startBodyApp call.
     */
    private BorderPane root;
    private MaterialEditableLayout layout;
    private MaterialDropdownMenu lastCalculator;
    private MaterialCalculator calc;

    /**
     * Builds once and returns a second layout with a big toolbar and a fixed title. Unlike
     * getSimpleLayout, it creates every tab pane immediately, adds them with addDrawerPane and
     * makes no access-profile checks. The connection indicator and the testing banner repeat the
     * simple layout's logic, including the runLater update and the popup placement.
     */
    public MaterialEditableLayout getLayout() {
        if (layout == null) {
            layout = new MaterialEditableLayout(true) {
                @Override
                public void onMenuButtonPressed(Button button) {
                }
            };
            final ColorBox badConnectionBox = new ColorBox();
            badConnectionBox.setColor("#F44336");
            final MaterialDisplayText disconnectText = new MaterialDisplayText("Sin conexión a internet");
            badConnectionBox.getChildren().add(disconnectText);
            badConnectionBox.setStyle(badConnectionBox.getStyle()
                    + "	-fx-min-width: 250;"
                    + "    -fx-border-radius: 3;"
                    + "	-fx-background-radius: 3;");
            badConnectionBox.setPadding(new Insets(8));
            disconnectText.setColorCode(MaterialColor.material.WHITE);
            disconnectText.setFontSize(16);
            disconnectText.setFontWeight(FontWeight.MEDIUM);
            final Popup pop = new Popup();
            pop.setHideOnEscape(false);
            pop.getContent().add(badConnectionBox);
            MaterialTooltip badTooltip = new MaterialTooltip(badConnectionBox);
            badTooltip.setText("No tienes conexión a internet. Podrás seguir consultando los datos, pero lo que agregues no se guardará. Revisa tu conexión para seguir trabajando.");
            final MaterialIconButton connectionButton = new MaterialIconButton("ic_disconnected");
            final MaterialTooltip connectionTooltip = new MaterialTooltip(connectionButton);
            connectionButton.setMini(true);
            if (R.firebase.getConnected()) {
                connectionButton.setMaterialIcon("ic_connected");
                connectionTooltip.setText("Conectado");
            } else {
                connectionButton.setMaterialIcon("ic_disconnected");
                connectionTooltip.setText("Sin conexión");
            }
            R.firebase.connectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, final Boolean newValue) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            if (newValue) {
                                connectionButton.setMaterialIcon("ic_connected");
                                connectionTooltip.setText("Conectado");
                                pop.hide();
                            } else {
                                connectionButton.setMaterialIcon("ic_disconnected");
                                connectionTooltip.setText("Sin conexión");
                                if (MaterialDesign.primary != null) {
                                    pop.setX(MaterialDesign.primary.getWidth() - 290);
                                    pop.setY(110);
                                    pop.show(MaterialDesign.primary);
                                }
                            }
                        }
                    });
                }
            });
            try {
                FieldsFile fe = new FieldsFile("testing");
                if (fe.getValue("on").equals("true")) {
                    MaterialDisplayText t = new MaterialDisplayText("MODO DE PRUEBAS ACTIVADO");
                    t.setFontWeight(FontWeight.BOLD);
                    t.setColorCode(MaterialColor.material.AMBER);
                    t.setFontSize(15);
                    layout.getToolbar().getStatusBar().addElementToRight(t);
                }
            } catch (FileNotFoundException ex) {
                Logger.getLogger(Start.class.getName()).log(Level.SEVERE, null, ex);
            }
            layout.getToolbar().getStatusBar().addElementToRight(connectionButton);
            layout.getToolbar().getStatusBar().hideMinimizeButtons();
            layout.getToolbar().getStatusBar().hideHour();
            layout.getToolbar().activateShadow(2);
            // The window title carries the current version from Updater, and the toolbar title is
            // just the name.
            layout.setWindowTitle("Tienda Modelo " + Updater.versionActual);
            layout.setTitle("Tienda Modelo");
            layout.setBigToolbar(true);
            layout.addDrawerPane(new ArticleTabPane(simpleLayout));
            new AppFunction("article/access").setNode(layout.getDrawerItemNode("Artículos"));
            final MaterialIconButton notifsButton = new MaterialIconButton();
            notifsButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    new NotificationsDropdown(notifsButton).unhide();
                }
            });
            notifsButton.setIcon("/ic_notifications.png");
            // Tooltip toggle. MaterialDesign.tooltipsOnProperty is bound to the button's on
            // property, so toggling turns tooltips on or off across the app. While the binding
            // holds, JavaFX rejects any direct set on that property. The listener shows a toast
            // and updates this button's own tooltip text.
            MaterialToggleIconButton iconButton = new MaterialToggleIconButton(true);
            MaterialDesign.tooltipsOnProperty().bind(iconButton.onProperty());
            iconButton.setIcon("/info.png");
            final MaterialTooltip tooltip = new MaterialTooltip(iconButton);
            tooltip.setText("Tooltips apagados");
            iconButton.onProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (newValue) {
                        new MaterialToast("Tooltips activados").unhide();
                        tooltip.setText("Tooltips activados");
                    } else {
                        new MaterialToast("Tooltips desactivados").unhide();
                        tooltip.setText("Tooltips apagados");
                    }
                }
            });
            iconButton.setColorCode(MaterialColor.material.WHITE);
            layout.addToolbarActionButton(iconButton);
            // The remaining panes are created here at once, in drawer order; each function lookup
            // follows the addDrawerPane call it depends on.
            layout.addDrawerPane(new SaleTabPane());
            layout.addDrawerPane(new PurchaseTabPane());
            UserAccess.Functions.getVentasFunction().setNode(layout.getDrawerItemNode("Ventas"));
            UserAccess.Functions.getComprasFunction().setNode(layout.getDrawerItemNode("Compras"));
            layout.addDrawerPane(new ClienteTabPane());
            UserAccess.Functions.getClientesFunction().setNode(layout.getDrawerItemNode("Clientes"));

            layout.addDrawerPane(new ProviderTabPane());
            UserAccess.Functions.getProveedoresFunction().setNode(layout.getDrawerItemNode("Proveedores"));
            FacturaTabPane facturaPane = new FacturaTabPane();
            layout.addDrawerPane(facturaPane);
            new AppFunction("facturas/access").setNode(layout.getDrawerItemNode("Gastos facturados"));
            CajaTabPane cajaPane = new CajaTabPane();
            layout.addDrawerPane(cajaPane);
            new AppFunction("caja-chica").setNode(layout.getDrawerItemNode("Caja chica"));
            BancoTabPane bancoPane = new BancoTabPane();
            layout.addDrawerPane(bancoPane);
            new AppFunction("bancos/access").setNode(layout.getDrawerItemNode("Cuentas de capital"));
            MetasTabPane metasPane = new MetasTabPane();
            layout.addDrawerPane(metasPane);
            new AppFunction("metas").setNode(layout.getDrawerItemNode("Metas semanales"));
            layout.addDrawerPane(new UserTabPane());
            AppFunction usuariosFunction = new AppFunction();
            usuariosFunction.setPath(UserAccess.USER.getPath());
            usuariosFunction.setNode(layout.getDrawerItemNode("Usuarios"));
            layout.addDrawerPane(new SettingsTabPane());
            UserAccess.Functions.getSettingsFunction().setNode(layout.getDrawerItemNode("Configuración"));
        }
        return layout;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // launch creates the Start instance and calls start on the JavaFX application thread. It
        // returns only when the application exits.
        launch(args);
    }
}
