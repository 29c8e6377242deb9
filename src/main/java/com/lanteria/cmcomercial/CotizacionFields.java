/*
 * Shows a highlight checkbox and two linked fields for one sale article: a percentage over cost
 * and a price. Editing either field recomputes the other from the article's cost, and separate
 * listeners write both values and the highlight flag back into the article. The two linking
 * listeners are kept as fields so that each can detach and reattach the other while it sets the
 * paired value.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.material.components.MaterialCheckBox;
import com.lanteria.material.components.MoneyTextField;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;

public class CotizacionFields extends HBox {

    // Each listener detaches the other while updating it, so the two fields don't update each other in a loop
    private ChangeListener<Number> precioListener = new ChangeListener<Number>() {
        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            descuentoField.valueProperty().removeListener(descuentoListener);
            // The percentage is the markup of the price over cost: cost 80 and price 100 gives
            // (100 / 80 - 1) * 100 = 25. A cost of zero makes this division give an infinite or
            // NaN percentage.
            double porcentaje = ((newValue.doubleValue() / item.getCosto()) - 1) * 100;
            descuentoField.setValue(porcentaje);
            descuentoField.setText(Focus.porcentaje.format(descuentoField.getValue()));
            descuentoField.valueProperty().addListener(descuentoListener);
        }
    };

    private ChangeListener<Number> descuentoListener = new ChangeListener<Number>() {
        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            precioField.valueProperty().removeListener(precioListener);
            // Inverse of the price listener: 25 percent over cost 80 gives (125 / 100) * 80 = 100.
            double precio = ((100.0 + newValue.doubleValue()) / 100.0) * item.getCosto();
            precioField.setValue(precio);
            precioField.setText(Focus.moneda.format(precioField.getValue()));
            precioField.valueProperty().addListener(precioListener);
        }
    };
    private MoneyTextField precioField;
    private MoneyTextField descuentoField;
    private ArticleSale item;
    private MaterialCheckBox checked;

    public CotizacionFields(ArticleSale item) {
        this.item = item;

        precioField = new MoneyTextField("Precio");
        precioField.setFocusFormat(Focus.moneda);
        // Both fields start from the article's stored price and percentage, not from values
        // recomputed from cost.
        precioField.setText(Focus.moneda.format(item.getPrecio()));

        descuentoField = new MoneyTextField("Porcentaje");
        descuentoField.setFocusFormat(Focus.porcentaje);
        descuentoField.setText(Focus.porcentaje.format(item.getPorcentaje()));


        precioField.setPadding(new Insets(8));
        descuentoField.setPadding(new Insets(8));
        descuentoField.setAlignment(Pos.CENTER_LEFT);
        precioField.setAlignment(Pos.CENTER_LEFT);
        // The linking listeners detach only each other, so the write-back listeners below stay
        // attached and one edit to either field stores both the price and the percentage in the
        // article.
        precioField.valueProperty().addListener(precioListener);
        descuentoField.valueProperty().addListener(descuentoListener);

        precioField.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                item.setPrecio(newValue.doubleValue());
            }
        });

        descuentoField.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                item.setPorcentaje(newValue.doubleValue());
            }
        });


        // The checkbox writes its state straight into the article's highlight flag.
        checked = new MaterialCheckBox("Remarcar");
        checked.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                item.setHighlight(newValue);
            }
        });
        checked.setPadding(new Insets(8));
        // The checkbox sits above a row with the percentage on the left and the price on the
        // right.
        getChildren().addAll(new VBox(checked, new HBox(descuentoField, precioField)));
    }

    /**
     * Returns the field's current value, which the linking listeners keep in step with the other
     * field.
     */
    public double getPrecio() {
        return precioField.getValue();
    }


    public double getPorcentaje() {
        return descuentoField.getValue();
    }

    /**
     * Cost is read from the article on each call, since these fields never edit it.
     */
    public double getCosto() {
        return item.getCosto();
    }

}
