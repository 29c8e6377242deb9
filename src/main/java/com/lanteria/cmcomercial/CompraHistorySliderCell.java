/*
 * Table cell that draws one purchase order as its provider name, a due-date line and a disabled
 * four-step slider positioned at the order's status. The slider is a CompraHistorySlider that
 * truncates to whole steps. Each order the cell shows gets the owning CompraHistoryList's change
 * listener on its status property, so status changes reach that list.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.compra.Compra;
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

class CompraHistorySliderCell extends TableCell<Compra, Compra> {

    private VBox graphic = new VBox( );
    private MaterialDisplayText nameLabel;
    private MaterialDisplayText parentLabel;
    SliderProgress slider;
    final CompraHistoryList owner;
    
    CompraHistorySliderCell( CompraHistoryList owner) {
        super( );
        this.owner = owner;
        
        // The four labels match slider positions 0 to 3, so a status of 2 puts the thumb on
        // "empaquetada".
        ArrayList arreglo = new ArrayList( );
        arreglo.add("levantada");
        arreglo.add("autorizada");
        arreglo.add("empaquetada");
        arreglo.add("enviada");

        slider = new CompraHistorySlider(this, 350, arreglo );
        slider.setMaxValue( 3 );
        slider.setBlockIncrement( 1 );
        slider.setMinValue( 0 );
        // Disabled so the user cannot drag it; it only displays the status.
        slider.get().setDisable( true );
        slider.get().setShowTickLabels( false );
        slider.get().setShowTickMarks( false );
        slider.get().setMajorTickUnit( 1 );
        slider.get().setMinorTickCount( 1 );
        slider.setPrefWidth( 300 );
        slider.get().setSnapToTicks( true );

        nameLabel = new MaterialDisplayText("");
        nameLabel.setFontSize( 19 );
        nameLabel.setColorCode(MaterialColor.material.BLACK_87);
        parentLabel = new MaterialDisplayText("");
        parentLabel.setFontSize( 16 );
        parentLabel.setColorCode(MaterialColor.material.BLACK_54);
        VBox c1 = new VBox(nameLabel, parentLabel);
        VBox c2 = new VBox(c1);
        c2.setPrefWidth(300);
        graphic.getChildren().addAll( new HBox(c2, slider) );
        // Only the graphic is drawn; the cell's own text is not shown.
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
    public void updateItem(Compra compra, boolean empty) {
        super.updateItem( compra, empty );
        // A null order clears the graphic so a reused cell shows nothing stale.
        if( compra == null ) {
            setGraphic( null );
        } else {
            nameLabel.setText( compra.getProveedor().getName() );
            slider.setValue( compra.getStatus() );
                        
            // Removing before adding keeps the listener from being registered twice when the same
            // order is bound to a cell again, as long as changeListener() returns the same
            // instance each time.
            compra.statusProperty().removeListener( owner.changeListener() );
            compra.statusProperty().addListener( owner.changeListener() );
            
            // The day difference picks the text: 5 gives "Vence en 5 días", -3 gives "Venció hace
            // 3 días" with the sign dropped by Math.abs, and 0 gives "Vence hoy".
            int difference = compra.getDifference();
            if( difference > 0 ) {
                parentLabel.setText("Vence en " + difference +" días");
            } else if( difference < 0 ) {
                parentLabel.setText("Venció hace " + Focus.entero.format(Math.abs(difference)) +" días");
            } else {
                parentLabel.setText("Vence hoy");
            }
            parentLabel.setColorCode(MaterialColor.material.GREEN);
            setGraphic( graphic );
        }
    }
    
}
