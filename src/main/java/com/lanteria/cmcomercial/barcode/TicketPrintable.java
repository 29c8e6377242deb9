/*
 * Draws one sale as a narrow receipt for the Java printing API. print sets a tall fixed-width
 * paper and lays out, top to bottom: time and date, logo, address and sale id, one block per
 * article, the totals, the cashier, a closing line and a Code 128 barcode of the ticket code.
 * Vertical positions come from two running offsets: mov for the header and horizontal for the
 * article list and everything below it. The logo is loaded once into a static field shared by all
 * instances.
 */
package com.lanteria.cmcomercial.barcode;

import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.venta.POSVenta;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.output.java2d.Java2DCanvasProvider;
import org.velvezo.Focus;

public class TicketPrintable implements Printable {

    /**
     * Reconfigured on every print call and pushed into the PageFormat that the print system passes
     * in.
     */
    private Paper myPaper = new Paper();
    private POSVenta venta;
    public static Image logo_img = null;
    /**
     * Created on the first print call and then re-pointed at each new Graphics2D, because print
     * can be called more than once for the same page.
     */
    private Java2DCanvasProvider canvas;
    private Code128Bean bean;

    public TicketPrintable(POSVenta venta, Code128Bean b) {
        
        setBean(b);
        this.venta = venta;
        // The logo is read from the classpath only while the static field is still null, so a
        // failed load is retried by the next instance.
        if (logo_img == null) {
            try {
                InputStream in = TicketPrintable.class.getResourceAsStream("/com/lanteria/cmcomercial/images/print_logo.png");
                logo_img = ImageIO.read(in);
            } catch (IOException ex) {
                Logger.getLogger(TicketPrintable.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    public void setBean(Code128Bean b){
        bean = b;
    }
    
    public void setVenta(POSVenta venta) {
        this.venta = venta;
    }

    @Override
    public int print(Graphics g, PageFormat pf, int page) throws PrinterException {

        // Gives a 300-point-wide printable strip starting at (10, 15), with effectively unlimited
        // height, so a long article list is not clipped.
        myPaper.setImageableArea(10, 15, 300, Integer.MAX_VALUE);
        myPaper.setSize(612, 7200);
        pf.setPaper(myPaper);

        Graphics2D g2d = (Graphics2D) g;
        // Moves the origin to the imageable corner set just above, so every coordinate below is
        // relative to it.
        g2d.translate(pf.getImageableX(), pf.getImageableY());
        // Everything is drawn on page 0, and any later page index ends the job.
        if (page > 0) { /* We have only one page, and 'page' is zero-based */

            return NO_SUCH_PAGE;

        }
        // mov starts at 22, so the time and date sit at y 17 and the logo's top is at y 27. After
        // the += 65 below, mov is 87 and the column header is at y 157.
        int mov = 22;
        g.setFont(g.getFont().deriveFont(8.0f));
        g.setFont(g.getFont().deriveFont(Font.PLAIN));//Le quita la negrita
        g.drawString(venta.getHour().getAndroidLikeFormat(), 5, mov-5);
        g.drawString(venta.getDate().getFullSpanishDate(), 85, mov-5);
        g.drawImage(logo_img, 23, 5+mov, null);//Logo
        g.setFont(g.getFont().deriveFont(Font.BOLD));//Le pone la negrita

        mov += 65;
        g.setFont(g.getFont().deriveFont(Font.PLAIN));//Le quita la negrita
        g.setFont(g.getFont().deriveFont(12.0f));
        g.drawString("Cant.", 2, 70+mov);
        g.drawString("Producto", 39, 70+mov);
        g.drawString("------------------------------------------------------", 2, 76+mov);
        g.setFont(g.getFont().deriveFont(8.5f));
        g.drawString("Calle Ejemplo #100", 20, 33+mov);
        g.drawString("C.P. 00000, Ciudad Ejemplo", 20, 45+mov);
        g.drawString("ID: "+venta.getKey(), 156, 45+mov);
        // The first article line is at y 86 + 87 = 173, with its amount 14 points lower. Each
        // article then advances the cursor by 35 points.
        int horizontal = 86;
        for (int i = 0; i<venta.getArticles().size(); i++){
            g.setFont(g.getFont().deriveFont(Font.PLAIN));
            g.setFont(g.getFont().deriveFont(8.0f));
            double cantidadPares = venta.getArticles().get(i).getCantidad();
            String cantidadLabel = "par";
            // The unit label is singular only when the quantity is exactly 1.
            if (cantidadPares != 1){
                cantidadLabel = "pares";
            }
            g.drawString(Focus.entero.format(cantidadPares) + " "+cantidadLabel,3, horizontal+mov);
            String aux = venta.getArticles().get(i).getDescription()+ " " +venta.getArticles().get(i).getContenido();
            // Description plus contents are cut to 40 characters so the text fits beside the price
            // column.
            if (aux.length() >= 40){
                g.drawString(aux.substring(0, 40),39, horizontal+mov);
            }else{
                g.drawString(aux,39, horizontal+mov);
            }
            g.drawString(Focus.moneda.format(venta.getArticles().get(i).getImportePrecio()),158, horizontal+mov+14);
            g.setFont(g.getFont().deriveFont(7.5f));
            g.setFont(g.getFont().deriveFont(Font.BOLD));
            g.drawString("Importe:",108, horizontal+mov+14);
            horizontal += 35;
        }
        horizontal+=5;
        g.setFont(g.getFont().deriveFont(9.0f));
        g.setFont(g.getFont().deriveFont(Font.BOLD));
        g.setFont(g.getFont().deriveFont(11.5f));
        g.setFont(g.getFont().deriveFont(Font.BOLD));
        g.drawString("Total:", 111, horizontal+mov);
        g.drawString(Focus.moneda.format(venta.getImporteTotal()), 155, horizontal+mov);
        horizontal += 14;
        g.setFont(g.getFont().deriveFont(9.5f));
        g.drawString("Pago:", 114, horizontal+mov);
        g.drawString(Focus.moneda.format(venta.getPago()), 155, horizontal+mov);
        horizontal+=14;
        g.drawString("Cambio:", 107, horizontal+mov);
        // Change is computed as payment minus total, with no floor at zero.
        g.drawString(Focus.moneda.format(venta.getPago()-venta.getImporteTotal()), 155, horizontal+mov);
        horizontal+= 20;
        // The cashier name comes from FirebaseGlobal's current user at print time, not from the
        // sale.
        g.drawString("Le atendió: " + FirebaseGlobal.getCurrentUser().getName(), 22, horizontal+mov);
        g.setFont(g.getFont().deriveFont(Font.PLAIN));//Le quita la negrita
        g.setFont(g.getFont().deriveFont(16.0f));
        horizontal+=25;
        g.drawString("¡Gracias por su compra!", 20, horizontal+mov);
        horizontal+=10;

        // This translation is not undone, so the barcode is drawn below the thank-you line, offset
        // 60 points to the right.
        g2d.translate(60, horizontal+mov);
        // Create a Java2D instance and let it draw onto the 
        // Graphics2D instance of your application.
        if (canvas == null) /* Only on first draw */ {
            canvas = new Java2DCanvasProvider(g2d, 0);
        } else {
            canvas.setGraphics2D(g2d);
        }

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        // Configure and generate the barcode
        try {
            // The transform is captured after that translation, so restoring it undoes only
            // changes made while the barcode is generated.
            AffineTransform baktrans = g2d.getTransform();
            try {
                g2d.setColor(Color.black);
                bean.setFontSize(4);
                bean.setBarHeight(19);

                // The sale key has "P" removed, is parsed as a decimal number and is re-encoded as
                // a hex ticket code. For example, key "P123" gives 123, which becomes "P000007B".
                bean.generateBarcode(canvas,TicketController.getTicketCode(Integer.parseInt(venta.getKey().replace("P", "").trim())));

            } finally {
                g2d.setTransform(baktrans);
            }

        } catch (Exception e) {
            // A failed barcode, including a key that is not decimal, only logs this line. The text
            // already drawn stays, and the page is still reported as existing.
            System.out.println("Error en la impresión del ticket");
        }
        g.drawString(" ", 0, horizontal+mov+11);


        /* tell the caller that this page is part 
         of the printed document */
        return PAGE_EXISTS;
    }

}
