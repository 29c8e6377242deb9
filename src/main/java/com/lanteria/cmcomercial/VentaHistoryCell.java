/*
 * Renders one sale as a history row: the client's name, a due-date line and a disabled four-step
 * slider that shows the sale's status. The owning VentaHistoryList supplies the listener attached
 * to each shown sale's status property. The cell builds its controls once in the constructor, and
 * updateItem only changes the texts, the slider value and the listener registration.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.constants.MaterialColor;

import java.util.ArrayList;

import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;

class VentaHistoryCell extends TableCell<Venta, Venta> {
    
    /**
     * Owner list whose changeListener is attached to the status of each sale this cell renders.
     */
    final VentaHistoryList history;

    VentaHistoryCell(VentaHistoryList history) {
        this.history = history;
        
        // Step labels for the slider, indexes 0 to 3, matching the minimum of 0 and maximum of 3
        // set below.
        ArrayList arreglo = new ArrayList();        
        arreglo.add("levantada");
        arreglo.add("autorizada");
        arreglo.add("empaquetada");
        arreglo.add("enviada");
        
        slider = new SliderProgress(350, arreglo) {

            @Override
            public void onValueChanged(Number oldValue, Number newValue) {

                // Snap to whole steps once the user stops dragging.
                if(VentaHistoryCell.this.slider.isValueChanging() == false){        
                    // The cast truncates, so 2.7 becomes step 2.
                    VentaHistoryCell.this.slider.setValue((int) newValue.doubleValue());
                }
            }
        };
        slider.setMaxValue(3);
        slider.setBlockIncrement(1);
        slider.setMinValue(0);
        
        // Disabled so the slider only displays progress and cannot be moved from the row.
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

        HBox lastBox = new HBox(c, slider);
        graphic.getChildren().addAll(lastBox);
        
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);                    
    }

    private VBox graphic = new VBox();
    private MaterialDisplayText nameLabel;
    private MaterialDisplayText parentLabel;
    
    SliderProgress slider;

    private final Label createLabel(String color) {
        Label label = new Label();
        VBox.setVgrow(label, Priority.ALWAYS);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setAlignment(Pos.CENTER);
        return label;
    }

    @Override
    public void updateItem(Venta venta, boolean empty) {
        super.updateItem(venta, empty);
        // Empty cells receive a null item and lose the graphic.
        if (venta == null) {
            setGraphic(null);
        } else {

            nameLabel.setText(venta.getCliente().getName());
            
            slider.setValue(venta.getStatus());
            
            // Removing then adding keeps a single registration per sale across re-renders;
            // removeListener matches by equality, so this relies on changeListener returning the
            // same instance each time.
            venta.statusProperty().removeListener(history.changeListener());

            venta.statusProperty().addListener(history.changeListener());

            // For example, 4 reads "Vence en 4 días", -2 reads "Venció hace 2 días" and 0 reads
            // "Vence hoy".
            int difference = venta.getDifference();
            
            if(difference > 0){
                parentLabel.setText("Vence en " + difference + " días");
            }
            else if(difference < 0){
                parentLabel.setText("Venció hace " + Focus.entero.format(Math.abs(difference)) + " días");
            }
            else{
                parentLabel.setText("Vence hoy");
            }

            parentLabel.setColorCode(MaterialColor.material.GREEN);
            
            setGraphic(graphic);
        }
    }  
}
