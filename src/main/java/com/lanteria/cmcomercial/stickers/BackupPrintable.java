/*
 * Draws up to thirty labels on one sheet, ten rows of three, each showing an article's
 * description, contents, today's date, the point-of-sale price and, when present, a Code 128
 * barcode of its package code. A caller sets the barcode settings and the list, then the printing
 * system calls print. List position k maps to row k/3 and column k%3. Null entries and positions
 * past the list's end leave their slot blank, which lets a caller skip stickers already used on a
 * sheet.
 */
package com.lanteria.cmcomercial.stickers;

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
import org.velvezo.Focus;

public class BackupPrintable implements Printable{
    /**
     * Columns are 200 points apart; rows use 75 points minus 2.5 per row, as the y formula in
     * print shows.
     */
    private final int LABEL_HORIZONTAL_DISTANCE = 200;
    private final int LABEL_VERTICAL_DISTANCE = 75;
    /**
     * Built on the first barcode and then reused, with only its Graphics2D swapped for each label.
     */
    private Java2DCanvasProvider canvas;
    private ArrayList<ArticleSale> lista;
    private Code128Bean bean;
    
    /**
     * Leaves bean and list null; with a null list, print draws no labels.
     */
    public BackupPrintable(){
        
    }
    public BackupPrintable(Code128Bean bean){
        this(bean, null);
    }
    public BackupPrintable(Code128Bean bean, ArrayList<ArticleSale> lista){
        setBean(bean);
        this.lista = lista;
    }
    
    /**
     * Copies the given entries into a new list, nulls included, because nulls mark blank slots. A
     * null argument throws. Each position and id is logged to standard output.
     */
    public void setLista(ArrayList<ArticleSale> lista){
        if(this.lista != null)
            this.lista.clear();
        this.lista = new ArrayList<>();
        for(int i=0; i<lista.size(); i++){
            this.lista.add(lista.get(i));
            if(lista.get(i) == null)
                System.out.println("null "+i);
            else
                System.out.println(lista.get(i).getId()+" "+i);
        }
    }
    public void setBean(Code128Bean bean){
        this.bean = bean;
    }
    /**
     * One Paper is reused for every slot; only its imageable area changes before it is set on the
     * PageFormat.
     */
    private Paper myPaper = new Paper();
    @Override
    public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
        // Only page 0 exists, so the first 30 entries are drawn on a single sheet.
        if (page > 0)
            return NO_SUCH_PAGE;
       // k advances for every slot, filled or blank, so list position k stays tied to the same
       // grid position.
       int k = 0; 
       // 10 rows of 3 labels each
       for(int j=0; j<10; j++){
            
            // Each column draws on its own copy of g, so the translate for one label does not
            // shift the next one.
            Graphics[] gArray = new Graphics[3];
            gArray[0] = g.create(); 
            gArray[1] = g.create();
            gArray[2] = g.create();
            for (int i=0; i<3; i++){
                ArticleSale article = null;;
                if(lista != null){
                    // An index past the end of the list is treated as a blank slot, so short lists
                    // leave the rest of the sheet empty.
                    try{
                        article = lista.get(k);
                    }catch(IndexOutOfBoundsException ex){
                        article = null;
                    }
                }
                
                if(article != null){
                    // The slot origin is x = 200*i + 20, y = 72.5*j + 54; for example, row 2,
                    // column 1 gives x 220 and y 199. The 800 by 800 size only has to be large
                    // enough not to clip a label.
                    myPaper.setImageableArea(
                    i*LABEL_HORIZONTAL_DISTANCE+20, 
                    j*LABEL_VERTICAL_DISTANCE-j*2.5+54, 
                    800, 800);
                    pf.setPaper(myPaper);

                    Graphics2D g2d = (Graphics2D) gArray[i];
                    // Moves the drawing origin to the slot, so all the coordinates below are
                    // offsets inside one label.
                    g2d.translate(pf.getImageableX(), pf.getImageableY());
                    
                    gArray[i].setFont(gArray[i].getFont().deriveFont(9f));
                    gArray[i].setFont(gArray[i].getFont().deriveFont(Font.BOLD));
                    gArray[i].drawString(article.getDescription(), 8, 20);
                    gArray[i].setFont(gArray[i].getFont().deriveFont(Font.PLAIN));
                    
                    if(article.getContenido() != null)
                        gArray[i].drawString(article.getContenido(), 8, 31);
                    gArray[i].setFont(gArray[i].getFont().deriveFont(7.5f));
                    gArray[i].setFont(gArray[i].getFont().deriveFont(8f));
                    
                    String brand = "";
                    if(article != null)
                        brand = "CMComercial";
                    gArray[i].setFont(gArray[i].getFont().deriveFont(7f));
                    // Today's date is printed on every label, not a date taken from the article.
                    gArray[i].drawString(Dates.getToday().getSpanishTextDate("-", 3, true), 12, 49);
                    gArray[i].setFont(gArray[i].getFont().deriveFont(13f));
                    gArray[i].drawString(Focus.moneda.format(article.getPrecioPuntoVenta()), 90, 49);

                    brand = "";
                    // The barcode library draws through this canvas, so it must point at the
                    // current label's Graphics2D before generation.
                    if(canvas == null)
                        canvas = new Java2DCanvasProvider(g2d, 0);
                    else
                        canvas.setGraphics2D(g2d);
                    // Make the Graphics2D generate the code
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            
                    // Any exception from barcode generation is caught and ignored, so that label
                    // keeps its text without a code and the sheet still prints.
                    try {
                        // Save the initial transformation
                        AffineTransform baktrans = g2d.getTransform();
                        try {
                            g2d.setColor(Color.black);
                            bean.setFontSize(5);
                            bean.setBarHeight(7);
                            // A barcode is only drawn when the article has a package code; its
                            // font size 5 and bar height 7 are set on the shared bean every time.
                            if(article.getCodigoEmpaque() != null){
                                bean.generateBarcode(canvas, article.getCodigoEmpaque());
                            }
                            
                        } finally {
                                // Restore the original transformation
                            g2d.setTransform(baktrans);
                        }
                    } catch (Exception e) {
                        
                    }
                }
                    
                k++;
                System.out.println("Printed: "+i+", "+k);
            }
        }
       return PAGE_EXISTS;
    }
}
