/*
 * Fixes a FlowPane at 595 wide by 842 high, with 24 units of top padding and 16 of bottom padding.
 */
package com.lanteria.cmcomercial;

import javafx.geometry.Insets;
import javafx.scene.layout.FlowPane;

public class PaperBox extends FlowPane
{
    public PaperBox()
    {
        setMaxHeight(842);
        setMaxWidth(595);
        setMinHeight(842);
        setMinWidth(595);
        setPadding(new Insets(24,0,16,0));
    }
}
