/*
 * Builds a dialog for queueing articles onto a sheet of labels laid out 3 across by 10 down, then
 * printing it. Rows reach the table by index range, by barcode scan or by right-click edits, and
 * each row's quantity sets how many labels it gets. The row and column selectors and the clickable
 * sheet preview share one starting cell, and selectFromCelda repaints the preview whenever that
 * cell or the queue size changes. Pressing the positive button lays hidden spacers and then the
 * labels into a PaperBox, using the top margin stored in R by the spinner. It then hands the
 * PaperBox to FXPrinter from inside a short-lived dialog.
 */
package com.lanteria.cmcomercial.stickers;

import com.lanteria.cmcomercial.BarcodeItem;
import com.lanteria.cmcomercial.FXPrinter;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.PaperBox;
import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleListPane;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.RaisedButton;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;

public class BarcodeDialog extends MaterialConfirmDialog {
    /**
     * Preview cells indexed [row][column], with 10 entries of 3 cells each, filled by initPane in
     * reading order.
     */
    private ArrayList<VBox[]> celdaList;
    private MaterialTextField firstArticleId;
    private MaterialTextField articleLength;
    /**
     * Highlight style is appended to a cell's style and later removed by exact string replacement,
     * so both uses must stay on this same string.
     */
    private static String style="-fx-background-color: #009688; -fx-border-color: #009688 !important;";
    /**
     * Rows to print, one per distinct article id, each with its own "Cantidad" count of labels.
     */
    private MaterialTable<ArticleSale> grid;
    private MaterialSelector<Integer> columnasSelector;
    private MaterialSelector<Integer> filasSelector;
    /**
     * Adds no action of its own when the negative button is pressed.
     */
    @Override
    public void onNegativeButton() {

    }
    /**
     * Empties the table; the preview is not repainted from here.
     */
    private void clearAll(){
        grid.removeAllItems();
    }
    /**
     * Adds the articles at query-list positions start to start+length-1, so the defaults "0" and
     * "30" add positions 0 through 29; text that is not an integer throws NumberFormatException
     * out of this method.
     */
    private void addFromNumbers(){
        for(int i=Integer.parseInt(firstArticleId.getTrimmedText());i<Integer.parseInt(articleLength.getTrimmedText())+Integer.parseInt(firstArticleId.getTrimmedText());i++){
            try {
                // A position past the end of the query list throws IndexOutOfBoundsException,
                // which is caught so the loop just moves on to the next position.
                Article o = FirebaseGlobal.getArticleQuery().getQueryList().get(i);
                addArticles(o);
            }
            catch ( IndexOutOfBoundsException e){

            }
        }
    }

    @Override
    public void onPositiveButton() {
        // The PaperBox becomes both the on-screen content of the print dialog and what FXPrinter
        // receives.
        PaperBox box = new PaperBox();
        // The sheet moves down by the top margin kept with the spinner.
        Insets padding = box.getPadding();
        box.setPadding(new Insets(padding.getTop() + R.getBarcodeUpperMargin(), padding.getRight(), padding.getBottom(), padding.getLeft()));
        int label = 0;
        // Hidden labels keep their space, so printing starts at the row and column chosen above.
        int start = (filasSelector.getValue().intValue()-1)*3 + columnasSelector.getValue().intValue()-1;
        // Each spacer reuses the first row's data only to build a BarcodeItem of the right size,
        // so spacers are added only when the table has at least one row; with an empty table
        // nothing is added at all.
        for(;!grid.getItemList().isEmpty() && label<start;label++){
            BarcodeItem blank = new BarcodeItem(grid.getItemList().get(0),label%3);
            blank.setVisible(false);
            box.getChildren().add(blank);
        }
        for(int i=0;i<grid.getItemList().size();i++){
            ArticleSale sale = grid.getItemList().get(i);
            // One label for each of the row's "Cantidad". Column slot cycles 0, 1, 2 with the
            // label order. For example, the fifth label gets 1.
            for(long n=0;n<sale.getCantidad();n++){
                int dif = label++%3;
                box.getChildren().add(new BarcodeItem(sale,dif));
            }
        }

        // The dialog is only a carrier: showing it is what triggers the print in onDialogShown.
        MaterialConfirmDialog dialog = new MaterialConfirmDialog("Hola", "", "Aceptar") {
            @Override
            public void onDialogShown() {
                // Deferring with runLater lets the show finish before the FXPrinter is built and
                // the dialog is dismissed.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Failures in the FXPrinter constructor are only logged, and the
                            // dialog then stays open because dismiss is never reached.
                            FXPrinter pathOptions = new FXPrinter(box);
                            dismiss();
                        } catch (NoSuchMethodException ex) {
                            Logger.getLogger(ArticleListPane.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (InstantiationException ex) {
                            Logger.getLogger(ArticleListPane.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (IllegalAccessException ex) {
                            Logger.getLogger(ArticleListPane.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (InvocationTargetException ex) {
                            Logger.getLogger(ArticleListPane.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });
            }

            @Override
            public void onDialogHidden() {

            }

            @Override
            public void onDialogKeyReleased(KeyEvent event) {

            }

            @Override
            public void onDialogKeyPressed(KeyEvent event) {

            }
        };
        dialog.setCustomContent(box);
        dialog.unhide();
    }

    // Highlights the cells that the queued labels will fill, starting at (row, column)
    private void selectFromCelda(int row,int column,boolean updateSelectors){
       // Clears every cell first by cutting the highlight string out of its style, so cells from
       // an earlier start point don't stay marked.
       for(int i=0;i<10;i++)
        for(int j=0;j<3;j++){

            VBox celda = celdaList.get(i)[j];
            celda.setStyle(celda.getStyle().replace(style,""));
        }
       // Marks cells in reading order from (row, column) until the queue size is reached or the
       // sheet ends; for example, starting at zero-based row 9, column 1 with a queue of 5 marks
       // only two cells.
       int counter =0;
       for(int i=row;i<10;i++){
           if(i==row)
           for(int j=column;j<3;j++){
               if(counter<BarcodeController.getQueueListSize()) {
                   VBox celda = celdaList.get(i)[j];
                   celda.setStyle(celda.getStyle()+style);
                   counter++;
               }
           }
           else
               for(int j=0;j<3;j++){
                   if(counter<BarcodeController.getQueueListSize()) {
                       VBox celda = celdaList.get(i)[j];
                       celda.setStyle(celda.getStyle() + style);
                       counter++;
                   }
               }
       }
      // Only a cell click passes true; the selectors call this with false because they already
      // hold the new value.
      if(updateSelectors) {
          columnasSelector.getSelectionModel().select(new Integer(column + 1));
          filasSelector.getSelectionModel().select(new Integer(row + 1));
      }
    }

    /**
     * Builds the whole content: the position selectors, the preview sheet, the range and scan
     * inputs, the margin spinner, the buttons and the table.
     */
    private void initPane(){

        setDialogWidth(1080);
        MaterialLabel filasLabel = new MaterialLabel("Fila inicial");

        // A change repaints the preview only once the other selector has a value, since both are
        // needed to locate the start cell.
        filasSelector = new MaterialSelector<Integer>() {
            @Override
            public String getDataString(Integer integer) {
                return integer.toString();
            }

            @Override
            public void onSelectionChange(Integer integer) {
                if(columnasSelector.getSelectionModel().getSelectedItem()!=null){
                    selectFromCelda(integer.intValue()-1,columnasSelector.getValue()-1,false);
                }
            }
        };
        filasSelector.setLabel(filasLabel);
        // Items are 1-based (rows 1 to 10), and every caller subtracts 1 before indexing
        // celdaList.
        for(int i=0;i<10;i++)
            filasSelector.addItem(i+1);
        VBox filasBox = new VBox(filasLabel,filasSelector);

        MaterialLabel columnasLabel = new MaterialLabel("Columna inicial");
        columnasSelector = new MaterialSelector<Integer>() {
            @Override
            public String getDataString(Integer integer) {
                return integer.toString();
            }

            @Override
            public void onSelectionChange(Integer integer) {
                if(filasSelector.getSelectionModel().getSelectedItem()!=null){
                    selectFromCelda(filasSelector.getValue().intValue()-1,integer.intValue()-1,false);
                }
            }
        };
        columnasSelector.setLabel(columnasLabel);
        // Columns 1 to 3, matching the three cells per preview row.
        for(int i=0;i<3;i++)
            columnasSelector.addItem(i+1);
        VBox columnasBox = new VBox(columnasLabel,columnasSelector);
        // Fixed-size white box standing in for the physical sheet; it holds 10 rows of three 85 by
        // 33 cells, each padded by 6.
        VBox hoja= new VBox();
        hoja.setMinWidth(255);
        hoja.setMaxWidth(255);
        hoja.setMinHeight(330);
        hoja.setMaxHeight(330);
        hoja.setStyle(hoja.getStyle()+"-fx-background-color: white; -fx-border-color: black; -fx-border-width: 2px;");
        filasSelector.setPrefWidth(100);
        columnasSelector.setPrefWidth(100);
        filasBox.setPadding(new Insets(0,12,0,0));
        celdaList = new ArrayList<>();
        for(int i=0;i<10;i++) {
            HBox fila = new HBox();

            VBox[] celdas = new VBox[3];
            // Row and column are captured per cell so that each click handler reports its own
            // zero-based position.
            Integer row=new Integer(i);
            for (int j = 0; j < 3; j++) {
                VBox celda = new VBox();
                celda.setStyle(celda.getStyle() + "-fx-border-color: black; -fx-border-width: 1px;");
                celda.setPrefWidth(85);
                celda.setPrefHeight(33);
                Integer column = new Integer(j);
                celda.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        // Passes true so that a click on the preview also moves both selectors to
                        // that cell.
                        selectFromCelda(row,column,true);
                    }
                });

                VBox celdaContainer= new VBox(celda);
                celdaContainer.setPadding(new Insets(6));
                celdas[j] = celda;
                fila.getChildren().add(celdaContainer);
            }
            celdaList.add(celdas);
            hoja.getChildren().add(fila);
        }


        firstArticleId = new MaterialTextField("Inicio");
        MaterialTextField barcodeField = new MaterialTextField("Barcode scan");
        // Enter in the scan field looks up the article by barcode and either adds it or shows a
        // 10-second toast; the field is emptied in both cases, ready for the next scan.
        barcodeField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Article art = FirebaseGlobal.findArticleByBarcode(barcodeField.getTrimmedText());
                if(art!=null)
                    addArticles(art);
                else
                    new MaterialToast("Error! Article not found!",10000).unhide();
                barcodeField.setText("");
            }
        });
        articleLength = new MaterialTextField("Length");
        firstArticleId.setText("0");
        articleLength.setText("30");

        HBox dBox = new HBox(firstArticleId,articleLength);
        HBox posicionBox = new HBox(filasBox,columnasBox);
        posicionBox.setPadding(new Insets(0,0,12,0));
        // Integer spinner from 0 to 100, starting from the stored margin truncated to an int.
        SpinnerValueFactory svf = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 100);

        svf.setValue((int) R.getBarcodeUpperMargin().doubleValue());

        // Each change is written straight to R, where onPositiveButton reads it back as the
        // sheet's extra top padding.
        svf.valueProperty().addListener(new ChangeListener<Object>() {
            @Override
            public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
                Double valor = Double.parseDouble(newValue.toString());
                R.setBarcodeUpperMargin(valor);
            }
        });
        Spinner s = new Spinner(svf);
        s.getStyleClass().add("split-arrows-horizontal");
        s.setEditable(true);
        s.setPrefWidth(200);
        RaisedButton agregarButton = new RaisedButton("Agregar");
        agregarButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                addFromNumbers();
            }
        });
        RaisedButton limpiarButton = new RaisedButton("Limpiar");
        limpiarButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                clearAll();
            }
        });
        VBox rootBox = new VBox(posicionBox, dBox, agregarButton,barcodeField,limpiarButton,s);
        MaterialTextField articleSearchText= new MaterialTextField("Busca un artículo");
        grid = new MaterialTable<ArticleSale>() {
            @Override
            public void onItemClicked(ArticleSale article, MouseEvent event) {
                // Only a secondary-button click opens the menu, which offers a quantity editor and
                // a "Quitar" entry for that row.
                if(event.getButton().equals(MouseButton.SECONDARY)){
                    MaterialDropdownMenu menu= new MaterialDropdownMenu(event.getScreenX(),event.getScreenY());
                    MaterialTextField field = new MaterialTextField("Cantidad");
                    field.lockLetters();
                    field.setText(Focus.generico.format(article.getCantidad()));
                    field.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            // Empty text shows an error and keeps the menu open; otherwise the
                            // text is parsed as a long, which sets how many labels this row
                            // prints.
                            if(field.getTrimmedText().equals("")){
                                field.setErrorText("Escribe una cantidad");
                                field.showError();
                            }
                            else{
                                article.setCantidad(Long.parseLong(field.getTrimmedText()));
                                menu.hideMenu();
                            }
                        }
                    });
                    field.setPadding(new Insets(8,12,8,12));
                    menu.addNodeAsItem(field);
                    menu.addItem(new MaterialDropdownMenuItem("Quitar") {
                        @Override
                        public void onItemClick() {
                            // Removes just this row; its quantity no longer adds any labels.
                            removeItem(article);
                        }
                    });
                    menu.unhide();
                }
            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

            }
        };
        grid.setPrefHeight(350);
        grid.getTable().setPrefHeight(350);
        grid.getTable().getColumns().add(new MaterialTableColumn("Cantidad",50,"cantidad"));
        grid.getTable().getColumns().add(new MaterialTableColumn("Código",180,"codigoEmpaque"));
        grid.getTable().getColumns().add(new MaterialTableColumn("Descripción",450,"description"));
        grid.getTable().getColumns().add(new MaterialTableColumn("Contenido",200,"contenido"));
        // Repaints the preview whenever the queue size changes, reusing the current selector
        // values.
        BarcodeController.queueListSizeProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                selectFromCelda(filasSelector.getValue().intValue()-1,columnasSelector.getValue().intValue()-1,false);
            }
        });
        VBox tableBox = new VBox( grid);
        tableBox.setPadding(new Insets(16));
        HBox rootReal = new HBox(rootBox,tableBox);


        // Rows are selected first, while the column selector is still empty, so only the column
        // selection at the next line triggers the first repaint, at cell (0, 0).
        filasSelector.getSelectionModel().select(0);
        columnasSelector.getSelectionModel().select(0);
        setCustomContent(rootReal);

    }

    public BarcodeDialog() {
        // Sets the title, the message, "Imprimir" as the positive button and "Cancelar" as the
        // negative one; the content is built right after.
        super("Imprimir Códigos", "Edita lo que necesites cambiar antes de imprimir:", "Imprimir", "Cancelar");
        initPane();
    }

    @Override
    public void onDialogShown() {

    }

    @Override
    public void onDialogHidden() {

    }

    @Override
    public void onDialogKeyReleased(KeyEvent event) {

    }

    @Override
    public void onDialogKeyPressed(KeyEvent event) {

    }
    /**
     * Increments the quantity of a row that has the same id, or else appends the article's sale
     * form with quantity 1; for example, scanning the same code three times gives one row with
     * quantity 3. The result is always true.
     */
    public boolean addArticles(Article article){
        for(int i=0;i<grid.getTable().getItems().size();i++){
            ArticleSale art = grid.getTable().getItems().get(i);
            if(art.getId().equals(article.getId())){
                art.setCantidad(art.getCantidad()+1L);
                return true;
            }
        }
        ArticleSale s = article.getArticleSale();
        s.setCantidad(1L);
        grid.addItem(s);
        return true;
    }
}
