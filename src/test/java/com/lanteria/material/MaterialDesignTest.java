/*
 * Exercises two static parts of MaterialDesign. One is image lookup by name, against a custom path
 * or the library's icons. The other is the idle counter that setUpAutoExit ties to a scene. The
 * custom path, idleSeconds, idleTimeline and the exit counter are static and shared across tests,
 * so each test puts them back in a finally block.
 */
package com.lanteria.material;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanteria.Fx;

import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;

class MaterialDesignTest {

    @Test
    void imageNamesResolveAgainstTheCustomPathOrTheLibraryIcons() {
        Fx.run(() -> {
            MaterialDesign.setCustomPath("/com/lanteria/material/resources/images");
            try {
                // A name that starts with a slash is resolved under the custom path; isError being
                // false means the image loaded.
                assertFalse(MaterialDesign.getImage("/avatar.png").isError());
                // A bare icon name is taken from the library's icons, which are 24 pixels wide.
                assertEquals(24, MaterialDesign.getImage("ic_close").getWidth());
                // A bare name is never looked up in the custom path.
                assertThrows(IllegalArgumentException.class, () -> MaterialDesign.getImage("avatar"));
            } finally {
                // An empty custom path puts image lookup back the way other tests expect it.
                MaterialDesign.setCustomPath("");
            }
        });
    }

    @Test
    void inputInTheSceneRestartsTheIdleCount() {
        Fx.run(() -> {
            // The limit is kept far above the two seconds counted by hand below.
            MaterialDesign.setExitCounter(1000);
            StackPane root = new StackPane();
            Scene scene = new Scene(root);
            MaterialDesign.setUpAutoExit(scene);
            try {
                // Starts from zero because the static count may still hold seconds from earlier
                // code.
                MaterialDesign.idleSeconds = 0;
                MaterialDesign.countIdleSecond();
                MaterialDesign.countIdleSecond();
                assertEquals(2, MaterialDesign.idleSeconds);

                // A key press fired at the root travels through the scene that setUpAutoExit was
                // given, and that resets the count to 0.
                Event.fireEvent(root, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.A, false, false, false, false));
                assertEquals(0, MaterialDesign.idleSeconds);
            } finally {
                // The test JVM must not be ended by the idle count.
                MaterialDesign.idleTimeline.stop();
                MaterialDesign.idleTimeline = null;
                // Integer.MAX_VALUE keeps later idle counting from ever reaching the limit.
                MaterialDesign.setExitCounter(Integer.MAX_VALUE);
            }
        });
    }
}
