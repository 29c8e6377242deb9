package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.barcode.OldJavaPrinter;
import com.lanteria.cmcomercial.barcode.TicketPrintable;
import com.lanteria.cmcomercial.venta.POSVenta;

import java.awt.print.Printable;

import org.krysalis.barcode4j.impl.code128.Code128Bean;

/**
 * Prints the tickets of the point of sale on the report printer.
 */
public class TicketPrinter extends OldJavaPrinter {

    private POSVenta venta;

    /**
     * Prints the sale's ticket, with its key as a barcode, on the calling thread.
     */
    public void printTicket(POSVenta venta) {
        // Kept in a field because printOld asks getPrintable for the Printable without passing the
        // sale.
        this.venta = venta;
        printOld();
    }

    @Override
    public Printable getPrintable(Code128Bean frijol) {
        return new TicketPrintable(venta, frijol);
    }

    @Override
    public String getPrinter() {
        return R.reports.getReportPrinter();
    }
}
