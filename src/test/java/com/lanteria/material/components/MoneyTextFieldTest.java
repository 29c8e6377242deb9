/*
 * Checks MoneyTextField, a MaterialTextField whose text is read through a Focus number format.
 * getValue parses the text; hasError and a visible error Label report text the format cannot read;
 * setValue writes a number back as formatted text. Each UI test runs its body through Fx.run,
 * while currencyToDouble is called directly as a static helper.
 */
package com.lanteria.material.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;

import javafx.scene.Node;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;
import org.velvezo.Focus;

class MoneyTextFieldTest {

    /**
     * Scans only the field's direct children for a visible Label whose text equals errorText. It
     * returns false when that label is hidden, so it tells an error that is shown from one that is
     * only set.
     */
    private static boolean errorShown(MaterialTextField field, String errorText) {
        for (Node node : field.getChildren()) {
            if (node instanceof Label && node.isVisible() && errorText.equals(((Label) node).getText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    void moneyFieldGivesTheAmountAndZeroForEmptyOrWrongText() {
        Fx.run(() -> {
            MoneyTextField field = new MoneyTextField("Total");
            // The money format is what lets "1,234.50" below read as 1234.5 despite its grouping
            // comma.
            field.setFocusFormat(Focus.moneda);
            field.setErrorText("Pago obligatorio");

            field.setText("1,234.50");
            assertEquals(1234.5, field.getValue());
            assertFalse(field.hasError());

            // Empty text is not an error: it reads as 0 and leaves the label hidden. "12x4" below
            // also reads as 0 but shows the error.
            field.setText("");
            assertEquals(0, field.getValue());
            assertFalse(field.hasError());
            assertFalse(errorShown(field, "Pago obligatorio"));

            field.setText("12x4");
            assertEquals(0, field.getValue());
            assertTrue(field.hasError());
            assertTrue(errorShown(field, "Pago obligatorio"));

            // Setting the value writes it back as formatted text.
            field.setValue(1500);
            // 1500 comes back as "$1,500.00", with sign, grouping comma and two decimals. Writing
            // a valid value also hides the error label that "12x4" showed.
            assertEquals("$1,500.00", field.getText());
            assertFalse(errorShown(field, "Pago obligatorio"));
        });
    }

    @Test
    void percentageAndIntegerFieldsRefuseWhatTheirFormatCannotParse() {
        Fx.run(() -> {
            MoneyTextField descuento = new MoneyTextField("Descuento");
            descuento.setFocusFormat(Focus.porcentaje);
            descuento.setText("5");
            assertEquals(5, descuento.getValue());
            descuento.setText("7.5%");
            assertEquals(7.5, descuento.getValue());
            // "7.5%" was accepted, but a doubled sign is refused, and the value then falls back to
            // 0.
            descuento.setText("5%%");
            assertTrue(descuento.hasError());
            assertEquals(0, descuento.getValue());

            MoneyTextField cantidad = new MoneyTextField("Cantidad");
            cantidad.setFocusFormat(Focus.entero);
            cantidad.setText("1,200");
            assertEquals(1200, cantidad.getValue());
            assertFalse(cantidad.hasError());
            // With the integer format, "1,200" is a grouped 1200, while a second decimal point
            // makes the text an error.
            cantidad.setText("1.2.3");
            assertTrue(cantidad.hasError());
        });
    }

    @Test
    void onErrorOverrideMarksTheTextAsWrong() {
        Fx.run(() -> {
            // onError gets the typed text, and a true result marks it wrong even when the format
            // can read it. So "0" parses as an integer yet ends as an error.
            MoneyTextField cantidad = new MoneyTextField("Cantidad") {
                @Override
                public boolean onError(String valor) {
                    return valor.trim().equals("") || valor.trim().equals("0");
                }
            };
            cantidad.setFocusFormat(Focus.entero);
            cantidad.setText("0");
            assertTrue(cantidad.hasError());
            cantidad.setText("3");
            assertFalse(cantidad.hasError());
        });
    }

    @Test
    void currencyToDoubleReadsFormattedAmounts() {
        // currencyToDouble skips the currency sign, the space, the grouping comma and a trailing
        // percent. Empty text gives 0 rather than an exception.
        assertEquals(1234.5, MoneyTextField.currencyToDouble("$ 1,234.50"));
        assertEquals(7, MoneyTextField.currencyToDouble("7%"));
        assertEquals(0, MoneyTextField.currencyToDouble(""));
    }
}
