/*
 * Shows the current time as HH:mm:ss text, refreshed by an endless JavaFX timeline that the
 * constructor starts.
 */
package com.lanteria.material;

import com.lanteria.material.components.MaterialDisplayText;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.util.Duration;

public class DigitalClock extends MaterialDisplayText {


    private static DateTimeFormatter SHORT_TIME_FORMATTER = DateTimeFormatter.ofPattern ( "HH:mm:ss" );

    public DigitalClock() {
        super("");
        bindToTime();
    }


    private void bindToTime() {
        // The zero-second frame sets the text at the start of each cycle and the empty one-second
        // frame sets the cycle length, so the text changes once per second on the FX thread.
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.seconds(0),
                             event -> {
                                 setText(LocalTime.now().format(SHORT_TIME_FORMATTER));
                             }),
                new KeyFrame(Duration.seconds(1))
        );
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
    }
}
