/*
 * An empty BorderPane subclass with no members or behavior.
 */
package com.lanteria.cmcomercial;

import javafx.scene.layout.BorderPane;

public class ReportGenerator extends BorderPane {

}
