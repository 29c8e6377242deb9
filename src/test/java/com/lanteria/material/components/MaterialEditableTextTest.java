/*
 * Checks that MaterialEditableText commits only text that passes isValid and parses as a decimal.
 * Each commit calls onSave once and shows the committed value in a label, formatted with
 * Focus.moneda, while rejected text leaves getText at the last committed value.
 */
package com.lanteria.material.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.velvezo.Focus;

class MaterialEditableTextTest {

    @Test
    void commitsOnlyTextThatIsValidAndParsesInItsFormat() {
        Fx.run(() -> {
            List<String> saved = new ArrayList<>();
            MaterialEditableText capital = new MaterialEditableText("Capital") {
                @Override
                public boolean isValid(String text) {
                    return !text.startsWith("9");
                }

                @Override
                public void onSave(String newValue) {
                    saved.add(newValue);
                }
            };
            capital.onlyDecimals();
            capital.setTextFormat(Focus.moneda);
            capital.setText("500");
            TextField field = (TextField) capital.lookup(".text-field");

            // Trace: firing with "500" unchanged keeps the field at "500"; "4.5.0" does not parse
            // as a decimal, and "900" fails isValid because it starts with 9. None of the three
            // reaches onSave, so getText stays "500".
            capital.getActionButton().fire();
            assertEquals("500", field.getText());
            field.setText("4.5.0");
            capital.getActionButton().fire();
            field.setText("900");
            capital.getActionButton().fire();
            assertTrue(saved.isEmpty());
            assertEquals("500", capital.getText());

            field.setText("1500");
            // An ActionEvent on the field, as Enter would send, commits too: "1500" passes both
            // checks, is saved once and is shown as "$1,500.00".
            field.fireEvent(new ActionEvent());
            assertEquals(List.of("1500"), saved);
            assertEquals("1500", capital.getText());
            assertTrue(capital.lookupAll(".label").stream()
                    .anyMatch(node -> "$1,500.00".equals(((Label) node).getText())));
        });
    }
}
