/*
 * Checks that BackgroundTask debounces play. Three plays 20 ms apart with a 300 ms debounce should
 * run onAction once, after the last play, so it reads the last keyword. The result should then
 * reach onSucceed on the JavaFX thread.
 */
package com.lanteria.material.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Platform;
import org.junit.jupiter.api.Test;

class BackgroundTaskTest {

    @Test
    void burstRunsOnceWithLastStateAndDeliversOnFxThread() throws InterruptedException {
        Fx.start();
        AtomicInteger runs = new AtomicInteger();
        AtomicReference<String> keyword = new AtomicReference<>();
        AtomicReference<String> delivered = new AtomicReference<>();
        AtomicReference<Boolean> onFxThread = new AtomicReference<>();
        // keyword is read inside onAction, not captured at play, which is how the test sees which
        // state the single run used.
        BackgroundTask<String> task = new BackgroundTask<String>() {
            @Override
            public String onAction() {
                runs.incrementAndGet();
                return keyword.get();
            }

            @Override
            public void onSucceed(String result) {
                onFxThread.set(Platform.isFxApplicationThread());
                delivered.set(result);
            }
        };
        task.setDebounce(300);
        for (String word : new String[]{"a", "ac", "ace"}) {
            keyword.set(word);
            task.play();
            Thread.sleep(20);
        }
        Fx.waitFor("the search result", 5000, () -> delivered.get() != null);
        // Waiting past the 300 ms debounce once more lets any late second run show up in runs
        // before the count is checked.
        Thread.sleep(400);
        assertEquals("ace", delivered.get());
        assertEquals(1, runs.get());
        assertTrue(onFxThread.get());
    }
}
