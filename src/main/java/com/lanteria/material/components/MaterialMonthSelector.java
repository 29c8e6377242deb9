package com.lanteria.material.components;

import javafx.geometry.Pos;
import javafx.scene.layout.HBox;

import org.velvezo.Dates;
import org.velvezo.Fecha;

/**
 * Shows a month and year with buttons to step to the previous and next month. Starts on the
 * current month; each step calls onDateChanged with the first day of the new month.
 */
public abstract class MaterialMonthSelector extends HBox {

    private final MaterialDisplayText monthText;
    private Fecha actual;

    public MaterialMonthSelector() {
        Fecha today = Dates.getToday();
        MaterialButton beforeButton = new MaterialButton("<");
        MaterialButton nextButton = new MaterialButton(">");
        monthText = new MaterialDisplayText("");
        monthText.setFontSize(16);
        monthText.setMinWidth(160);
        monthText.setAlignment(Pos.CENTER);
        getChildren().addAll(beforeButton, monthText, nextButton);
        setAlignment(Pos.CENTER);
        // The first month is shown without calling onDateChanged; the handlers below only ever see
        // a set actual.
        show(today);
        // getBeforeMonth gives the last day of the previous month and getNextMonth the first day
        // of the next one; show keeps only their month and year.
        beforeButton.setOnAction(event -> {
            show(actual.getBeforeMonth());
            onDateChanged(actual);
        });
        nextButton.setOnAction(event -> {
            show(actual.getNextMonth());
            onDateChanged(actual);
        });
    }

    private void show(Fecha fecha) {
        // The day is always set to 1, so onDateChanged gets the first day whichever way the month
        // was stepped.
        actual = new Fecha(1, fecha.getMonth(), fecha.getYear());
        String name = actual.getMonthSpanishName();
        // Only the first letter is upper case, whatever case the name comes in, followed by the
        // year.
        monthText.setText(name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase() + " " + actual.getYear());
    }

    public abstract void onDateChanged(Fecha fecha);
}
