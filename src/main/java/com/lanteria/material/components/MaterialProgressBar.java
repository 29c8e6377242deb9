package com.lanteria.material.components;

import com.lanteria.material.constants.MaterialColor;

import javafx.scene.control.ProgressBar;

/**
 * A progress bar as wide as its container allows. It starts indeterminate (a running bar) unless a
 * progress is given.
 */
public class MaterialProgressBar extends ProgressBar {

    public MaterialProgressBar() {
        super();
        // Without this the bar stops at its preferred width and does not fill the container.
        setMaxWidth(Double.MAX_VALUE);
    }

    /**
     * @param progress from 0 to 1
     */
    public MaterialProgressBar(double progress) {
        // A negative progress makes the bar indeterminate.
        super(progress);
        setMaxWidth(Double.MAX_VALUE);
    }

    /**
     * Makes the bar determinate, starting empty.
     */
    public void setDeter() {
        setProgress(0);
    }

    public void setColor(MaterialColor color) {
        // Replaces any other inline style of the bar.
        setStyle("-fx-accent: " + color.getStandardWebCode() + ";");
    }
}
