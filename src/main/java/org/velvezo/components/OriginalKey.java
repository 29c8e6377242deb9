package org.velvezo.components;

import javax.swing.Action;

/**
 * A key without modifiers bound to an action under a name; registered by OriginalKeyListener.
 */
public class OriginalKey {

    private final int keyCode;

    private final String name;

    private final Action action;

    /**
     * Modifiers are always none. The name links the input-map entry to the action-map entry.
     */
    public OriginalKey(int keyCode, String name, Action action) {
        this.keyCode = keyCode;
        this.name = name;
        this.action = action;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public String getName() {
        return name;
    }

    public Action getAction() {
        return action;
    }
}
