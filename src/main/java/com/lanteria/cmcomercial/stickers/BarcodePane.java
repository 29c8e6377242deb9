/*
 * Shows a narrow card with one "Print Codes" button that runs the old-style printer.
 */
package com.lanteria.cmcomercial.stickers;

import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.barcode.OldJavaPrinter;
import com.lanteria.material.components.MaterialButton;
import com.lanteria.material.layouts.MaterialPane;

import java.awt.print.Printable;

import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import org.krysalis.barcode4j.impl.code128.Code128Bean;

public class BarcodePane extends MaterialPane  {
    @Override
    public void onShown() {

    }
    private OldJavaPrinter printer;

    @Override
    public void onKeyPressed(KeyEvent event) {

    }

    public BarcodePane() {
        initAll();
    }

    private OldJavaPrinter initPrinter() {
        // Each print builds a BarcodePrintable around the given bean and no list, and the target
        // printer name is read from R.reports at that time.
        OldJavaPrinter print = new OldJavaPrinter() {
            @Override
            public Printable getPrintable(Code128Bean frijol) {
                return new BarcodePrintable(frijol);
            }

            @Override
            public String getPrinter() {
                return R.reports.getReportPrinter();
            }
        };
        return print;
    }

    private void initAll() {

        printer = initPrinter();
        getContentCard().setCardWidth(300);
        VBox box = new VBox();
        setRootComponent(box);
        MaterialButton printButton = new MaterialButton("Print Codes");
        printButton.setOnAction(event -> {

            // The printer is created once in initAll and reused on every click.
            printer.printOld();
        });
        box.getChildren().add(printButton);
    }

}
