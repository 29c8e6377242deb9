package com.lanteria.material.components;

import java.text.NumberFormat;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * A caption and a text that can be edited in place.
 * <p>
 * The edit button, or a click on the text, turns the text into a field; Enter or the save button
 * commits it, Escape gives up. A commit is refused, with the field's error, when isValid says no
 * or when a text format is set and does not parse all of the new text. Otherwise the text takes
 * the new value and onSave receives it as typed.
 * <p>
 * getText returns the text as set; with a text format, only its display is formatted.
 */
public class MaterialEditableText extends VBox {

    private final MaterialLabel labelDisplay;
    private final MaterialDisplayText display;
    private final MaterialTextField field;
    private final MaterialIconButton actionButton;
    private StringProperty text;
    private NumberFormat textFormat;
    private boolean editable = true;
    private boolean editing = false;
    private StringProperty source;
    /**
     * Kept as one instance so that setSourceProperty can remove it from the previous source.
     */
    private final ChangeListener<String> sourceListener = (observable, oldValue, newValue) -> {
        // Sources are records that may be updated from the database threads.
        if (Platform.isFxApplicationThread()) {
            setText(newValue);
        } else {
            Platform.runLater(() -> setText(newValue));
        }
    };

    public MaterialEditableText(String label) {
        labelDisplay = new MaterialLabel(label);
        display = new MaterialDisplayText("");
        display.setFontSize(16);
        display.setMaxWidth(Double.MAX_VALUE);
        field = new MaterialTextField("");
        // The field's own caption is hidden and takes no space; labelDisplay is the caption.
        field.getLabel().setVisible(false);
        field.getLabel().setManaged(false);
        field.setVisible(false);
        // Hidden and unmanaged until editing starts, so only the display takes room in the row.
        field.setManaged(false);
        actionButton = new MaterialIconButton("ic_edit");
        actionButton.setMini(true);
        HBox.setHgrow(display, Priority.ALWAYS);
        HBox.setHgrow(field, Priority.ALWAYS);
        HBox row = new HBox(display, field, actionButton);
        row.setAlignment(Pos.CENTER_LEFT);
        getChildren().addAll(labelDisplay, row);

        // The display follows every change of the text, whether it comes from a commit, the source
        // or the caller.
        textProperty().addListener((observable, oldValue, newValue) -> updateDisplay());
        actionButton.setOnAction(event -> {
            if (editing) {
                commit();
            } else {
                startEditing();
            }
        });
        display.setOnMouseClicked(event -> {
            if (editable && !editing) {
                startEditing();
            }
        });
        field.setOnAction(event -> commit());
        // A filter, so Escape is caught before the text field acts on it. It is consumed so
        // handlers further up do not also act on it.
        field.textField().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                stopEditing();
                event.consume();
            }
        });
    }

    /**
     * Receives each committed text. Does nothing unless overridden.
     */
    public void onSave(String newValue) {
    }

    /**
     * Decides whether a new text may be committed. Accepts any text unless overridden.
     */
    public boolean isValid(String text) {
        return true;
    }

    public StringProperty textProperty() {
        // Created on first use, holding "".
        if (text == null) {
            text = new SimpleStringProperty(this, "text", "");
        }
        return text;
    }

    public void setText(String val) {
        textProperty().set(val);
    }

    public String getText() {
        return textProperty().get();
    }

    /**
     * Shows the text in this format whenever the format parses it, and refuses commits it can't
     * parse.
     */
    public void setTextFormat(NumberFormat format) {
        textFormat = format;
        updateDisplay();
    }

    /**
     * The text follows the source from now on, and no longer follows the previous one.
     */
    public void setSourceProperty(StringProperty property) {
        if (source != null) {
            source.removeListener(sourceListener);
        }
        source = property;
        // property must not be null; its listener is added here.
        source.addListener(sourceListener);
        // Takes the source's current value at once, not only at its next change.
        setText(source.get());
    }

    public void setEditable(boolean value) {
        editable = value;
        actionButton.setVisible(value);
        actionButton.setManaged(value);
        if (!value) {
            // An edit in progress is dropped without commit.
            stopEditing();
        }
    }

    public MaterialLabel getLabelDisplay() {
        return labelDisplay;
    }

    public MaterialIconButton getActionButton() {
        return actionButton;
    }

    public void setErrorText(String errorText) {
        field.setErrorText(errorText);
    }

    public void setLimite(int limite) {
        field.setLimite(limite);
    }

    public void allowEverything() {
        field.allowEverything();
    }

    public void onlyNumbers() {
        field.lockLetters();
    }

    public void onlyDecimals() {
        field.lockLetters();
        field.allowDot();
    }

    private void startEditing() {
        editing = true;
        // Records often set a missing value as null; the field starts empty then.
        field.setText(getText() == null ? "" : getText());
        display.setVisible(false);
        display.setManaged(false);
        field.setVisible(true);
        field.setManaged(true);
        actionButton.setIcon("ic_save");
        field.requestFocus();
        // All the text is selected, so typing replaces it.
        field.textField().selectAll();
    }

    private void stopEditing() {
        editing = false;
        field.setVisible(false);
        field.setManaged(false);
        display.setVisible(true);
        display.setManaged(true);
        actionButton.setIcon("ic_edit");
    }

    private void commit() {
        String newValue = field.getText();
        // The format check comes first. When the text does not parse, isValid is not called, and
        // the text stays in the field with the error.
        if ((textFormat != null && MoneyTextField.parse(textFormat, newValue) == null) || !isValid(newValue)) {
            field.showError();
            return;
        }
        // The text is set before onSave, so getText already returns the new value inside onSave.
        stopEditing();
        setText(newValue);
        onSave(newValue);
    }

    private void updateDisplay() {
        String value = getText();
        // Without a format, with a null text, or when the format cannot parse it, the raw text is
        // shown.
        Number number = textFormat == null || value == null ? null : MoneyTextField.parse(textFormat, value);
        display.setText(number != null ? textFormat.format(number) : value);
    }
}
