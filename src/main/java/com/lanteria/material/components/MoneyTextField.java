package com.lanteria.material.components;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * Text field for a number, kept in valueProperty.
 * <p>
 * With a focus format, the field accepts only text that the format parses completely (the
 * format's prefix and suffix, such as "$" or "%", may be left out) and shows the error otherwise;
 * leaving the field rewrites accepted text in the format. Empty or refused text gives a value of
 * 0, and empty text is not an error. Without a format, the value is read with currencyToDouble.
 * Setting the value writes it back into the text.
 */
public class MoneyTextField extends MaterialTextField {

    private NumberFormat focusFormat;
    private DoubleProperty value;
    // True while the text and the value are being copied into each other, so neither copy
    // echoes back.
    private boolean syncing = false;

    public MoneyTextField(String label) {
        super(label);
        // Digits stay allowed. The allowed signs are enough for texts such as "$ 1,234.50", "7%"
        // and "-3".
        lockLetters();
        allowDot();
        allowComma();
        allowMoney();
        allowPercentage();
        allowMiddleLine();
        textField().focusedProperty().addListener((observable, oldValue, focused) -> {
            if (!focused) {
                // setText here runs textChanged again, which sets the value from the formatted
                // text.
                applyFocusFormat();
            }
        });
    }

    public void setFocusFormat(NumberFormat format) {
        focusFormat = format;
        // The current text is checked again, so its error and value follow the new format at once.
        textChanged(getText());
    }

    /**
     * Called with the text on every change; true marks it as an error. Accepts anything unless
     * overridden.
     */
    public boolean onError(String valor) {
        return false;
    }

    @Override
    boolean rejects(String text) {
        // If the format refuses the text, onError is not called.
        return !accepts(text) || onError(text);
    }

    @Override
    void textChanged(String text) {
        // The error is settled before the value changes, so value listeners that show their own
        // error are not undone.
        super.textChanged(text);
        // This is skipped while writeText is setting the text. Otherwise the value it came from
        // would be replaced by the value read back from that text.
        if (!syncing) {
            syncing = true;
            try {
                // Refused text gives 0, so the value drops to 0 while the error is showing.
                valueProperty().set(readValue(text));
            } finally {
                syncing = false;
            }
        }
    }

    public DoubleProperty valueProperty() {
        if (value == null) {
            value = new SimpleDoubleProperty(this, "value");
            value.addListener((observable, oldValue, newValue) -> writeText(newValue.doubleValue()));
        }
        return value;
    }

    public void setValue(double val) {
        valueProperty().set(val);
        // The value may not have changed while the text shows something else.
        writeText(val);
    }

    public double getValue() {
        return valueProperty().get();
    }

    private void writeText(double val) {
        if (!syncing) {
            syncing = true;
            try {
                // Without a format, 2.50 is written as "2.5" and 1200.0 as "1200", never in
                // exponent form.
                setText(focusFormat != null ? focusFormat.format(val) : BigDecimal.valueOf(val).stripTrailingZeros().toPlainString());
            } finally {
                syncing = false;
            }
        }
    }

    private void applyFocusFormat() {
        // Empty text stays empty instead of becoming a formatted 0.
        if (focusFormat != null && getText() != null && !getText().trim().isEmpty()) {
            Number number = parse(focusFormat, getText());
            if (number != null) {
                // Only text that parses is rewritten. Refused text stays as typed, with its error
                // showing.
                setText(focusFormat.format(number));
            }
        }
    }

    private boolean accepts(String text) {
        // Null or blank text counts as accepted, so an empty field is not an error.
        return focusFormat == null || text == null || text.trim().isEmpty() || parse(focusFormat, text) != null;
    }

    private double readValue(String text) {
        if (text == null || text.trim().isEmpty()) {
            return 0;
        }
        if (focusFormat == null) {
            return currencyToDouble(text);
        }
        Number number = parse(focusFormat, text);
        return number == null ? 0 : number.doubleValue();
    }

    /**
     * The number in text when the format parses all of it, else null. When the text lacks the
     * format's positive prefix or suffix, it is tried again with them added.
     */
    static Number parse(NumberFormat format, String text) {
        String trimmed = text.trim();
        Number number = parseWhole(format, trimmed);
        if (number == null && format instanceof DecimalFormat) {
            String prefix = ((DecimalFormat) format).getPositivePrefix();
            String suffix = ((DecimalFormat) format).getPositiveSuffix();
            // For example, with suffix "%", "7" becomes "7%", which a percent format reads as
            // 0.07. A prefix or suffix already there is not added twice.
            String completed = (trimmed.startsWith(prefix) ? "" : prefix) + trimmed + (trimmed.endsWith(suffix) ? "" : suffix);
            number = parseWhole(format, completed);
        }
        return number;
    }

    private static Number parseWhole(NumberFormat format, String text) {
        if (text.isEmpty()) {
            return null;
        }
        ParsePosition position = new ParsePosition(0);
        Number number = format.parse(text, position);
        // A partial parse counts as a failure: "12abc" stops at index 2 and gives null.
        return position.getIndex() == text.length() ? number : null;
    }

    /**
     * Rounds an amount to cents, halves going up: 2.345 gives 2.35.
     */
    public static double roundToHalfUp(double amount) {
        // valueOf starts from the double's shortest decimal text, so 2.345 is rounded from "2.345"
        // and not from its exact binary value.
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Reads an amount such as "$ 1,234.50" or "7%" by keeping only digits, the point and the minus
     * sign. Text with no number in it gives 0.
     */
    public static double currencyToDouble(String text) {
        StringBuilder digits = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Commas are dropped, so "1,234.50" gives 1234.5, and "7%" gives 7. Text with two
            // points, such as "1.234.567", or a lone "-" fails to parse and gives 0.
            if (Character.isDigit(c) || c == '.' || c == '-') {
                digits.append(c);
            }
        }
        try {
            return Double.parseDouble(digits.toString());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
