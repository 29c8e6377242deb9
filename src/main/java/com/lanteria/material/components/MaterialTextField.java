package com.lanteria.material.components;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

/**
 * Text field with a caption above it and an error line below it.
 * <p>
 * Typing is limited to letters and digits until more characters are allowed with the allow
 * methods, lockLetters or allowEverything, and to setLimite characters when a limit is set. The
 * limits apply to typing only; setText takes any text. The error line appears with showError and
 * goes away as soon as the text changes.
 */
public class MaterialTextField extends VBox {

    private final MaterialLabel label;
    private final TextField textField;
    private final Label errorLabel;
    private final InputRules rules = new InputRules();
    private String errorText = "Valor inválido";

    public MaterialTextField(String labelText) {
        this(labelText, new TextField());
    }

    /**
     * A subclass may pass its own TextField. That field gets the same rules and listeners.
     */
    protected MaterialTextField(String labelText, TextField field) {
        label = new MaterialLabel(labelText);
        textField = field;
        errorLabel = createErrorLabel();
        getChildren().addAll(label, textField, errorLabel);
        rules.install(textField);
        // textChanged may be overridden by subclasses. The listener fires only on later changes,
        // not on the field's initial text.
        textField.textProperty().addListener((observable, oldValue, newValue) -> textChanged(newValue));
    }

    /**
     * Runs after every change of the text. Shows the error while rejects says so and hides it
     * otherwise.
     */
    void textChanged(String text) {
        if (rejects(text)) {
            showError();
        } else {
            hideError();
        }
    }

    /**
     * Whether the text is wrong by the field's own rules. A plain field has none.
     */
    boolean rejects(String text) {
        return false;
    }

    public boolean hasError() {
        // Only the rules decide this. An error shown by calling showError directly does not count.
        return rejects(getText());
    }

    public void showError() {
        errorLabel.setText(errorText);
        errorLabel.setVisible(true);
        errorLabel.setManaged(true);
        // The red border is set as the inline style. This replaces any other inline style on the
        // field.
        textField.setStyle("-fx-text-box-border: #F44336; -fx-focus-color: #F44336;");
    }

    void hideError() {
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);
        // This clears the whole inline style, not just the red border.
        textField.setStyle("");
    }

    public void setErrorText(String text) {
        errorText = text;
        errorLabel.setText(text);
    }

    public MaterialLabel getLabel() {
        return label;
    }

    public TextField textField() {
        return textField;
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }

    /**
     * The text without surrounding blanks; empty for a field whose text was set to null.
     */
    public String getTrimmedText() {
        return textField.getText() == null ? "" : textField.getText().trim();
    }

    public void setOnAction(EventHandler<ActionEvent> handler) {
        textField.setOnAction(handler);
    }

    @Override
    public void requestFocus() {
        textField.requestFocus();
    }

    public void setLimite(int limite) {
        // A limit of 0 or less means there is no limit.
        rules.limite = limite;
    }

    public void allowEverything() {
        // This overrides lockLetters and the allow calls, since accepts then lets every character
        // through.
        rules.everything = true;
    }

    /**
     * Digits stay allowed; letters are refused.
     */
    public void lockLetters() {
        rules.lettersLocked = true;
    }

    public void allowDot() {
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

    public void allowBottomLine() {
        rules.allow("_");
    }

    public void allowArroba() {
        rules.allow("@");
    }

    public void allowDiagonal() {
        rules.allow("/");
    }

    public void allowPercentage() {
        rules.allow("%");
    }

    public void allowQuestionMark() {
        rules.allow("?");
    }

    public void allowMoney() {
        rules.allow("$");
    }

    static Label createErrorLabel() {
        Label error = new Label();
        // The label starts hidden and unmanaged, so it takes no room in the VBox until showError.
        error.setStyle("-fx-font-size: 12px; -fx-text-fill: #F44336;");
        error.setVisible(false);
        error.setManaged(false);
        return error;
    }

    /**
     * Which characters typing may add to a text control, and how long its text may grow.
     */
    static final class InputRules {

        boolean everything = false;
        boolean lettersLocked = false;
        int limite = 0;
        private final StringBuilder extra = new StringBuilder();

        void allow(String characters) {
            // Characters can only be added, never taken back. Adding one twice does no harm.
            extra.append(characters);
        }

        boolean accepts(char c) {
            // For example, after lockLetters and allowDot, '5' and '.' pass but 'a' is refused.
            return everything || Character.isDigit(c) || (!lettersLocked && Character.isLetter(c))
                    || extra.indexOf(String.valueOf(c)) >= 0;
        }

        /**
         * Refuses typed characters that break the rules. Control characters (backspace, enter,
         * shortcuts) always pass.
         */
        void install(TextInputControl control) {
            control.addEventFilter(KeyEvent.KEY_TYPED, event -> {
                String typed = event.getCharacter();
                if (typed.isEmpty() || Character.isISOControl(typed.charAt(0))) {
                    return;
                }
                // Typing over a selection replaces it, so the selected characters don't count.
                int length = control.getLength() - control.getSelection().getLength();
                // Only the first typed character is checked. With limite 10 and 10 characters,
                // typing is refused, but with 3 selected the length counts as 7 and the key
                // passes. Pasting is not a typed key, so this filter does not check it.
                if ((limite > 0 && length >= limite) || !accepts(typed.charAt(0))) {
                    event.consume();
                }
            });
        }
    }
}
