/*
 * Keeps one static print queue of sticker entries, each holding cantidad 1, and sends it to the
 * barcode printer in batches of thirty. Adding expands each article into one entry per unit, while
 * getQueueForTable regroups consecutive equal ids into rows with counts. printCodes can first pad
 * with nulls to start partway into a sheet. Each full batch is handed to the shared
 * BarcodePrintable and printed through a lazily built OldJavaPrinter. All state is static, so
 * every caller shares the same queue, printable and printer.
 */
package com.lanteria.cmcomercial.stickers;

import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.barcode.OldJavaPrinter;
import com.lanteria.material.components.MaterialToast;

import java.awt.print.Printable;
import java.util.ArrayList;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.krysalis.barcode4j.impl.code128.Code128Bean;

public class BarcodeController {
    private static OldJavaPrinter barcodePrinter;
    private static BarcodePrintable barcodePrintable;
    /**
     * Bindable mirror of the queue length, starting at 0 and updated after adds and prints rather
     * than on every list change.
     */
    private static IntegerProperty queueListSize;
    private static ObservableList<ArticleSale> realList;
    
    public static IntegerProperty queueListSizeProperty(){
        if(queueListSize == null){
            queueListSize = new SimpleIntegerProperty(BarcodeController.class, "queueListSize");
            queueListSize.set(0);
        }
        return queueListSize;
    }
    public static int getQueueListSize(){ return queueListSizeProperty().get(); }
    public static void setQueueListSize(int size){ queueListSizeProperty().set(size); }
    
    private static void setBarcodePrintable(BarcodePrintable bp){
        barcodePrintable = bp;
    }
    private static BarcodePrintable getBarcodePrintable(){
        if(barcodePrintable == null)
            barcodePrintable = new BarcodePrintable();
        return barcodePrintable;
    }
    private static OldJavaPrinter getBarcodePrinter(){
        if(barcodePrinter == null){
            // The anonymous printer hands back the shared printable after giving it the bean, and
            // asks R.reports for the printer name each time.
            barcodePrinter = new OldJavaPrinter(){

                @Override
                public Printable getPrintable(Code128Bean frijol) {
                    getBarcodePrintable().setBean(frijol);
                    return BarcodeController.getBarcodePrintable();
                }

                @Override
                public String getPrinter() {
                    return R.reports.getReportPrinter();
                }
            };
        }
        return barcodePrinter;
    }
    public static ObservableList<ArticleSale> getRealList(){
        if(realList == null)
            realList = FXCollections.observableArrayList();
        return realList;
    }
    public static ObservableList<ArticleSale> getBarcodeQueueList(){
        return getRealList();
    }
    /**
     * Clears the queue, converts each element with getArticleSale, then expands them by cantidad
     * like addToQueue.
     */
    public static void resetObservableQueue(ObservableList<ArticleSale> articleList){
        getRealList().clear();
        ArrayList<ArticleSale> list = new  ArrayList<>();
        for(int i=0; i<articleList.size(); i++)
            list.add(articleList.get(i).getArticleSale());
        addToQueue(list);
    }
    public static void resetQueue(ArrayList<ArticleSale> articleList){
        getRealList().clear();
        addToQueue(articleList);
    }
    /**
     * Groups consecutive queue entries with the same id into one row.
     * @return the grouped list for the table
     */
    public static ObservableList<ArticleSale> getQueueForTable(){
        // Only adjacent entries merge: queue ids A, A, B, A give rows A with cantidad 2, B with 1,
        // and A with 1.
        ObservableList<ArticleSale> tableList = FXCollections.observableArrayList();
        for(int i=0; i<getRealList().size(); i++){ 
            ArticleSale articulo = getRealList().get(i).getArticleSale();
            if(i < getRealList().size()-1){
                try{
                    // Once a run reaches the last entry, get(i+1) throws; the message is logged
                    // and the grouped row is still added, with i already at the end.
                    while(articulo.getId().equals(getRealList().get(i+1).getId())){
                        articulo.setCantidad(articulo.getCantidad()+1);
                        i++;
                    }
                }catch(IndexOutOfBoundsException ex){
                    System.err.println("List size exceeded");
                }
            }
            tableList.add(articulo);
        }
        return tableList;
    }
    /**
     * An article with cantidad 3 adds three entries with cantidad 1 each; cantidad 0 or less adds
     * none.
     */
    public static void addToQueue(ArrayList<ArticleSale> articleList){
        for(int i=0; i<articleList.size(); i++){
            ArticleSale articulo = articleList.get(i);
            for(int counter=0; counter<articulo.getCantidad(); counter++){
                ArticleSale imprimir = articulo.getArticleSale();
                imprimir.setCantidad(1);
                getRealList().add(imprimir);
            }
            
        }
        setQueueListSize(getRealList().size());
    }
    /**
     * Counts entries after expanding each by its cantidad, without changing the queue; an empty
     * queue gives 0.
     */
    private static int countQueue(){
        if(getRealList().size() > 0){
            ArrayList<ArticleSale> listaFinal = new ArrayList<>();
            for(int i=0; i<getRealList().size(); i++){
                ArticleSale articulo = getRealList().get(i);
                for(int counter=0; counter< articulo.getCantidad(); counter++){
                    ArticleSale imprimir = articulo.getArticleSale();
                    imprimir.setCantidad(1);
                    listaFinal.add(imprimir);
                }
            }
            return listaFinal.size();
        }else
            return 0;
    }
    /**
     * row and column are zero-based and say where on the first sheet printing starts.
     */
    public static void printQueue(int row, int column){
        printCodes(getRealList(), true, row, column);
    }
    public static void printQueue(){
        printCodes(getRealList(), true, -1, -1);
    }
    /**
     * Prints only full sheets of thirty; a leftover partial batch is not printed.
     */
    public static void printQueueExactly(){
        printCodes(getRealList(), false, -1, -1);
    }
    public static void printCodes(ObservableList<ArticleSale> articles, boolean printAll, int row, int column){
        int many = 0;
        ArrayList<ArticleSale> listaFinal = new ArrayList<>();
        // Adds 3*row + column nulls; row 2, column 1 adds 7, so the first sticker lands in row 2,
        // column 1. A negative row or column means no skipping.
        if(row > -1 && column > -1){
            // Skip the stickers before the given row and column
            for(int i=0; i<10; i++){
                if(i<row)
                    for(int j=0; j<3; j++)
                        listaFinal.add(null);
                if(i == row)
                    for(int j=0; j<column; j++)
                        listaFinal.add(null);
            }
        }
        if(articles.size() > 0){
            for(int i=0; i<articles.size(); i++){
                ArticleSale articulo = articles.get(i);
                for(int counter=0; counter< articulo.getCantidad(); counter++){
                    ArticleSale imprimir = articulo.getArticleSale();
                    imprimir.setCantidad(1);
                    listaFinal.add(imprimir);
                    many++;
                    // Thirty is one sheet of ten rows of three; the padding nulls count toward the
                    // first sheet, and later sheets start at the top left. setLista copies the
                    // list, so clearing it afterwards is allowed.
                    if(listaFinal.size() == 30){
                        getBarcodePrintable().setLista(listaFinal);
                        getBarcodePrinter().printOld();
                        listaFinal.clear();
                    }
                }
            }

            // With printAll, a partial last sheet is printed too; otherwise its entries are
            // dropped and subtracted from many.
            if(printAll){
                if(listaFinal.size() > 0){
                    getBarcodePrintable().setLista(listaFinal);
                    getBarcodePrinter().printOld();
                    listaFinal.clear();
                }
            }else{ //IMPRIMIR SOLO LOS QUE SE PUEDAN
                many -= listaFinal.size();
            }
            for(int i=0; i<many; i++){
            }
            // Printing does not remove entries, so the size is reset to the full queue length.
            setQueueListSize(getRealList().size());
        }else
            new MaterialToast("No hay ningún producto por imprimir").unhide();
    }

}
