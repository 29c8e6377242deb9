package com.lanteria.cmcomercial.barcode;

import com.lanteria.material.components.MaterialToast;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.krysalis.barcode4j.impl.code128.Code128Bean;

/**
 * Prints a java.awt.print.Printable through Java's printing API. A subclass gives the Printable,
 * drawing its barcodes with the Code 128 bean it is handed, and the name of the printer.
 */
public abstract class OldJavaPrinter {

    /**
     * The Printable to print, drawing its barcodes with the given bean.
     */
    public abstract Printable getPrintable(Code128Bean frijol);

    /**
     * The name of the printer to print on. When no printer has that name, the job goes to the
     * system's default printer.
     */
    public abstract String getPrinter();

    /**
     * Prints one job on the calling thread, without a print dialog. A failure is logged and shown
     * in a toast.
     */
    public void printOld() {
        // The job starts on the default printer and keeps it unless a service name matches below.
        PrinterJob job = PrinterJob.getPrinterJob();
        try {
            String name = getPrinter();
            // The first service whose name matches exactly is used, and the match is
            // case-sensitive.
            for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
                if (service.getName().equals(name)) {
                    // setPrintService throws PrinterException when the service cannot print
                    // Printables; the catch below reports it.
                    job.setPrintService(service);
                    break;
                }
            }
            Code128Bean bean = new Code128Bean();
            // One bar module per point (1/72 inch), wide enough for a printer to draw and a scanner to read.
            bean.setModuleWidth(1.0);
            // The Printables place what they draw on the page themselves, so the whole sheet (as
            // far as the printer reaches) is theirs, not the default one-inch margins.
            PageFormat page = job.defaultPage();
            Paper paper = page.getPaper();
            paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
            page.setPaper(paper);
            // validatePage trims the full-sheet area to what the chosen printer can actually
            // reach.
            job.setPrintable(getPrintable(bean), job.validatePage(page));
            job.print();
        } catch (PrinterException ex) {
            Logger.getLogger(OldJavaPrinter.class.getName()).log(Level.SEVERE, null, ex);
            new MaterialToast("No se pudo imprimir: " + ex.getMessage()).unhide();
        }
    }
}
