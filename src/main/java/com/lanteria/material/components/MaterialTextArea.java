/*
 * Wraps a TextArea between a MaterialLabel caption and the error label MaterialTextField builds.
 * Typing is filtered through MaterialTextField's InputRules, so both controls share one set of
 * character and length rules. showError reveals the error line, and any later text change, typed
 * or set, hides it again.
 */
package com.lanteria.material.components;

import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

/**
 * Multi-line text with a caption above it and an error line below it. Typing follows the same
 * rules as MaterialTextField: letters and digits, plus what the allow methods add, up to
 * setLimite characters.
 */
public class MaterialTextArea extends VBox {

    private final MaterialLabel label;
    private final TextArea textArea;
    private final Label errorLabel;
    /**
     * Checks typed keys only, so setText is never limited by it.
     */
    private final MaterialTextField.InputRules rules = new MaterialTextField.InputRules();
    private String errorText = "Valor inválido";

    public MaterialTextArea() {
        this("");
    }

    public MaterialTextArea(String labelText) {
        label = new MaterialLabel(labelText);
        textArea = new TextArea();
        errorLabel = MaterialTextField.createErrorLabel();
        getChildren().addAll(label, textArea, errorLabel);
        rules.install(textArea);
        // The error shown by showError goes away once the text is edited.
        textArea.textProperty().addListener((observable, oldValue, newValue) -> {
            // Hidden and unmanaged together, so the hidden error line takes no space in the box.
            errorLabel.setVisible(false);
            errorLabel.setManaged(false);
        });
    }

    public TextArea textArea() {
        return textArea;
    }

    public void setLabelText(String text) {
        label.setText(text);
    }

    public String getText() {
        return textArea.getText();
    }

    public void setText(String text) {
        textArea.setText(text);
    }

    public String getTrimmedText() {
        return textArea.getText().trim();
    }

    public void setErrorText(String text) {
        errorText = text;
        // Also updates a line already shown, without showing or hiding it.
        errorLabel.setText(text);
    }

    public void showError() {
        errorLabel.setText(errorText);
        errorLabel.setVisible(true);
        errorLabel.setManaged(true);
    }

    @Override
    public void requestFocus() {
        textArea.requestFocus();
    }

    public void setLimite(int limite) {
        // Zero or less means no limit. Selected characters don't count: with limit 5, five
        // characters and two selected, a typed character still passes.
        rules.limite = limite;
    }

    public void allowDot() {
        // Each allow call appends to the extra characters the rules accept, and repeating one
        // changes nothing.
        rules.allow(".");
    }

    public void allowComma() {
        rules.allow(",");
    }

    public void allowSpace() {
        rules.allow(" ");
    }

    public void allowMiddleLine() {
        rules.allow("-");
    }

    public void allowDiagonal() {
        rules.allow("/");
    }

    public void allowPercentage() {
        rules.allow("%");
    }

    public void allowMoney() {
        rules.allow("$");
    }
}
