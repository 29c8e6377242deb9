/*
 * Shows one purchase in the history table as a graphic: its provider's name, a disabled four-step
 * slider for the purchase's status, and a coloured line with the days left until or past the due
 * date. The layout is built once per cell in the constructor and refilled in updateItem each time
 * the table reuses the cell for another purchase. Each purchase shown gets the history's change
 * listener on its status property, so the history list hears about status edits.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.constants.MaterialColor;

import java.util.ArrayList;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;

/**
 * History table cell: provider name, a read-only status slider and the due-date text for one
 * purchase.
 */
class CompraHistoryCell extends TableCell<Compra, Compra> {

    /**
     * Owning list; it supplies the listener attached to each purchase shown.
     */
    final CompraHistoryList history;

    private VBox graphic = new VBox();
    private MaterialDisplayText nameLabel;
    private MaterialDisplayText parentLabel;

    SliderProgress slider;

    CompraHistoryCell(CompraHistoryList history) {
        this.history = history;

        // Four step names, matching the four whole positions 0 to 3 set on the slider below.
        ArrayList<String> arreglo = new ArrayList<>();
        arreglo.add("levantada");
        arreglo.add("autorizada");
        arreglo.add("procesada");
        arreglo.add("recibida");

        slider = new SliderProgress(350, arreglo) {
            @Override
            public void onValueChanged(Number oldValue, Number newValue) {
                // Snap to whole steps once the user stops dragging.
                if (CompraHistoryCell.this.slider.isValueChanging() == false) {
                    CompraHistoryCell.this.slider.setValue((int) newValue.doubleValue());
                }
            }
        };
        slider.setMaxValue(3);
        slider.setBlockIncrement(1);
        slider.setMinValue(0);

        // Disabled, so the slider only shows the status and the user cannot drag it here.
        slider.get().setDisable(true);
        slider.get().setShowTickLabels(false);
        slider.get().setShowTickMarks(false);
        slider.get().setMajorTickUnit(1);
        slider.get().setMinorTickCount(1);
        slider.setPrefWidth(300);
        slider.get().setSnapToTicks(true);

        nameLabel = new MaterialDisplayText("");
        nameLabel.setFontSize(19);
        nameLabel.setColorCode(MaterialColor.material.BLACK_87);

        parentLabel = new MaterialDisplayText("");
        parentLabel.setFontSize(16);
        parentLabel.setColorCode(MaterialColor.material.BLACK_54);

        VBox b = new VBox(nameLabel, parentLabel);
        VBox c = new VBox(b);
        c.setPrefWidth(300);

        graphic.getChildren().add(new HBox(c, slider));

        // Only the graphic is shown, never the cell's text.
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    @Override
    public void updateItem(Compra compra, boolean empty) {
        super.updateItem(compra, empty);
        // Only a null purchase clears the graphic, so a reused cell left without an item shows
        // nothing stale.
        if (compra == null) {
            setGraphic(null);
        } else {
            nameLabel.setText(compra.getProveedor().getName());

            slider.setValue(compra.getStatus());

            // Remove-then-add keeps one registration per purchase as cells are reused.
            compra.statusProperty().removeListener(history.changeListener());
            compra.statusProperty().addListener(history.changeListener());

            // Days until the due date: positive before it, negative once it has passed, zero on
            // the day; for example -3 gives "Venció hace 3 días".
            int difference = compra.getDifference();
            if (difference > 0) {
                parentLabel.setText("Vence en " + difference + " días");
            } else if (difference < 0) {
                parentLabel.setText("Venció hace " + Focus.entero.format(Math.abs(difference)) + " días");
            } else {
                parentLabel.setText("Vence hoy");
            }
            // The colour is reset on every refill because the cell may still carry the previous
            // purchase's colour.
            parentLabel.setColorCode(compra.getColorCode());

            setGraphic(graphic);
        }
    }
}
