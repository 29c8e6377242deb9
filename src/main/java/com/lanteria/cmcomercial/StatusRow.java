/*
 * Lays out one status line: an icon button followed by a label, each with its own tooltip. init,
 * which the constructor calls, creates every part. The setters then only change the icon, colour
 * and texts of those parts, so they rely on init having run.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.constants.MaterialColor;

import javafx.geometry.Pos;
import javafx.scene.layout.HBox;

public class StatusRow extends HBox {

    private MaterialDisplayText labelText;
    private MaterialTooltip tooltip, iconTooltip;
    private MaterialIconButton iconButton;

    public StatusRow() {
        init();
    }

    public void setIcon(String icon, MaterialColor color) {
        iconButton.setIcon(icon);
        iconButton.setColorCode(color);

    }

    public void setLabel(String label) {
        labelText.setText(label);
    }

    public void setLabelTooltip(String tool) {
        tooltip.setText(tool);
    }

    public void setIconTooltip(String ttt) {
        iconTooltip.setText(ttt);
    }

    public MaterialIconButton getIconButton() {
        return (iconButton);
    }

    public void init() {
        labelText = new MaterialDisplayText("");
        labelText.setFontSize(18);
        labelText.setColorCode(MaterialColor.material.BLACK_54);

        // Binds the tooltip to the label, so setLabelTooltip changes what hovering the text shows.
        tooltip = new MaterialTooltip(labelText);

        iconButton = new MaterialIconButton();
        iconTooltip = new MaterialTooltip(iconButton);
        // The icon comes before the label, and the row centres both vertically at the left.
        getChildren().addAll(iconButton, labelText);
        setAlignment(Pos.CENTER_LEFT);
    }
}
