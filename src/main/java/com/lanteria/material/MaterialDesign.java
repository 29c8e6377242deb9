package com.lanteria.material;

import com.lanteria.material.constants.MaterialColor;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.media.AudioClip;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * The library's global state: the main window, the scenes it builds, the idle exit and the
 * switches read by its components.
 */
public final class MaterialDesign {

    private static final String STYLE_SHEET = "/com/lanteria/material/resources/material.css";
    private static final String ICONS_PATH = "/com/lanteria/material/resources/icons/";

    /**
     * The stage of the last scene built by getMaterialScene or getMaterialSizableScene.
     */
    public static Stage primary;

    /**
     * Visual bounds of the primary screen, read by initSystemProperties.
     */
    public static Rectangle2D screen_bounds;

    /**
     * The library's images, loaded on first use.
     */
    public static final class images {

        public static final Image avatar = new Image("/com/lanteria/material/resources/images/avatar.png");

        private images() {
        }
    }

    /**
     * The library's sounds, loaded on first use.
     */
    public static final class audio {

        /**
         * getResource returns null when the file is missing, and the failure then surfaces on the
         * first use of audio.
         */
        public static final AudioClip power_up = new AudioClip(
                MaterialDesign.class.getResource("/com/lanteria/material/resources/sounds/power_up.wav").toExternalForm());

        private audio() {
        }
    }

    private static String customPath = "";
    private static boolean exitOnClose = false;
    private static boolean toggleFullScreen = false;
    private static boolean shadowsOn = true;
    private static int animationType = 0;
    private static MaterialColor primaryColorCode = MaterialColor.material.INDIGO;

    /**
     * Integer.MAX_VALUE seconds is about 68 years, so in practice there is no idle exit. The field
     * is volatile so that a value set from another thread is seen by the timeline.
     */
    private static volatile int exitCounter = Integer.MAX_VALUE;
    /**
     * This is reset by the input filters and raised by the timeline, both on the JavaFX thread.
     * All scenes share one count.
     */
    static int idleSeconds = 0;
    static Timeline idleTimeline;

    private MaterialDesign() {
    }

    public static void initSystemProperties() {
        screen_bounds = Screen.getPrimary().getVisualBounds();
    }

    /**
     * A scene of this size on an undecorated, transparent stage.
     */
    public static Scene getMaterialScene(Stage stage, Parent root, int width, int height) {
        // initStyle throws once the stage has been shown, so this must be called before showing
        // it.
        stage.initStyle(StageStyle.TRANSPARENT);
        return setUpScene(stage, new Scene(root, width, height));
    }

    /**
     * A scene of this size on a normal, resizable window.
     */
    public static Scene getMaterialSizableScene(Stage stage, Parent root, int width, int height) {
        stage.setResizable(true);
        return setUpScene(stage, new Scene(root, width, height));
    }

    /**
     * Puts the scene, with the library's style sheet, on the stage, which becomes the primary one.
     */
    private static Scene setUpScene(Stage stage, Scene scene) {
        scene.getStylesheets().add(STYLE_SHEET);
        // A filter sees F11 before a focused control can consume it.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (toggleFullScreen && event.getCode() == KeyCode.F11) {
                stage.setFullScreen(!stage.isFullScreen());
            }
        });
        // When exitOnClose is false, the window still closes but the process keeps running.
        stage.addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, event -> {
            if (exitOnClose) {
                exit();
            }
        });
        stage.setScene(scene);
        // Each new scene moves primary to its own stage, and the earlier stage is no longer
        // reachable through it.
        primary = stage;
        return scene;
    }

    /**
     * True to end the process when the user closes a window built by the library.
     */
    public static void setExitOnClose(boolean exit) {
        exitOnClose = exit;
    }

    /**
     * Closes the primary stage, ending the process when exit on close is set.
     */
    public static void requestClose() {
        // A scene must have been built first, or primary is still null.
        primary.close();
        if (exitOnClose) {
            exit();
        }
    }

    /**
     * Counts the seconds without input in the scene (keys, mouse, scroll, touch) and ends the
     * process when they reach the exit counter.
     */
    public static void setUpAutoExit(Scene scene) {
        // A filter rather than a handler, so input that controls consume still resets the count.
        scene.addEventFilter(InputEvent.ANY, event -> idleSeconds = 0);
        // Only one timeline is started for all scenes, so calling this for a second scene does not
        // count two seconds per second.
        if (idleTimeline == null) {
            idleTimeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> countIdleSecond()));
            idleTimeline.setCycleCount(Animation.INDEFINITE);
            idleTimeline.play();
        }
    }

    static void countIdleSecond() {
        idleSeconds++;
        // The check uses >=, so lowering the counter below the current idle count exits on the
        // next tick.
        if (idleSeconds >= exitCounter) {
            exit();
        }
    }

    /**
     * Seconds without input after which the process ends; there is no limit until it is set. It
     * may be called from any thread.
     */
    public static void setExitCounter(int seconds) {
        exitCounter = seconds;
    }

    private static void exit() {
        System.exit(0);
    }

    /**
     * Folder of the program's own images, which getImage uses for names starting with "/".
     */
    public static void setCustomPath(String path) {
        customPath = path;
    }

    /**
     * "/name.png" is read from the custom path; a bare name such as "ic_close" is one of the
     * library's icons.
     */
    public static Image getImage(String name) {
        if (name.startsWith("/")) {
            // The custom path is prepended as is: with "/img" and "/logo.png" the image is
            // "/img/logo.png". With no custom path the name is used unchanged.
            return new Image(customPath + name);
        }
        // "ic_close" becomes ".../resources/icons/ic_close.png".
        return new Image(ICONS_PATH + name + ".png");
    }

    /**
     * True lets F11 switch the windows built by the library in and out of full screen.
     */
    public static void setToggleFullScreen(boolean toggle) {
        toggleFullScreen = toggle;
    }

    public static void setShadowsOn(boolean on) {
        shadowsOn = on;
    }

    public static boolean isShadowsOn() {
        return shadowsOn;
    }

    /**
     * 0 shows panes opened in a layout at once; any other value fades them in over ten times that
     * many milliseconds.
     */
    public static void setAnimationType(int type) {
        // For example, 30 fades over 300 milliseconds.
        animationType = type;
    }

    public static int getAnimationType() {
        return animationType;
    }

    private static BooleanProperty tooltipsOn;

    public static BooleanProperty tooltipsOnProperty() {
        if (tooltipsOn == null) {
            // Tooltips are on until this is set otherwise.
            tooltipsOn = new SimpleBooleanProperty(MaterialDesign.class, "tooltipsOn", true);
        }
        return tooltipsOn;
    }

    public static void setTooltipsOn(boolean on) {
        tooltipsOnProperty().set(on);
    }

    /**
     * The color of the layouts' toolbars until one is given to them.
     */
    public static void setPrimaryColorCode(MaterialColor color) {
        primaryColorCode = color;
    }

    public static MaterialColor getPrimaryColorCode() {
        return primaryColorCode;
    }
}
