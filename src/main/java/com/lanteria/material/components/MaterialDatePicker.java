/*
 * Draws one month at a time into a grid that showMonth clears and rebuilds completely. The
 * selected date lives in a lazily created property. Its listener redraws the month that holds each
 * new selection, so the day buttons and the constructor both select through that property. The
 * shownMonth field records the month on screen, and the arrow handlers step from it.
 * getFloatingCalendarInstance places a picker in a dropdown menu and forwards every selection
 * change to a handler.
 */
package com.lanteria.material.components;

import java.time.LocalDate;
import java.time.YearMonth;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.velvezo.Fecha;

/**
 * Month calendar, weeks starting on Monday. Clicking a day makes it the selected date; the
 * arrows only change the month shown.
 */
public class MaterialDatePicker extends VBox {

    /**
     * Weekday initials, Monday first, so index i is the column of weekday value i + 1.
     */
    private static final String[] DAY_NAMES = {"L", "M", "M", "J", "V", "S", "D"};
    private static final String DAY_STYLE = "-fx-background-color: transparent; -fx-background-radius: 50%; -fx-cursor: hand;";
    private static final String SELECTED_DAY_STYLE = "-fx-background-color: #3F51B5; -fx-text-fill: white; -fx-background-radius: 50%; -fx-cursor: hand;";

    /**
     * Left null until selectedFechaProperty first creates it.
     */
    private ObjectProperty<Fecha> selectedFecha;
    private final MaterialDisplayText monthText;
    private final GridPane daysGrid;
    /**
     * The month currently drawn, kept so that the arrows can step from it.
     */
    private YearMonth shownMonth;

    public MaterialDatePicker(Fecha selected) {
        MaterialButton beforeButton = new MaterialButton("<");
        MaterialButton nextButton = new MaterialButton(">");
        monthText = new MaterialDisplayText("");
        monthText.setFontSize(15);
        monthText.setFontWeight(FontWeight.MEDIUM);
        monthText.setMaxWidth(Double.MAX_VALUE);
        monthText.setAlignment(Pos.CENTER);
        HBox.setHgrow(monthText, Priority.ALWAYS);
        HBox header = new HBox(beforeButton, monthText, nextButton);
        header.setAlignment(Pos.CENTER);
        daysGrid = new GridPane();
        daysGrid.setHgap(2);
        daysGrid.setVgap(2);
        getChildren().addAll(header, daysGrid);
        setPadding(new Insets(8));

        // Moving the month leaves the selection alone, and YearMonth carries the year over, so one
        // step forward from December gives January of the next year.
        beforeButton.setOnAction(event -> showMonth(shownMonth.minusMonths(1)));
        nextButton.setOnAction(event -> showMonth(shownMonth.plusMonths(1)));
        // Moving the selection into another month also moves the view to that month.
        selectedFechaProperty().addListener((observable, oldValue, newValue) -> showMonth(YearMonth.of(newValue.getYear(), newValue.getMonth())));
        setSelectedFecha(selected);
        showMonth(YearMonth.of(selected.getYear(), selected.getMonth()));
    }

    /**
     * A calendar in a dropdown under owner, starting on date. onDatePicked is called each time a
     * date is picked; the menu's getPicker gives the calendar.
     */
    public static MaterialDropdownMenu getFloatingCalendarInstance(Region owner, Fecha date, EventHandler<ActionEvent> onDatePicked) {
        MaterialDatePicker picker = new MaterialDatePicker(date);
        // Fires on selection changes, with the picker as both the event's source and its target.
        picker.selectedFechaProperty().addListener((observable, oldValue, newValue) -> onDatePicked.handle(new ActionEvent(picker, picker)));
        MaterialDropdownMenu menu = new MaterialDropdownMenu(owner);
        menu.setPicker(picker);
        menu.addNodeAsItem(picker);
        return menu;
    }

    /**
     * The property is created on first use, so every accessor goes through here.
     */
    public ObjectProperty<Fecha> selectedFechaProperty() {
        if (selectedFecha == null) {
            selectedFecha = new SimpleObjectProperty<>(this, "selectedFecha");
        }
        return selectedFecha;
    }

    public void setSelectedFecha(Fecha val) {
        selectedFechaProperty().set(val);
    }

    public Fecha getSelectedFecha() {
        return selectedFechaProperty().get();
    }

    private void showMonth(YearMonth month) {
        shownMonth = month;
        Fecha first = new Fecha(1, month.getMonthValue(), month.getYear());
        String name = first.getMonthSpanishName();
        // The month name is changed to a capital first letter and lowercase after it, then the
        // year is appended.
        monthText.setText(name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase() + " " + month.getYear());

        // A redraw adds the header row again, so the grid must be emptied first.
        daysGrid.getChildren().clear();
        for (int i = 0; i < DAY_NAMES.length; i++) {
            Label dayName = new Label(DAY_NAMES[i]);
            dayName.setMinWidth(36);
            dayName.setAlignment(Pos.CENTER);
            dayName.setStyle("-fx-text-fill: rgba(0,0,0,0.54);");
            daysGrid.add(dayName, i, 0);
        }
        // Monday is column 0, so the first day goes in the column of its weekday.
        int column = LocalDate.of(month.getYear(), month.getMonthValue(), 1).getDayOfWeek().getValue() - 1;
        // Row 0 holds the weekday initials, so days start in row 1.
        int row = 1;
        Fecha selected = getSelectedFecha();
        // lengthOfMonth gives 29 for February in a leap year.
        for (int day = 1; day <= month.lengthOfMonth(); day++) {
            Fecha fecha = new Fecha(day, month.getMonthValue(), month.getYear());
            Button dayButton = new Button(String.valueOf(day));
            dayButton.setMinSize(36, 36);
            dayButton.setPrefSize(36, 36);
            // A day is highlighted only when the selection is in the month shown.
            boolean isSelected = selected != null && selected.getDay() == day
                    && selected.getMonth() == month.getMonthValue() && selected.getYear() == month.getYear();
            dayButton.setStyle(isSelected ? SELECTED_DAY_STYLE : DAY_STYLE);
            // A click sets the property, and the listener then redraws the grid, replacing this
            // button.
            dayButton.setOnAction(event -> setSelectedFecha(fecha));
            daysGrid.add(dayButton, column, row);
            column++;
            // After Sunday in column 6, the next day wraps to column 0 of a new row. For a month
            // that starts on Wednesday (column 2), day 5 lands in column 6 and day 6 in row 2.
            if (column == 7) {
                column = 0;
                row++;
            }
        }
    }
}
