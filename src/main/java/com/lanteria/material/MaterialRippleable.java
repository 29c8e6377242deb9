/*
 * Contract for controls with a ripple effect: skin creation, a finish callback, activation and a
 * ripple color.
 */
package com.lanteria.material;

import javafx.scene.control.Skin;
import javafx.scene.paint.Color;

public interface MaterialRippleable {

    Skin<?> createDefaultSkin();

    public void onRippleEffectFinished();

    public void setRippleActive(boolean active);

    public Color getRippleColor();

    public void setRippleColor(Color color);

}
