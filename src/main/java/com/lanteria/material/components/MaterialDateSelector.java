/*
 * An HBox that shows a label above a calendar icon button and the selected date as lower-case
 * Spanish text, backed by the actual property. The first button press builds a floating calendar
 * and listens to its picker. Each pick updates actual, rewrites the text and calls onDateChanged.
 * Later presses reuse the same calendar.
 */
package com.lanteria.material.components;

import com.lanteria.material.constants.MaterialColor;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;
import org.velvezo.Fecha;

public abstract class MaterialDateSelector extends HBox {


    private MaterialIconButton iconButton;
    private MaterialDisplayText dateText;

    private MaterialLabel label;

    private ObjectProperty<Fecha> actual;

    public MaterialDateSelector getThis() {
        return this;
    }

    public MaterialDisplayText getDisplayText() {
        return dateText;
    }


    public void setLabel(String l) {
        label.setText(l);
    }

    /**
     * setActual runs before dateText exists, so its text update is skipped here and done a few
     * lines later; date must be non-null because its date text is read.
     */
    public MaterialDateSelector(Fecha date) {
        setActual(date);
        dateText = new MaterialDisplayText("");
        dateText.setColorCode(MaterialColor.material.BLACK_87);
        iconButton = new MaterialIconButton("ic_calendar");
        iconButton.setColorCode(MaterialColor.material.INDIGO);
        HBox innerBox = new HBox();
        innerBox.getChildren().addAll(iconButton, dateText);
        innerBox.setAlignment(Pos.CENTER);
        label = new MaterialLabel("");
        label.setColor(MaterialColor.material.INDIGO);
        this.getChildren().add(new VBox(label, innerBox));
        dateText.setText(date.getFullSpanishDate().toLowerCase());
        dateText.setFontSize(15);
        this.setPadding(new Insets(0, 16, 0, 0));
        iconButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                if (calendar == null) {
                    calendar  = MaterialDatePicker.getFloatingCalendarInstance(getThis(), getActual(), new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {

                        }
                    });


                    // actual is set before onDateChanged, so the hook and getActual both see the
                    // new date.
                    calendar.getPicker().selectedFechaProperty().addListener(new ChangeListener<Fecha>() {
                        @Override
                        public void changed(ObservableValue<? extends Fecha> observable, Fecha oldValue, Fecha newValue) {
                            setActual(newValue);
                            dateText.setText(getActual().getFullSpanishDate());
                            onDateChanged(getActual());
                        }
                    });
                }
                calendar.unhide();
            }
        });
    }

    /**
     * Created lazily with today's date as the default, so reading before any set gives today.
     */
    public ObjectProperty<Fecha> actualProperty() {
        if (actual == null) {
            actual = new SimpleObjectProperty<>(this,"actual");
            actual.set(Dates.getToday());
        }
        return actual;
    }

    public void setActual(Fecha val) {
        actualProperty().set(val);
        if (dateText != null) {
            // The text is set only when it differs from the lower-case date text of val.
            if (!dateText.getText().equals(val.getFullSpanishDate().toLowerCase())) {
                dateText.setText(val.getFullSpanishDate().toLowerCase());
            }
        }
    }

    public Fecha getActual() {
        return actualProperty().get();
    }

    private MaterialDropdownMenu calendar;

    /**
     * Starts on today's date.
     */
    public MaterialDateSelector() {
        this(Dates.getToday());
    }

    public abstract void onDateChanged(Fecha selected);

}
