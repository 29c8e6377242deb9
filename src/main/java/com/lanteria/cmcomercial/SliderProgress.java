/*
 * Provides an abstract labelled slider whose numeric value selects an entry of a list of state
 * names. Each value change updates a progress bar to value/max and sets the label to the selected
 * state with its first letter upper-cased. It then calls the subclass's onValueChanged. The
 * slider's range must stay within the list's indices, and every state must be a non-empty string.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.constants.MaterialColor;

import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.Slider;
import javafx.scene.layout.VBox;

public abstract class SliderProgress extends VBox {
    private Slider slider;
    private ArrayList<String> states;

    public Slider get() {
        return (slider);
    }

    public void setBlockIncrement(int val) {
        slider.setBlockIncrement(val);
    }

    public void setMinValue(int val) {
        slider.setMin(val);
    }

    public boolean isValueChanging(){
        return(slider.isValueChanging());
    }

    public void setMaxValue(int val) {
        slider.setMax(val);
    }

    public void setValue(String val) {
        // Moves the slider to the index of the given name; a name absent from the list gives
        // indexOf's -1.
        this.slider.setValue(states.indexOf(val));
    }

    public void setValue(int val) {
        this.slider.setValue(val);
    }

    public abstract void onValueChanged(Number oldValue, Number newValue);

    public SliderProgress(int width, ArrayList<String> states) {
        double sliderWidth = width;
        this.states = states;
        slider = new Slider();
        slider.setPrefWidth(sliderWidth);

        MaterialProgressBar pb = new MaterialProgressBar(0);
        pb.setMinWidth(sliderWidth);
        pb.setMaxWidth(sliderWidth);

        MaterialDisplayText field = new MaterialDisplayText("");
        field.setFontSize(15);
        field.setColorCode(MaterialColor.material.BLACK_54);

        this.slider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number old_val, Number new_val) {
                // Worked example: states bajo, medio, alto with max 2 and value 1 give progress
                // 0.5 and label "Medio". intValue truncates, so a value of 1.7 also selects medio.
                pb.setProgress(new_val.doubleValue() / slider.getMax());
                field.setText(states.get(new_val.intValue()).substring(0, 1).toUpperCase() + states.get(new_val.intValue()).substring(1));
                // Called after the label and progress update, so subclasses see the display
                // already matching the new value.
                onValueChanged(old_val, new_val);
            }
        });

        // Shows the first state before any change, so an empty list fails here with an index
        // error.
        field.setText(states.get(0).substring(0, 1).toUpperCase() + states.get(0).substring(1));
        field.setPadding(new Insets(0, 0, 6, 0));
        getChildren().addAll(field, slider);
    }
}
