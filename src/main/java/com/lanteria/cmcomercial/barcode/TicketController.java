/*
 * Builds printable codes from numeric ids. Each code is a text prefix plus the id in upper-case
 * hexadecimal, left-padded with zeros to seven digits; decodeApartado reverses the apartado form.
 */
package com.lanteria.cmcomercial.barcode;

import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.venta.POSVenta;

public class TicketController {
    public static String getTicketCode(int ventaId) {
        // For example, 26 becomes "1A" and is padded to "000001A", giving "P000001A". Ids of
        // 0x10000000 or more already have eight digits and are not padded.
        String hex = Integer.toHexString(ventaId).toUpperCase();
        while (hex.length() < 7) {
            hex = "0" + hex;
        }
        return "P" + hex;
    }

    public static String getApartadoCode(int ventaId) {
        String hex = Integer.toHexString(ventaId).toUpperCase();
        while (hex.length() < 7) {
            hex = "0" + hex;
        }
        return "APAR" + hex;
    }

    /**
     * Strips "APAR" and parses the rest as hex, so "APAR00000FF" gives 255. Any non-hex remainder
     * returns -1, as does the eight-digit form of a negative id, because it exceeds int range when
     * parsed.
     */
    public static int decodeApartado(String id) {
        try {
            return Integer.parseInt(id.replace("APAR", ""), 16);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    public static String getPedidoCode(int ventaId) {
        String hex = Integer.toHexString(ventaId).toUpperCase();
        while (hex.length() < 7) {
            hex = "0" + hex;
        }
        return "P" + hex;
    }

    public static String getFirebaseValeCode(int codigo) {
        String hex = Integer.toHexString(codigo).toUpperCase();
        while (hex.length() < 7) {
            hex = "0" + hex;
        }
        return "VALE" + hex;
    }

    public static void printTicket(POSVenta venta) {
        R.printer.printTicket(venta);
    }
}
