/*
 * A searchable list of articles from which the user picks an item, enters a quantity and, in sale
 * mode, a discount, and passes the result to a registered handler. The list mirrors the shared
 * Firebase article query list: the table's item list is wrapped in a filtered list driven by the
 * search field and then a sorted list tied to the table's sort order. Picking an article, by its
 * card's plus button or by Enter on the search field, opens a dropdown from getAddArticleDropdown.
 * Confirming the dropdown fills that article's ArticleSale and hands it, inside an ObjectEvent, to
 * the handler set with setOnEnter.
 */
package com.lanteria.cmcomercial.articles;

import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.ObjectEvent;
import com.lanteria.material.components.FlatButton;
import com.lanteria.material.components.MaterialCard;
import com.lanteria.material.components.MaterialCardTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ColorBox;

import java.util.ConcurrentModificationException;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;
import org.velvezo.StringTrimmer;

public class ArticleSearchTable extends VBox{
    private MaterialTextField nombreField;
    /**
     * Receives each confirmed ArticleSale, wrapped in an ObjectEvent; while it is null, Enter in
     * the search field does nothing and confirmed dropdowns send nothing.
     */
    private EventHandler<ActionEvent> evento;
    
    /**
     * Mode values compared with TIPO; COMPRA hides the discount field and shows a cost total, and
     * any other value gives the sale layout.
     */
    public static int COMPRA = 2;
    public static int VENTA = 3;
    
    /**
     * Fixed at construction and read each time a dropdown is built.
     */
    private int TIPO;

    public void setOnEnter(EventHandler<ActionEvent> event){
        this.evento = event;
    }
    
    
    /**
     * Sale mode unless a type is given.
     */
    public  ArticleSearchTable(){
        this(ArticleSearchTable.VENTA);
    }
    
    /**
     * The mode is stored before onCreate runs.
     */
    public ArticleSearchTable(int tipo){
        this.TIPO = tipo;
        onCreate(this);
    }
    
    /**
     * The list the table actually displays; its size is what the status bar reports.
     */
    private SortedList<Article> sortedData;
    /**
     * Refreshes the whole table when an article's description changes. It is a single shared
     * instance so that cells can remove it before adding it and never register it twice on the
     * same article.
     */
    private final ChangeListener changeListener = new ChangeListener() {
        @Override
        public void changed(ObservableValue ov, Object t, Object t1) {
            articleTable.getTable().refresh();
        }
    };
    /**
     * Must run after onCreate has created nombreField, articleTable and statusText. Items later
     * added to the table's item list flow through the filter and sort into the display.
     */
    private void setupDescriptionFilter() {
        FilteredList<Article> filteredData = new FilteredList<>(articleTable.getItemList(), p -> true);
        nombreField.textField().textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

                // A new predicate is built on every keystroke, and the filtered list re-evaluates
                // all items against it.
                filteredData.setPredicate(info -> {
                    if (newValue == null || newValue.trim().isEmpty()) {
                        return true;
                    }
                    // Case-insensitive substring match on the trimmed text. For example, " Tor "
                    // matches "Tornillo 3/8".
                    if(info.getDescription().toLowerCase().contains(StringTrimmer.trim(newValue).toLowerCase())){
                        return true;
                    }else{
                        // If the description does not match, a numeric query selects only the
                        // article whose id equals it; "12" matches id "12" but not "120". A
                        // non-numeric query, or an id that does not parse, excludes the article.
                        try{
                            int id = Integer.parseInt(StringTrimmer.trim(newValue));
                            if(id != Integer.parseInt(info.getId()))
                                return false;
                            else
                                return true;
                        }catch (NumberFormatException ex){
                            return false;
                        }
                    }
                });
            }
        });
        // The sorted list is created only after the filtered list exists, and the status listener
        // is attached to it.
        sortedData = new SortedList<>(filteredData);
        sortedData.addListener(new ListChangeListener<Article>(){
            @Override
            public void onChanged(Change<? extends Article> c) {
                // Only the first sub-change is examined, but the text always uses the current
                // size. For example, query "tornillo" with one match gives "1 artículo resultante
                // para 'tornillo'", and an empty query gives just the count.
                if(c.next()){
                    if(!nombreField.getText().trim().equals("")){
                        if(sortedData.size() == 1)
                            statusText.setText(sortedData.size() + " artículo resultante para '" +StringTrimmer.trim(nombreField.getText()) + "'");
                        else
                            statusText.setText(sortedData.size() + " artículos resultantes para '" +StringTrimmer.trim(nombreField.getText()) + "'");
                    } else
                        statusText.setText(sortedData.size() + " artículos");
                }
            }
        });
        // Binding to the table's comparator lets clicking column headers re-sort the filtered
        // view.
        sortedData.comparatorProperty().bind(articleTable.getTable().comparatorProperty());
        // Replaces the table's displayed items with the filtered, sorted view.
        articleTable.getTable().setItems(sortedData);
    }
    private VBox upperBox;
    private ColorBox bottomBox;
    private MaterialCardTable<Article> articleTable;
    private MaterialDisplayText statusText;
    /**
     * Builds every widget, loads articles and calls setupDescriptionFilter last, because the
     * filter needs the table and the status text.
     */
    public void onCreate(Pane pane){
        nombreField = new MaterialTextField("Escribe la descripción o el ID del artículo que buscas");
        nombreField.allowDot();
        nombreField.allowSpace();
        nombreField.allowComma();
        
        // Each article is rendered as a card whose nodes are built in getLayout and filled in
        // fillGraphic.
        articleTable = new MaterialCardTable<Article>(){
            
            @Override
            public void onDoubleClickedItem(Article e, MouseEvent event) {
                if(e == null)
                    return;
                if(event.getButton().equals(MouseButton.PRIMARY)){
                    //on double click: No hacer nada.
                }
            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
                // Keeps a row selected once items arrive, so Enter in the search field has a
                // target.
                if(getSelectedIndex() == -1)
                    selectDown();
            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {}

            @Override
            public Property[] getObservedProperties(Article art) {
                // Returned to the table so that changes in stock, description, cost or
                // availability of an article can update its card.
                return new Property[]{art.existenciaProperty(), art.descriptionProperty(), art.costoProperty(), art.getExistencia().disponibleProperty()};
            }

            @Override
            public Node getLayout() {
                // The ids given here and below are looked up by fillGraphic, so renaming one
                // breaks the card fill.
                MaterialIconButton plusButton = new MaterialIconButton("ic_plus");
                plusButton.setColorCode(MaterialColor.material.GREEN);
                plusButton.setId("plus_button");
                
                MaterialDisplayText text = new MaterialDisplayText("");
                text.setFontSize(20);
                text.setColorCode(MaterialColor.material.BLACK_87);
                
                MaterialDisplayText text2 = new MaterialDisplayText("");
                text2.setFontSize(17);
                
                MaterialDisplayText text3 = new MaterialDisplayText("");
                text3.setColorCode(MaterialColor.material.BLUE);
                text3.setFontSize(17);
                
                text2.setColorCode(MaterialColor.material.BLUE);
                
                //Set ID's
                text.setId("primary_text");
                text3.setId("terciary_text");
                text2.setId("secondary_text");
                
                text.setPadding(new Insets(0,0,8,0));
                
                MaterialDisplayText label2 = new MaterialDisplayText("Costo:");
                MaterialDisplayText label3 = new MaterialDisplayText("Precio:");
                
                label2.setFontSize(15);
                label3.setFontSize(15);
                
                label2.setColorCode(MaterialColor.material.BLACK_54);
                label3.setColorCode(MaterialColor.material.BLACK_54);
                
                label2.setPadding(new Insets(0, 4, 0, 0));
                label3.setPadding(new Insets(0, 4, 0, 8));
                
                MaterialDisplayText id = new MaterialDisplayText("");
                id.setId("id_text");
                id.setColorCode(MaterialColor.material.GREEN);
                id.setFontSize(16);
                id.setMinWidth(30);
                
                HBox spanBox = new HBox();
                HBox.setHgrow(spanBox, Priority.ALWAYS);
                
                
                HBox span2 = new HBox();
                HBox.setHgrow(span2, Priority.ALWAYS);
                
                MaterialDisplayText labelDisponibles = new MaterialDisplayText("Disponibles:");
                labelDisponibles.setFontSize(15);
                
                MaterialDisplayText textDisponibles = new MaterialDisplayText("");
                textDisponibles.setFontSize(18);
                textDisponibles.setColorCode(MaterialColor.material.BLUE);
                textDisponibles.setId("disponibles_text");
                
                labelDisponibles.setColorCode(MaterialColor.material.BLACK_54);
                labelDisponibles.setPadding(new Insets(0, 4, 0, 8));
                
                HBox box = new HBox(label2, text2, label3, text3, labelDisponibles, textDisponibles);
                // First row: id, description, a growing spacer and the plus button. Second row:
                // cost, price and available quantity.
                return new VBox(new HBox(id, text, spanBox, plusButton), box);
            }

            @Override
            public void fillGraphic(Node graphic, Article value) {
                // Looks up the id-tagged nodes from getLayout and writes the article's values into
                // them.
                MaterialCard card = (MaterialCard) graphic;
                card.getCoreVisibleCard();
                MaterialDisplayText primary = (MaterialDisplayText) graphic.lookup("#primary_text");
                MaterialDisplayText secondary = (MaterialDisplayText) graphic.lookup("#secondary_text");
                MaterialDisplayText terciary = (MaterialDisplayText) graphic.lookup("#terciary_text");
                MaterialDisplayText id = (MaterialDisplayText) graphic.lookup("#id_text");
                MaterialIconButton plusButton = (MaterialIconButton) graphic.lookup("#plus_button");
                MaterialDisplayText disponibles = (MaterialDisplayText) graphic.lookup("#disponibles_text");
                disponibles.setText(Focus.entero.format(value.getDisponible()));
                // Re-assigned on every fill, so a reused card's button always opens the dropdown
                // for the article it currently shows.
                plusButton.setOnAction(new EventHandler<ActionEvent>(){

                    @Override
                    public void handle(ActionEvent event) {
                        MaterialDropdownMenu m = getAddArticleDropdown(value, plusButton, 0, 0);
                        m.unhide();
                    }
                    
                });
                
                id.setText(value.getId() +"");
                primary.setText(value.getDescription());
                
                secondary.setText(Focus.moneda.format(value.getCosto()));
                terciary.setText(Focus.moneda.format(value.getPrecioMain()));
                
            }
            
        };
        // The first table column is renamed to the card column's title.
        articleTable.getTable().getColumns().get(0).setText("Artículos");
        statusText = new MaterialDisplayText(articleTable.getItemList().size() + " artículos");

        // Arrow keys move the table selection without leaving the search field. They are consumed
        // so the caret does not move.
        nombreField.textField().setOnKeyPressed(new EventHandler<KeyEvent>(){

            @Override
            public void handle(KeyEvent event) {
                if(event.getCode().equals(KeyCode.DOWN)){
                    event.consume();
                    articleTable.selectDown();
                } else if(event.getCode().equals(KeyCode.UP)){
                    event.consume();
                    articleTable.selectUp();
                } else if(event.getCode().equals(KeyCode.ENTER) && evento != null){
                    Article selected = articleTable.getSelectedItem();
                    if(selected != null){
                        MaterialDropdownMenu m = getAddArticleDropdown(selected, nombreField, 0, 0);
                        m.unhide();
                    }else{
                        new MaterialToast("No seleccionaste ningún producto").unhide();
                    }
                }
            }
            
        });

        // Mirrors additions and removals in the shared Firebase query list into the table. Every
        // change of each notification is applied.
        FirebaseGlobal.getArticleQuery().getQueryList().addListener(new ListChangeListener<Article>(){
            @Override
            public void onChanged(Change<? extends Article> c) {
                while(c.next()){
                    if(c.wasAdded()){
                        for(Article article : c.getAddedSubList())
                            articleTable.addItem(article);
                    }
                    if(c.wasRemoved()){
                        for(Article article : c.getRemoved())
                            articleTable.removeItem(article);
                    }
                }
            }
        });
        // The listener is attached before this copy, so articles added to the query list after
        // registration still reach the table. If the list changes mid-copy, iteration stops and
        // only the articles copied so far are loaded.
        try{
            for(Article art : FirebaseGlobal.getArticleQuery().getQueryList()){
                articleTable.addItem(art);
            }
        }catch(ConcurrentModificationException ex){
            System.err.println("Concurrent!");
        }
        // Column definitions with property-name value factories. "id", "description" and "precio"
        // are resolved reflectively to Article getters or properties.
        MaterialTableColumn<Article, String> idColumn = new MaterialTableColumn<>("ID");
        idColumn.setMinWidth(70);
        idColumn.setCellValueFactory(new PropertyValueFactory<>("id"));
        
        MaterialTableColumn<Article, String> descripcionColumn = new MaterialTableColumn<>("Descripción");
        descripcionColumn.setMinWidth(370);
        descripcionColumn.setCellValueFactory(new PropertyValueFactory<>("description"));
        
        MaterialTableColumn<Article, Double> precioColumn = new MaterialTableColumn<>("Precio");
        precioColumn.setMinWidth(100);
        precioColumn.setCellValueFactory(new PropertyValueFactory<>("precio"));
        
        // Formats the price as money in indigo and clears the text of empty rows.
        precioColumn.setCellFactory(column -> {
                return new TableCell<Article, Double>() {
                    @Override
                    protected void updateItem(Double item, boolean empty) {
                        super.updateItem(item, empty);

                        if (item != null && !empty) {
                            setStyle("-fx-text-fill: " + MaterialColor.material.INDIGO.getStandardWebCode() + "; -fx-font-size:15px;");
                            setText(Focus.moneda.format(item));
                        } else
                            setText(null);
                    }
                };
            });

        TableColumn<Article, Article> parentColumn = new TableColumn<>("Artículo");
        parentColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));

        // Cell showing the article's description in a two-label graphic, reusing the same nodes
        // across updates.
        parentColumn.setCellFactory(column -> {
            return new TableCell<Article, Article>() {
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
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                }
                private final Label createLabel(String str){
                    Label lbl = new Label();
                    VBox.setVgrow(lbl, Priority.ALWAYS);
                    lbl.setMaxWidth(Double.MAX_VALUE);
                    lbl.setAlignment(Pos.CENTER);
                    return lbl;
                }
                @Override
                public void updateItem(Article article, boolean empty) {
                    super.updateItem(article, empty);
                    
                    if (article == null) {
                        setGraphic(null);
                    }else {
                        // Removing before adding keeps at most one registration of the shared
                        // listener per article when cells are reused for the same item.
                        article.descriptionProperty().removeListener(changeListener);
                        article.descriptionProperty().addListener(changeListener);
                        nameLabel.setText(article.getDescription());
                        setGraphic(graphic);
                    }
                }
            };
        });
        
        // Search field and table on top, a blue status bar below.
        upperBox = new VBox(nombreField, articleTable);
        
        statusText.setColorCode(MaterialColor.material.WHITE);
        statusText.setFontSize(22);
        
        articleTable.setPrefHeight(1200);
        
        bottomBox = new ColorBox();
        bottomBox.getChildren().addAll(statusText);
        bottomBox.setColor(MaterialColor.material.BLUE.getStandardWebCode());
        statusText.setPadding(new Insets(16));
        pane.getChildren().addAll(upperBox, bottomBox);
        setUpperBoxPadding(new Insets(24));
        
        // Must stay last, after the table and status text exist.
        setupDescriptionFilter();
    }
    private void setStatusText(String str){
        statusText.setText(str);
    }
    public void setUpperBoxPadding(Insets in){
        this.upperBox.setPadding(in);
    }
    public void focusSearchField(){
        nombreField.requestFocus();
    }
    
    public void onTableShown(){
        nombreField.requestFocus();
    }
    
    /**
     * Builds a fresh dropdown on each call, anchored to region o, or at x, y when o is null. e
     * must not be null because its description is read at once. Its buttons and Enter keys call
     * addArticle and close the menu only when neither field reports an error.
     */
    public MaterialDropdownMenu getAddArticleDropdown(Article e, Region o, double x, double y){
        MaterialDisplayText info = new MaterialDisplayText("Escribe la cantidad y el descuento que se aplicarán al artículo '" + e.getDescription() + "':");
        
        // Purchase mode asks only for a quantity.
        if(TIPO == COMPRA)
            info.setText("Escribe la cantidad de compra del artículo '" + e.getDescription() + "':");
        
        info.setPadding(new Insets(8));
        info.setWrapText(true);
        info.setFontSize(16);
        info.setColorCode(MaterialColor.material.BLACK_87);
        
        MaterialDropdownMenu menu;
        if(o != null)
            menu = new MaterialDropdownMenu(o);
        else
            menu = new MaterialDropdownMenu(x, y);
        
        MoneyTextField cantidadField = new MoneyTextField("Cantidad"){
            @Override
            public boolean onError(String valor) {
                // Empty or "0" quantity is flagged as an error, which blocks adding.
                if(valor.trim().equals("") || valor.trim().equals("0"))
                    return true;
                return false;
            }
        };
        
        cantidadField.setErrorText("Cantidad");
        cantidadField.setFocusFormat(Focus.entero);
        
        MoneyTextField descuentoField = new MoneyTextField("Descuento"){
            @Override
            public boolean onError(String valor) {
                // Discounts above 7 are flagged as an error, whatever the article's own maximum.
                if(MoneyTextField.currencyToDouble(valor) > 7){
                    return true;
                }
                return false;
            }
        };
        
        descuentoField.setErrorText("Límite 7%");
        descuentoField.setFocusFormat(Focus.porcentaje);
        
        // Enter in quantity moves focus to the discount field.
        cantidadField.setOnAction(new EventHandler<ActionEvent>(){

            @Override
            public void handle(ActionEvent event) {
                descuentoField.requestFocus();
            }
            
        });
        
        // In purchase mode the discount field is not laid out, so this handler, set after the
        // focus-moving one, adds the article directly on Enter.
        if(TIPO == ArticleSearchTable.COMPRA){
            cantidadField.setOnAction(new EventHandler<ActionEvent>(){
                @Override
                public void handle(ActionEvent event) {
                    if(!(cantidadField.hasError() || descuentoField.hasError())){
                        addArticle(e, cantidadField.getValue(), descuentoField.getValue());
                        menu.hideMenu();
                    }
                }

            });
        }
        
        MaterialDisplayText importeText = new MaterialDisplayText("Importe: $ 0.00");
        
        cantidadField.valueProperty().addListener(new ChangeListener<Number>(){
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                
                // Zero shows the quantity error text.
                if(newValue.doubleValue() == 0){
                    cantidadField.setErrorText("Cantidad");
                    cantidadField.showError();
                }
                
                // Shown only in purchase mode. For example, cost 50, quantity 3 and discount 0
                // give 50 × 3 × (100 − 0)/100 = 150.
                if(TIPO == COMPRA)
                    importeText.setText("Importe costo: " + Focus.moneda.format(e.getCosto() * newValue.doubleValue() * ((100 - descuentoField.getValue())/100d)));
                
                
            }
        });
        
        descuentoField.valueProperty().addListener(new ChangeListener<Number>(){
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                
                // Shows the article's own discount limit in the error text, for example "Límite
                // 5%" when its maximum is 5.
                if(newValue.doubleValue() > e.getDescuentoMaximo()){
                    descuentoField.setErrorText("Límite " + Focus.entero.format(e.getDescuentoMaximo()) + "%");
                    descuentoField.showError();
                }
                
                
                    
                
            }
        });
        
        // Set after the listeners are attached so that any value change these defaults cause
        // reaches them.
        cantidadField.setText("1");
        descuentoField.setText("0%");
        
        cantidadField.setPadding(new Insets(8, 16, 6, 16));
        descuentoField.setPadding(new Insets(6, 16, 8, 16));
        importeText.setFontSize(18);
        importeText.setPadding(new Insets(8, 16, 12, 16));
        importeText.setColorCode(MaterialColor.material.INDIGO);
        
        // The discount field is shown only outside purchase mode.
        if(TIPO == COMPRA)
            menu.addNodeAsItem(new VBox(info, new HBox(cantidadField), importeText));
        else
            menu.addNodeAsItem(new VBox(info, new HBox(cantidadField, descuentoField), importeText));
        
        FlatButton cancelButton = new FlatButton("Cancelar");
        cancelButton.setStyle(cancelButton.getStyle() + "-fx-text-fill: rgba(0,0,0,0.87) !important;");
        cancelButton.setOnAction(new EventHandler<ActionEvent>(){

            @Override
            public void handle(ActionEvent event) {
                menu.hideMenu();
            }
            
        });
        
        RaisedButton addButton = new RaisedButton("Agregar");
        // Validation uses each field's error state, which comes from its onError check.
        addButton.setOnAction(new EventHandler<ActionEvent>(){

            @Override
            public void handle(ActionEvent event) {
                if(!(cantidadField.hasError() || descuentoField.hasError())){
                    addArticle(e, cantidadField.getValue(), descuentoField.getValue());
                    menu.hideMenu();
                }else{
                    new MaterialToast("Revisa los campos").unhide();
                }
            }
            
        });

        // Enter on the discount confirms, the same as the add button.
        descuentoField.setOnAction(new EventHandler<ActionEvent>(){

            @Override
            public void handle(ActionEvent event) {
                if(!(cantidadField.hasError() || descuentoField.hasError())){
                    addArticle(e, cantidadField.getValue(), descuentoField.getValue());
                    menu.hideMenu();
                }else{
                    new MaterialToast("Revisa los campos").unhide();
                }
                
            }

        });

        VBox cancel = new VBox(cancelButton);
        cancel.setPadding(new Insets(0, 6d, 0 , 0));
        HBox buttonBox = new HBox(cancel, addButton);
        buttonBox.setPadding(new Insets(8));
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        
        menu.addNodeAsItem(buttonBox);
        
        
        return menu;
    }
    /**
     * Fills the ArticleSale returned by the article with the chosen quantity and discount and
     * forwards it to evento.
     */
    private void addArticle(Article e, double cantidad, double descuento){
        ObjectEvent<ArticleSale> oE = new ObjectEvent<>();
        ArticleSale sale = e.getArticleSale();
        
        // The quantity is cut to a whole number; 2.7 becomes 2.
        sale.setCantidad((long)cantidad);
        sale.setDescuento(descuento);
        
        oE.setObject(sale);
        
        if(this.evento != null)
            this.evento.handle(oE);
    }
}
