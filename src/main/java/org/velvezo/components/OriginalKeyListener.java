package org.velvezo.components;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Binds each key to its action on the component, in the input map of the given condition
 * (JComponent.WHEN_FOCUSED, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT or WHEN_IN_FOCUSED_WINDOW).
 */
public class OriginalKeyListener {

    public OriginalKeyListener(JComponent component, int condition, List<OriginalKey> keys) {
        for (OriginalKey key : keys) {
            // Keys sharing a name all run the last action given that name. A repeated key code
            // keeps the last name.
            component.getInputMap(condition).put(KeyStroke.getKeyStroke(key.getKeyCode(), 0), key.getName());
            component.getActionMap().put(key.getName(), key.getAction());
        }
    }
}
