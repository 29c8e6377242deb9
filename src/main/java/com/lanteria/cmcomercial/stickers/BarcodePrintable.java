/*
 * Draws labels for the Java2D printing API, 30 per page in 3 columns by 10 rows. Each label has
 * the description, the contents, a fixed shop line, today's date and a Code 128 barcode drawn by
 * barcode4j. Articles come from the constructor or from setLista, and the bean must be set before
 * print is called.
 */
package com.lanteria.cmcomercial.stickers;

import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;

import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.output.java2d.Java2DCanvasProvider;
import org.velvezo.Dates;

public class BarcodePrintable implements Printable {
    /**
     * Horizontal step of 200 between columns; the vertical step of 75 is reduced by 2.5 for each
     * row in print.
     */
    private final int LABEL_HORIZONTAL_DISTANCE = 200;
    private final int LABEL_VERTICAL_DISTANCE = 75;
    /**
     * Created on the first drawn label and then pointed at each new Graphics2D, so one canvas
     * serves every label.
     */
    private Java2DCanvasProvider canvas;
    private ArrayList<Article> lista;
    private Code128Bean bean;

    public BarcodePrintable(){

    }
    public BarcodePrintable(Code128Bean bean){
        this(bean,null);
    }
    public BarcodePrintable(Code128Bean bean, ArrayList<Article> lista){
        setBean(bean);
        this.lista=lista;
    }
    /**
     * Replaces the list with a new one holding the given entries in order, null ones included, and
     * writes each entry's id (or "null") and index to standard output; the old list object is
     * emptied first.
     */
    public void setLista(ArrayList<ArticleSale> lista){
        if(this.lista!=null)
            this.lista.clear();
        this.lista=new ArrayList<>();
        for(int i=0;i<lista.size();i++) {
            Article get = lista.get(i);
            this.lista.add(get);
            if(lista.get(i)==null)
                System.out.println("null "+i);
            else
                System.out.println(lista.get(i).getId()+" "+i);
        }
    }
    public void setBean(Code128Bean bean){
        this.bean=bean;
    }
    private Paper myPaper = new Paper();
    @Override
    public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
        // Page 0 always exists; later pages exist while entries remain. k starts at page*30, so
        // each page draws its own 30 entries.
        if (page > 0 && (lista == null || page * 30 >= lista.size())) {
            return NO_SUCH_PAGE;
        }
        // k is the position in the list; on page 1, for example, the cells use entries 30 to 59.
        int k=page*30;
        for(int j=0;j<10;j++)
            for(int i=0;i<3;i++,k++) {
                Article article = null;
                if(lista!=null) {
                    try {
                        // A position past the end of the list yields no article, so the remaining
                        // cells on the last page stay blank; with no list at all, page 0 prints
                        // empty.
                        article = lista.get(k);
                    } catch (IndexOutOfBoundsException ex) {
                        article = null;
                    }
                }
                if (article != null) {
                    // Label origin: column i, row j lands at x = i*200+20 and y = j*72.5 plus the
                    // stored top margin, so for example i=1, j=2 gives x=220 and y=145 plus the
                    // margin.
                    myPaper.setImageableArea(i*LABEL_HORIZONTAL_DISTANCE+20, j*LABEL_VERTICAL_DISTANCE-j*2.5+ R.getBarcodeUpperMargin(), 400, 400);
                    pf.setPaper(myPaper);
                    /* User (0,0) is typically outside the imageable area, so we must
                     * translate by the X and Y values in the PageFormat to avoid clipping
                     */
                    Graphics graphic = g.create();
                    Graphics2D g2d;
                    g2d = (Graphics2D) graphic;
                    // Moves the origin to this label's corner, so the text and barcode coordinates
                    // below are relative to the label.
                    g2d.translate(pf.getImageableX(), pf.getImageableY());
                    graphic.setFont(graphic.getFont().deriveFont(10f));
                    graphic.setFont(graphic.getFont().deriveFont(Font.BOLD));
                    graphic.drawString(article.getDescription(), 90, 8);
                    graphic.setFont(graphic.getFont().deriveFont(Font.PLAIN));
                    if(article.getContenido()!=null)
                        graphic.drawString(article.getContenido(),90,8+11);
                    graphic.setFont(graphic.getFont().deriveFont(7.5f));
                    graphic.setFont(graphic.getFont().deriveFont(8.0f));
                    String ZAPA ="";
                    if(article!=null)
                        ZAPA="CMComercial";
                    graphic.drawString(ZAPA,12,49);
                    graphic.setFont(graphic.getFont().deriveFont(7f));
                    graphic.drawString(Dates.getToday().getSpanishTextDate("/",3,true),90,49);
                    graphic.setFont(graphic.getFont().deriveFont(9.0f));
                    ZAPA="";
                    if (canvas == null) {
                        this.canvas=new Java2DCanvasProvider(g2d, 0);
                    } else {
                        canvas.setGraphics2D(g2d);
                    }
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    try {
                        // The barcode drawing can change the transform, so it is saved and
                        // restored in finally before the next label.
                        AffineTransform baktrans = g2d.getTransform();
                        try {
                            g2d.setColor(Color.BLACK);
                            bean.setFontSize(5.0);
                            bean.setBarHeight(34.0);
                            // Any exception from barcode generation is swallowed by the catch
                            // below, so one bad code leaves that label without a barcode and the
                            // page keeps printing.
                            if(article.getCodigoEmpaque()!=null)
                                bean.generateBarcode(canvas, article.getCodigoEmpaque());
                        } finally {
                            g2d.setTransform(baktrans);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        return PAGE_EXISTS;
    }
}
