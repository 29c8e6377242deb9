/*
 * Renders one sale order as a table cell: the client name, a line saying when the sale falls due,
 * and a read-only four-step slider showing its status. The owning VentaOrdenList supplies one
 * change listener, which each cell attaches to the status property of the sale it shows. A status
 * change then refreshes the table. When the cell has no sale, its graphic is cleared.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.constants.MaterialColor;

import java.util.ArrayList;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;

/**
 * The row type and the cell value type are both Venta, because the column passes the whole row
 * object in as the cell value.
 */
class VentaOrdenCell extends TableCell <Venta,Venta> {
    private VBox graphic = new VBox();
    private MaterialDisplayText nameLabel,parentLabel;

    /**
     * Display-only progress bar whose step labels are the four status names built in the
     * constructor.
     */
    SliderProgress slider;

    /**
     * Kept so that every cell attaches the same listener instance returned by changeListener().
     */
    final VentaOrdenList ordenList;

    VentaOrdenCell(VentaOrdenList ordenList) {
        super();

        this.ordenList = ordenList;

        ArrayList<String> arreglo = new ArrayList<>();
        arreglo.add("levantada");
        arreglo.add("autorizada");
        arreglo.add("empaquetada");
        arreglo.add("enviada");

        // When the value changes and the user is not dragging, it is cut down to a whole step, for
        // example 2.6 becomes 2. A disabled slider can still change this way, through setValue.
        slider = new SliderProgress(350, arreglo) {
            @Override
            public void onValueChanged(Number oldValue, Number newValue) {
                if (!VentaOrdenCell.this.slider.isValueChanging()) {
                    VentaOrdenCell.this.slider.setValue((int) newValue.doubleValue());
                }
            }
        };
        // The range 0 to 3 matches the four labels, from 0 = "levantada" to 3 = "enviada".
        slider.setMaxValue(3);
        slider.setBlockIncrement(1);
        slider.setMinValue(0);
        // Disabled so the status can only be shown here, never edited from the table.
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


        VBox c = new VBox(new VBox(nameLabel, parentLabel));
        c.setPrefWidth(300);

        graphic.getChildren().addAll(new HBox(c, slider));


        // GRAPHIC_ONLY hides the cell's text, so only the built layout is drawn.
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    private final Label createLabel(String color) {
        final Label label = new Label();
        VBox.setVgrow(label, Priority.ALWAYS);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setAlignment(Pos.CENTER);
        return label;
    }

    @Override
    public void updateItem(Venta venta, boolean empty) {
        super.updateItem(venta, empty);
        // Tests the item for null rather than the empty flag, so a null sale in a non-empty row
        // also clears the graphic.
        if (venta == null) {
            setGraphic(null);
        } else {

            nameLabel.setText(venta.getCliente().getName());
            slider.setValue(venta.getStatus());

            // Removing before adding keeps a reused cell from registering the same listener twice
            // on one sale. This depends on changeListener() always returning the same object.
            venta.statusProperty().removeListener(ordenList.changeListener());
            venta.statusProperty().addListener(ordenList.changeListener());

            int difference = venta.getDifference();
            // Worked example: 5 gives "Vence en 5 días", -3 is formatted as its absolute value and
            // gives "Venció hace 3 días", and 0 gives "Vence hoy".
            if (difference > 0) {
                parentLabel.setText("Vence en " + difference + " días");
            } else if (difference < 0) {
                parentLabel.setText("Venció hace " + Focus.entero.format(Math.abs(difference)) + " días");
            } else {
                parentLabel.setText("Vence hoy");
            }

            // The due line takes its colour from the sale itself.
            parentLabel.setColorCode(venta.getColorCode());

            setGraphic(graphic);
        }
    }
}
