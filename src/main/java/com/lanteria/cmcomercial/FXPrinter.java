package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialToast;
import com.sun.javafx.print.Units;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javafx.geometry.Bounds;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;

/**
 * Prints a node as it is laid out, on one page the size of the node, on the report printer.
 */
public class FXPrinter {

    /**
     * Prints the node at once, on the JavaFX thread, without a print dialog. The page is a paper
     * of the node's own size without margins; JavaFX makes papers of other sizes only through its
     * non-public constructor, hence the reflection exceptions.
     */
    public FXPrinter(Node node) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // Null only when no printer is installed at all, since findPrinter falls back to the
        // default printer.
        Printer printer = findPrinter(R.reports.getReportPrinter());
        if (printer == null) {
            new MaterialToast("No hay ninguna impresora instalada").unhide();
            return;
        }
        Constructor<Paper> constructor = Paper.class.getDeclaredConstructor(String.class, double.class, double.class, Units.class);
        constructor.setAccessible(true);
        Bounds bounds = node.getLayoutBounds();
        // Layout units are taken as points, so a 288 × 144 node prints on a 4 × 2 inch page.
        Paper paper = constructor.newInstance("Etiquetas", bounds.getWidth(), bounds.getHeight(), Units.POINT);
        PageLayout layout = printer.createPageLayout(paper, PageOrientation.PORTRAIT, 0, 0, 0, 0);

        PrinterJob job = PrinterJob.createPrinterJob(printer);
        // createPrinterJob gives null when the printer cannot be used; a page that fails to print
        // cancels the job.
        if (job != null && job.printPage(layout, node)) {
            job.endJob();
        } else {
            if (job != null) {
                job.cancelJob();
            }
            new MaterialToast("No se pudo imprimir en " + printer.getName()).unhide();
        }
    }

    /**
     * The printer with that name, or the default printer when none has it.
     */
    private static Printer findPrinter(String name) {
        for (Printer printer : Printer.getAllPrinters()) {
            if (printer.getName().equals(name)) {
                return printer;
            }
        }
        return Printer.getDefaultPrinter();
    }
}
