/*
 * Builds a detail panel for one sale. reload fills a vertical box with the total, the creation
 * date, the credit days, a due-date line, the profit margin, a status box, the seller and a table
 * of the sale's articles. It also puts at most one step-confirmation button in the bottom slot.
 * The constructor stores the sale and the outer pane and calls reload once, while processDialog
 * and authorizeDialog change the sale's status, push it with updateToFirebase and call reload
 * again so the panel is rebuilt from the updated sale. The shared changeListener refreshes
 * whichever table the ventaTable field currently holds, so it keeps working after reload swaps in
 * a new table.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.venta.StatusChange;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;
import org.velvezo.Focus;

public class VentaGeneralInfo extends BorderPane {

    /**
     * The sale being shown; reload reads it and the two dialogs change it, so every redraw
     * reflects its latest in-memory state.
     */
    private Venta venta;

    /**
     * Holds all of reload's content; reload clears it first, so repeated reloads replace the rows
     * instead of stacking them.
     */
    private VBox rootBox;   
    /**
     * Recreated on every reload; initColumns and the change listener both go through this field,
     * so it must be assigned before initColumns runs.
     */
    private MaterialTable<ArticleSale> ventaTable;
    /**
     * Registered on the description and price properties of each article shown; a change in either
     * repaints every row, including the price line in the article column.
     */
    private ChangeListener changeListener = new ChangeListener() {

        @Override
        public void changed(ObservableValue observable, Object oldValue, Object newValue) {
            ventaTable.getTable().refresh();
        }
    };

    /**
     * Outer container supplied by the caller; the packing button swaps its center for an
     * ArmadoPane.
     */
    private BorderPane borderPane;

    /**
     * Builds the column set for ventaTable; it reads the ventaTable field, so reload creates the
     * table before calling it, and each call adds fresh columns to that new table.
     */
    private void initColumns() {

        MaterialTableColumn idColumn = new MaterialTableColumn("ID");
        idColumn.setMinWidth(70);
        // PropertyValueFactory finds the value by name on each row object, so if the row type has
        // no matching property or getter, the column shows empty cells.
        idColumn.setCellValueFactory(new PropertyValueFactory<>("id"));

        MaterialTableColumn nameColumn = new MaterialTableColumn("Descripción");
        nameColumn.setPrefWidth(400);
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("description"));

        MaterialTableColumn cantidadColumn = new MaterialTableColumn("C.");
        cantidadColumn.setPrefWidth(60);
        cantidadColumn.setCellValueFactory(new PropertyValueFactory<>("cantidad"));        

        MaterialTableColumn importeColumn = new MaterialTableColumn("Importe");
        importeColumn.setMinWidth(100);
        importeColumn.setCellValueFactory(new PropertyValueFactory<>("importe"));

        idColumn.setCellFactory(column -> {
            return new TableCell<Article, String>() {

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);

                    // Recycled cells must clear their text here, otherwise a cell reused for an
                    // empty slot would keep showing an earlier row's value.
                    if (item == null || empty) {
                        setText(null);
                    } else {
                        setStyle("-fx-text-fill: " + MaterialColor.material.INDIGO.getStandardWebCode() + "; -fx-font-size:15px;");
                        setText(item);
                    }
                }
            };
        });

        nameColumn.setCellFactory(column -> {
            return new TableCell<Article, String>() {

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item == null || empty) {
                        setText(null);
                    } else {
                        setStyle("-fx-font-size:17px;");
                        setText(item);
                    }
                }
            };
        });
        
        cantidadColumn.setCellFactory(column -> {
            return new TableCell<Article, Long>() {

                @Override
                protected void updateItem(Long item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item == null || empty) {
                        setText(null);
                    } else {
                        setStyle("-fx-text-fill: " + MaterialColor.material.TEAL.getStandardWebCode() + "; -fx-font-size:16px;");
                        // Concatenation turns the Long into its decimal text, so 3 is shown as
                        // "3".
                        setText(item + "");
                    }
                }
            };
        });
        

        importeColumn.setCellFactory(column -> {
            return new TableCell<Article, Double>() {
                
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item == null || empty) {
                        setText(null);
                    } else {
                        // Amounts go through the shared currency format in Focus, the same one the
                        // panel uses for the total.
                        setText(Focus.moneda.format(item));
                    }
                }
            };
        });

        TableColumn<ArticleSale, ArticleSale> parentColumn = new TableColumn<>("Artículo");
        
        parentColumn.setPrefWidth(300);
        // Passes the whole row object as the cell value, so the cell factory below can read
        // several properties of the same ArticleSale.
        parentColumn.setCellValueFactory((TableColumn.CellDataFeatures<ArticleSale, ArticleSale> cellData) -> new ReadOnlyObjectWrapper(cellData.getValue()));

        parentColumn.setCellFactory((TableColumn<ArticleSale, ArticleSale> column) -> {

            return new TableCell<ArticleSale, ArticleSale>() {

                private VBox graphic = new VBox();
                private MaterialDisplayText nameLabel = new MaterialDisplayText("");
                private MaterialDisplayText parentLabel;

                {
                    nameLabel.setFontSize(19);
                    nameLabel.setColorCode(MaterialColor.material.BLACK_87);

                    parentLabel = new MaterialDisplayText("");
                    parentLabel.setFontSize(16);
                    parentLabel.setColorCode(MaterialColor.material.BLACK_54);

                    graphic.getChildren().addAll(nameLabel, parentLabel);
                    // Only the two-line graphic is drawn; any text set on the cell is not
                    // displayed.
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);                    
                }

                private final Label createLabel(String color) {
                    Label label = new Label();
                    VBox.setVgrow(label, Priority.ALWAYS);
                    label.setMaxWidth(Double.MAX_VALUE);
                    label.setAlignment(Pos.CENTER);
                    return label;
                }
                
                @Override
                public void updateItem(ArticleSale article, boolean empty) {
                    super.updateItem(article, empty);
                    // Cells with no row receive a null item and lose their graphic through this
                    // branch.
                    if (article == null) {
                        setGraphic(null);
                    } else {
                        
                        // Removing before adding keeps one registration per article even when the
                        // same article is rendered again, so a single change triggers one refresh
                        // instead of one per past render.
                        article.descriptionProperty().removeListener(changeListener);
                        article.precioProperty().removeListener(changeListener);
                        
                        article.descriptionProperty().addListener(changeListener);
                        article.precioProperty().addListener(changeListener);
                        
                        nameLabel.setText(article.getDescription());
                        // The second line shows getImportePrecio through the shared currency
                        // format.
                        parentLabel.setText("Importe precio: " + Focus.moneda.format(article.getImportePrecio()));                        
                        
                        setGraphic(graphic);
                    }
                }
            };
        });

        ventaTable.getTable().getColumns().addAll(cantidadColumn, parentColumn);
    }
    
    /**
     * Rebuilds the whole panel from venta; runs from the constructor and again after each
     * confirmed status change.
     */
    private void reload(){
        
        // Clearing first lets the dialogs call reload again without duplicating rows.
        rootBox.getChildren().clear();
        
        MaterialDisplayText totalLabel = new MaterialDisplayText("Total");                
        MaterialDisplayText total = new MaterialDisplayText("");
        total.setFontSize(22);
        total.setText(Focus.moneda.format(venta.getImporteTotal()));
        total.setColorCode(MaterialColor.material.BLACK_87);                

        MaterialDisplayText creadaLabel = new MaterialDisplayText("Creada");
        MaterialDisplayText hora = new MaterialDisplayText(venta.getHour().getAndroidLikeFormat());
        MaterialDisplayText fecha = new MaterialDisplayText(venta.getDate().getFullSpanishDate());
        
        // Shows the relative age as visible text, with the exact hour and the full date in the
        // tooltip.
        MaterialDisplayText fullDate = new MaterialDisplayText(Dates.timeAgo(venta.getLongTimeStamp()));        
        MaterialTooltip fullTooltip = new MaterialTooltip(fullDate);
        fullTooltip.setText(venta.getHour().getAndroidLikeFormat().trim() + "\n" + venta.getDate().getFullSpanishDate());

        // Today and yesterday replace the long date; any other day keeps the getFullSpanishDate
        // text.
        if(venta.getDate().equals(Dates.getToday())){
            fecha.setText("Hoy");
        }
        else if(venta.getDate().equals(Dates.getToday().getYesterday())){
            fecha.setText("Ayer");
        }
                
        hora.setFontSize(17);
        fecha.setFontSize(17);
        
        hora.setColorCode(MaterialColor.material.GREEN);
        fecha.setColorCode(MaterialColor.material.GREEN);
        
        // getDifference drives the due text: -3 gives "Venció hace 3 días", -1 gives the singular
        // "día", 0 gives "Vence hoy", and 5 keeps "Vence en 5 días".
        MaterialDisplayText diasLabel = new MaterialDisplayText(venta.getDias() + " días de crédito");                
        MaterialDisplayText vence = new MaterialDisplayText("Vence en " + venta.getDifference() + " días");
        
        if(venta.getDifference() < 0){
            if(venta.getDifference() == -1){
                vence.setText("Venció hace " + Focus.entero.format(Math.abs(venta.getDifference())) + " día");
            }
            else{
                vence.setText("Venció hace " + Focus.entero.format(Math.abs(venta.getDifference())) + " días");
            }
        }    
        else{
            if(venta.getDifference() == 0){
                vence.setText("Vence hoy");
            }
            else if(venta.getDifference() == 1){
                vence.setText("Vence en mañana");
            }
        }
        
        totalLabel.setPadding(new Insets(0, 12, 0, 0));
        
        HBox totalBox = new HBox(totalLabel, total);
        totalBox.setAlignment(Pos.CENTER_LEFT);
        HBox creadaBox = new HBox(creadaLabel, fecha, hora, fullDate);
        creadaBox.setAlignment(Pos.CENTER_LEFT);
        rootBox.getChildren().addAll(totalBox, creadaBox, diasLabel, vence);
        
        MaterialDisplayText margenText = new MaterialDisplayText("");        
        // The margin is total price over summed cost, times 100, minus 100. With a total of 150
        // and 2 units costing 50 each, costoTotal is 100 and the percentage format receives 50.
        double precioTotal = venta.getImporteTotal();
        double costoTotal = 0;
        
        for(ArticleSale sale : venta.getArticles()){
            costoTotal += (sale.getCosto() * sale.getCantidad());
        }                
        
        margenText.setText(Focus.porcentaje.format(precioTotal / costoTotal * 100 - 100));
        margenText.setColorCode(MaterialColor.material.BLACK_87);
        margenText.setFontSize(16);
        
        MaterialIconButton margenButton = new MaterialIconButton();
        margenButton.setIcon("/ic_ganancia.png");
        margenButton.setColorCode(MaterialColor.material.GREEN);
        
        MaterialTooltip margenTooltip = new MaterialTooltip("Margen de ganancia", margenButton);
        
        HBox margenBox = new HBox(margenButton, margenText);
        margenBox.setAlignment(Pos.CENTER_LEFT);
        rootBox.getChildren().addAll(margenBox);
        
        rootBox.getChildren().addAll(new VentaStatusBox(false, venta));
        
        MaterialDisplayText usuarioLabel = new MaterialDisplayText("Vendedor");        
        usuarioLabel.setPadding(new Insets(0, 12, 0, 0));
        
        MaterialDisplayText usuarioText = new MaterialDisplayText(venta.getUser().getName());        
        usuarioText.setColorCode(MaterialColor.material.BLACK_87);
        
        MaterialIconButton usuarioButton = new MaterialIconButton();
        usuarioButton.setIcon("/providers.png");
        usuarioButton.setColorCode(MaterialColor.material.INDIGO);
        
        MaterialTooltip usuarioTooltip = new MaterialTooltip("Vendedor", usuarioButton);
        
        HBox userBox = new HBox(usuarioButton, usuarioText);
        userBox.setAlignment(Pos.CENTER_LEFT);
        rootBox.getChildren().addAll(userBox);
        
        // This later call overrides the BLACK_87 set above, so the seller name is drawn in
        // BLACK_54.
        usuarioText.setColorCode(MaterialColor.material.BLACK_54);

        // A missing status change throws here; the catch then offers the button for that step.
        try{            
            StatusChange c = venta.getStatusChange("armada");
            
            System.out.println(c.toString());
        }
        catch(NullPointerException ex){
            
            // Clicking replaces the outer pane's center with the packing screen for this sale.
            RaisedButton authButton = new RaisedButton("Confirmar armado");
            authButton.setOnAction(new EventHandler<ActionEvent>() {               

                @Override
                public void handle(ActionEvent event) {

                    borderPane.setCenter(new ArmadoPane(venta));
                }
            });
            
            // The button is built whenever its step is missing, but it is placed only when the
            // status equals the step before it. Since the status is a single value, at most one of
            // the three blocks places its button.
            if(venta.getStatus().equalsIgnoreCase("autorizada")){
                setBottom(authButton);
            }
            
            authButton.setColorCode(MaterialColor.material.INDIGO);
        }

        
        try{            
            StatusChange c = venta.getStatusChange("enviada");
            
            System.out.println(c.toString());
        }
        catch(NullPointerException ex){
            
            // Sending goes through processDialog, which asks for an invoice folio or for a yes/no
            // confirmation depending on the sale type.
            RaisedButton authButton = new RaisedButton("Confirmar envío");
            authButton.setOnAction(new EventHandler<ActionEvent>() {               

                @Override
                public void handle(ActionEvent event) {
                    
                    processDialog();
                }
            });
            
            if(venta.getStatus().equalsIgnoreCase("armada")){
                setBottom(authButton);
            }
            
            authButton.setColorCode(MaterialColor.material.BLUE);
        }
        
        
        try{            
            StatusChange c = venta.getStatusChange("entregada");
            
            System.out.println(c.toString());
        }
        catch(NullPointerException ex){
            
            RaisedButton authButton = new RaisedButton("Confirmar entrega");
            authButton.setOnAction(new EventHandler<ActionEvent>() {               

                @Override
                public void handle(ActionEvent event) {

                    
                }
            });
            
            // Delivery confirmation is offered once the sale's status is enviada.
            if(venta.getStatus().equalsIgnoreCase("enviada")){
                setBottom(authButton);
            }
            
            authButton.setColorCode(MaterialColor.material.INDIGO);
        }
       
        
        // A new table per reload; its row-click menu offers removal only while no sale is bound
        // and only for primary-button clicks on a row.
        ventaTable = new MaterialTable<ArticleSale>() {

            @Override
            public void onItemClicked(ArticleSale e, MouseEvent event) {

                
                if(venta == null){
                    if (e != null && event.getButton().equals(MouseButton.PRIMARY)) {
                        MaterialDropdownMenu menu = new MaterialDropdownMenu(event.getScreenX(), event.getScreenY());
                        menu.addItem(new MaterialDropdownMenuItem("Remover", "ic_delete", true) {

                            @Override
                            public void onItemClick() {
                                ventaTable.removeItem(e);      
                            }
                        });

                        menu.unhide();
                    }
                }
            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
                
            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
                
            }
        };

        // initColumns reads ventaTable, so it has to follow the assignment above.
        initColumns();
        ventaTable.addItems(venta.getArticles());
        ventaTable.setPrefHeight(1080);
                
        rootBox.getChildren().add(ventaTable);
        
        setPadding(new Insets(16));        
    }  

    /**
     * rootBox has to exist and sit in the center before reload, which clears and fills it.
     */
    public VentaGeneralInfo(Venta venta, BorderPane borderPane) {
        
        rootBox = new VBox();      
        
        setCenter(rootBox);
                
        this.venta = venta;    
        
        this.borderPane = borderPane;
        
        reload();
    }    
    
    /**
     * Asks the user to confirm that the order was sent, then records the change and redraws the
     * panel.
     */
    private void processDialog(){
        
        MaterialTextField folioText = new MaterialTextField("Folio de factura interna");
        folioText.allowEverything();
        
        MaterialConfirmDialog dialog = new MaterialConfirmDialog("Envío de orden", "Ingrese el folio de la factura interna de la orden que se envió al cliente " + venta.getCliente().getName() + ":", "Confirmar", "Cancelar"){
            
            @Override
            public void onPositiveButton(){
                
                // Invoice sales need a non-empty trimmed folio. With one, the folio, status,
                // status history and order status are each registered with putUpdate before a
                // single updateToFirebase call; without one, a toast is shown and the dialog stays
                // open.
                if(venta.getTipo().equals(Venta.TIPO_FACTURA) && !folioText.getTrimmedText().equals("")){
                    
                    venta.setFolioFactura(folioText.getTrimmedText());
                    
                    venta.putUpdate(venta.folioFacturaProperty());
                    venta.updateStatus("enviada");
                    venta.putUpdate(venta.statusProperty());
                    venta.putUpdate(venta.statusChangesProperty()); 
                    
                    venta.setOrderStatus("finished");
                    venta.putUpdate(venta.orderStatusProperty());
                    
                    venta.updateToFirebase();   
                    new MaterialToast("Envío registrado").unhide();
                    dismiss();                
                    // reload follows dismiss so the panel is redrawn from the updated sale.
                    reload();        
                }
                else if(venta.getTipo().equals(Venta.TIPO_FACTURA) && folioText.getTrimmedText().equals("")){
                    new MaterialToast("Debes ingresar un folio de factura").unhide();
                }
                
                // Delivery-note sales skip the folio and apply the same status updates directly. A
                // sale of neither type leaves the dialog open with nothing saved.
                if(venta.getTipo().equals(Venta.TIPO_REMISION)){
                    venta.updateStatus("enviada");
                    venta.putUpdate(venta.statusProperty());
                    venta.putUpdate(venta.statusChangesProperty()); 
                    
                    venta.setOrderStatus("finished");
                    venta.putUpdate(venta.orderStatusProperty());
                    
                    venta.updateToFirebase();     
                    new MaterialToast("Envío registrado").unhide();
                    dismiss();                
                    reload();               
                }                                  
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
        };
        
        // Invoice sales get the folio field as content and delivery-note sales get a yes/no
        // question naming the note key; any other type keeps the original message.
        if(venta.getTipo().equals(Venta.TIPO_FACTURA)){
            dialog.setCustomContent(folioText);
        }
        else if(venta.getTipo().equals(Venta.TIPO_REMISION)){
            dialog.setMessage("¿Ya ha sido enviada la orden con remisión " + venta.getKey() + " al cliente " + venta.getCliente().getName() + "?");
        }
        
        // The field's action event runs the same logic as the confirm button, so validation and
        // saving stay in one place.
        folioText.setOnAction(new EventHandler<ActionEvent>() {       

            @Override
            public void handle(ActionEvent event) {
                dialog.onPositiveButton();
            }
        });
            
        dialog.unhide();
    }
    
    /**
     * Marks this sale's entry in an article's enVenta map as finished and pushes the map; the map
     * is keyed by the sale key and its values are cast to ArticleSale.
     */
    private void updateEnVenta(Article art){
        ArticleSale enCompra = (ArticleSale) art.getEnVenta().get(venta.getKey());
        
        System.err.println("VENTA KEY " + venta.getKey());
        
        if(enCompra != null){
            System.out.println("Movimiento finalizado");
            
            // The flag is stored as the string "true", not as a boolean.
            enCompra.setMovimientoFinalizado("true");
        }

        // Runs even when no entry matched, so the article's map is written back either way.
        art.putUpdate(art.enVentaProperty());
        
        art.updateToFirebase();
    }

    /**
     * Confirms packing. On accept, the status becomes armada and each article of the sale is
     * looked up with FirebaseGlobal.findArticle so its entry for this sale can be marked finished.
     * The sale itself is then pushed and the panel is reloaded.
     */
    private void authorizeDialog(){
        
        MaterialDisplayText texto = new MaterialDisplayText("La existencia en inventario se acualizará.");
        texto.setColorCode(MaterialColor.material.RED);
        texto.setWrapText(true);
        texto.setFontSize(17);
        texto.setFontWeight(FontWeight.MEDIUM);
        
        MaterialConfirmDialog dialog = new MaterialConfirmDialog("Armado de orden de venta", "¿Se ha armado en el almacén la orden de venta para el cliente " + venta.getCliente().getName() + "?", "Confirmar", "Cancelar"){
            
            @Override
            public void onPositiveButton(){
                
                venta.updateStatus("armada");                
                venta.putUpdate(venta.statusProperty());
                venta.putUpdate(venta.statusChangesProperty());  
                
                for(ArticleSale ccc: venta.getArticles()){
                    Article o = FirebaseGlobal.findArticle(ccc.getId());
                    updateEnVenta(o);
                }
                
                // The sale is pushed after the articles, each of which updateEnVenta has already
                // pushed separately.
                venta.updateToFirebase();      
                
                new MaterialToast("Orden de venta armada").unhide();
                dismiss();                
                reload();                              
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
        };
        
        dialog.setCustomContent(texto);
            
        dialog.unhide();
    }
}
