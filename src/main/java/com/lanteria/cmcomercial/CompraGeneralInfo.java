/*
 * Shows the general details of one purchase order (Compra) as a pane: a status box, the user who
 * created it, a button for the next workflow step, and a table of its articles. The constructor
 * stores the order and the outer pane, then calls reload(), which rebuilds every child from the
 * current order state. The order moves through the stages levantada, autorizada, procesada and
 * recibida. Each stage lacking a recorded status change may put a button in the bottom slot, but
 * only when the current status is the stage just before it. The confirm dialogs change the status,
 * push it through updateToFirebase and call reload() again.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.users.AppFunction;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableBox;
import com.lanteria.material.components.MaterialTableColumn;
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

/**
 * Rebuilt in place rather than recreated. reload() clears rootBox and builds new children, so one
 * instance can show the order after each status change.
 */
public class CompraGeneralInfo extends BorderPane{
    /**
     * The purchase order being shown; every label, button and table row in reload() reads from it.
     */
    private Compra venta;
    private VBox rootBox;
    private MaterialTableBox ventaTableUnused;
    /**
     * Created anew on each reload(); changeListener and the remove menu both reach the table
     * through this field, so they act on the latest instance.
     */
    private MaterialTable<ArticleSale> ventaTable;
    /**
     * Shared by every article cell. When an article's description or price changes, the table is
     * refreshed so the name label and cost text are redrawn.
     */
    private ChangeListener changeListener = new ChangeListener() {
        @Override
        public void changed(ObservableValue observable, Object oldValue, Object newValue) {
            ventaTable.getTable().refresh();
        }
    };
    /**
     * The outer pane received from the caller; the "Ingreso de orden" button replaces its center,
     * not this pane's.
     */
    private BorderPane borderPane;
    
    /**
     * Builds the four plain columns plus the composite "Artículo" column, but only the quantity
     * and article columns are added to ventaTable. It must run after ventaTable is assigned, which
     * is why reload() calls it right after creating the table.
     */
    private void initColumns(){
        MaterialTableColumn idColumn = new MaterialTableColumn<>("ID");
        idColumn.setMinWidth(70);
        
        // PropertyValueFactory finds the value by property name through reflection, so each string
        // here must match a property getter on the row object.
        idColumn.setCellValueFactory(new PropertyValueFactory<Article, String>("id"));

        MaterialTableColumn nameColumn = new MaterialTableColumn<>("Descripción");
        nameColumn.setPrefWidth(400);
        nameColumn.setCellValueFactory(new PropertyValueFactory<Article, String>("description"));
        
        MaterialTableColumn cantidadColumn = new MaterialTableColumn<>("C.");
        cantidadColumn.setPrefWidth(60);
        cantidadColumn.setCellValueFactory(new PropertyValueFactory<Article, Long>("cantidad"));
        
        MaterialTableColumn importeColumn = new MaterialTableColumn<>("Importe");
        importeColumn.setMinWidth(100);
        importeColumn.setCellValueFactory(new PropertyValueFactory<Article, Double>("importe"));
        
        // Each factory returns a fresh cell that shows text only for non-empty rows. Cells are
        // reused while scrolling, so the else branch clears leftover text from an earlier row.
        idColumn.setCellFactory(column -> {
            TableCell<Article, String> cell = new TableCell<Article, String>(){
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty); 
                    
                    if(item!=null && !empty){
                        setStyle(
                                "-fx-text-fill: " + MaterialColor.material.INDIGO.getStandardWebCode() + ";"
                                + " -fx-font-size:15px;"
                        );
                        setText(item);
                    }else{
                        setText(null);
                    }
                }
            };
            
            return cell;
        });
        
        nameColumn.setCellFactory(column -> {
            TableCell<Article, String> cell = new TableCell<Article, String>(){
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty); 
                    
                    if(item!=null && !empty){
                        setStyle("-fx-font-size:17px;");
                        setText(item);
                    }else{
                        setText(null);
                    }
                }
            };

            return cell;
        });
        
        cantidadColumn.setCellFactory(column -> {
            TableCell<Article, Long> cell = new TableCell<Article, Long>(){
                @Override
                protected void updateItem(Long item, boolean empty) {
                    super.updateItem(item, empty); 
                    
                    if(item!=null && !empty){
                        setStyle(
                                "-fx-text-fill: " + MaterialColor.material.TEAL.getStandardWebCode() + ";"
                                + " -fx-font-size:16px;"
                        );
                        // Concatenating with an empty string turns the Long into plain digits,
                        // with no grouping, so 1200 shows as "1200".
                        setText(item + "");
                    }else{
                        setText(null);
                    }
                }
            };

            return cell;
        });
        
        importeColumn.setCellFactory(column -> {
            TableCell<Article, Double> cell = new TableCell<Article, Double>(){
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    
                    if(item!=null && !empty){
                        // Amounts go through the shared Focus.moneda formatter, so they match the
                        // currency format used for the total and the cost line.
                        setText(Focus.moneda.format(item));
                    }else{
                        setText(null);
                    }
                }
            };

            return cell;
        });
        
        TableColumn<ArticleSale, ArticleSale> parentColumn = new TableColumn<>("Artículo");
        parentColumn.setPrefWidth(300);
        // Wraps the whole row object as the cell value, so the cell below can read several
        // properties of one article instead of a single named property.
        parentColumn.setCellValueFactory((cellData) -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
            
        // Two-line cell: the description in large dark text over "Importe costo: " plus the
        // formatted cost in smaller grey text, stacked in one reused VBox per cell.
        parentColumn.setCellFactory(column -> {
            TableCell<ArticleSale, ArticleSale> cell = new TableCell<ArticleSale, ArticleSale>(){
                private VBox graphic = new VBox();
                private MaterialDisplayText nameLabel = new MaterialDisplayText("");
                private MaterialDisplayText parentLabel;
                
                {
                    nameLabel.setFontSize(19);
                    nameLabel.setColorCode(MaterialColor.material.BLACK_87);
                    
                    parentLabel = new MaterialDisplayText("");
                    parentLabel.setFontSize(16);
                    parentLabel.setColorCode(MaterialColor.material.BLACK_54);
                    
                    graphic.getChildren().addAll(
                            nameLabel, parentLabel
                    );
                    
                    // GRAPHIC_ONLY makes the cell draw only the VBox set in updateItem and ignore
                    // any text.
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                }
                
                private final Label createLabel(String color){
                    Label label = new Label();
                    VBox.setVgrow(label, Priority.ALWAYS);

                    label.setMaxWidth(Double.MAX_VALUE);
                    label.setAlignment(Pos.CENTER);
                    return label;
                }
                
                @Override
                public void updateItem(ArticleSale article, boolean empty){
                    super.updateItem(article, empty);
                    // A null item means an empty or recycled row, so the graphic is removed;
                    // otherwise the labels would keep showing the previous article.
                    if(article == null){
                        setGraphic(null);
                    }else{
                        // re-register so each article holds the listener only once
                        article.descriptionProperty().removeListener(changeListener);
                        article.precioProperty().removeListener(changeListener);

                        article.descriptionProperty().addListener(changeListener);
                        article.precioProperty().addListener(changeListener);
                        
                        // The labels are set on every update, so a reused cell always shows the
                        // article it currently holds.
                        nameLabel.setText(article.getDescription());
                        parentLabel.setText("Importe costo: " + Focus.moneda.format(article.getImporteCosto()));
                        setGraphic(graphic);
                    }
                }
            };
            
            return cell;
        });
        
        // Column order here is the left-to-right order on screen: quantity first, then the article
        // description and cost.
        ventaTable.getTable().getColumns().addAll(
                cantidadColumn, parentColumn
        );
    }
    
    /**
     * Called by the constructor and by both dialogs after a status change. Clearing rootBox first
     * stops repeated calls from stacking duplicate status boxes, user rows and tables.
     */
    private void reload(){
        rootBox.getChildren().clear();
        MaterialDisplayText totalLabel = new MaterialDisplayText("Total");
        MaterialDisplayText total = new MaterialDisplayText("");
        total.setFontSize(22);
        
        total.setText(Focus.moneda.format(venta.getImporteTotal()));
        total.setColorCode(MaterialColor.material.BLACK_87);
        
        MaterialDisplayText fechaLabel = new MaterialDisplayText("Creada");
        MaterialDisplayText hora = new MaterialDisplayText(venta.getHour().getAndroidLikeFormat());
        MaterialDisplayText fecha = new MaterialDisplayText(venta.getDate().getFullSpanishDate());
        // Built from the untouched date text before the Hoy/Ayer replacement below, so it always
        // shows the full hour and date even for today's orders.
        MaterialDisplayText fullDate = new MaterialDisplayText(hora.getText().trim() + ", " + fecha.getText().trim());
        
        // For an order dated today, fecha reads "Hoy"; for the day before, "Ayer"; any other date
        // keeps the full Spanish date.
        if(venta.getDate().equals(Dates.getToday())) fecha.setText("Hoy");
        else
            if(venta.getDate().equals(Dates.getToday().getYesterday())) fecha.setText("Ayer");
        
        hora.setFontSize(17);
        fecha.setFontSize(17);
        hora.setColorCode(MaterialColor.material.GREEN);
        fecha.setColorCode(MaterialColor.material.GREEN);
        
        MaterialDisplayText diasVenta = new MaterialDisplayText(venta.getDias() + " días de crédito");
        MaterialDisplayText vence = new MaterialDisplayText("Vence en " + venta.getDifference() + " días");
        
        // Picks the due text from getDifference(). For example, -3 gives "Venció hace 3 días", -1
        // gives "Venció hace 1 día", 0 gives "Vence hoy", 1 gives "Vence en mañana", and 5 keeps
        // the initial "Vence en 5 días".
        if(venta.getDifference() < 0){
            if(venta.getDifference() == -1)
                vence.setText("Venció hace " + Focus.entero.format(Math.abs(venta.getDifference())) + " día");
            else
                vence.setText("Venció hace " + Focus.entero.format(Math.abs(venta.getDifference())) + " días");
        }else
            if(venta.getDifference() == 0)
                vence.setText("Vence hoy");
            else
                if(venta.getDifference() == 1)
                    vence.setText("Vence en mañana");
        
        totalLabel.setPadding(new Insets(0,12,0,0));
        
        HBox statusBox = new HBox(
                fechaLabel, fullDate
        );
        
        fechaLabel.setPadding(new Insets(0,12,0,0));
        fullDate.setFontSize(18);
        fullDate.setColorCode(MaterialColor.material.BLACK_54);
        
        // The status box is always the first child, ahead of the user row and the table added
        // later in this method.
        rootBox.getChildren().add(
                new CompraStatusBox(false, venta)
        );
        
        MaterialDisplayText usuarioLabel = new MaterialDisplayText("Usuario");
        usuarioLabel.setPadding(new Insets(0,12,0,0));
        MaterialDisplayText usuarioText = new MaterialDisplayText(venta.getUser().getName());
        usuarioText.setColorCode(MaterialColor.material.BLACK_87);
        
        MaterialIconButton usuarioButton = new MaterialIconButton();
        usuarioButton.setIcon("/providers.png");
        usuarioButton.setColorCode(MaterialColor.material.INDIGO);
        
        // The tooltip variable is reused: it first attaches "Usuario" to the icon button, then
        // each status block that succeeds assigns a new tooltip to its time text.
        MaterialTooltip tooltip = new MaterialTooltip("Usuario", usuarioButton);
        
        HBox userBox = new HBox(
                usuarioButton, usuarioText
        );
        userBox.setAlignment(Pos.CENTER_LEFT);
        
        rootBox.getChildren().addAll(
                userBox
        );
        
        usuarioText.setColorCode(MaterialColor.material.BLACK_54);
        
        // a missing status change throws NullPointerException and shows the next action instead
        try{
            MaterialDisplayText armadaLabel = new MaterialDisplayText("Autorizada");
            armadaLabel.setPadding(new Insets(0,12,0,0));
            MaterialDisplayText armadaText = new MaterialDisplayText("");
            // If getStatusChange yields null for this name, the chained getLongTimeStamp call
            // throws, and control jumps to the catch below before any of the later lines run.
            armadaText.setText(Dates.timeAgo(venta.getStatusChange("autorizada").getLongTimeStamp()));
            
            tooltip = new MaterialTooltip(armadaText);
            tooltip.setText(venta.getStatusChange("autorizada").getHour().getAndroidLikeFormat().trim() + "\n" + venta.getStatusChange("autorizada").getDate().getFullSpanishDate());
            
            armadaText.setFontSize(18);
            armadaText.setColorCode(MaterialColor.material.BLACK_54);
            
            HBox armadaBox = new HBox(
                    armadaLabel, armadaText
            );
        }catch(NullPointerException ex){
            // Links the authorize button to the "compras/autorizar" path, so it is tied to that
            // application function rather than shown as a plain button.
            AppFunction function = new AppFunction();
            function.setPath("compras/autorizar");
            
            RaisedButton authButton = new RaisedButton("Autorizar orden");
            function.setNode(authButton);
            
            authButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    authorizeDialog();
                }
            });
            
            // The button goes into the bottom slot only while the order is still "levantada". In
            // any other status it is built but never shown.
            if(venta.getStatus().equalsIgnoreCase("levantada")) setBottom(authButton);
            authButton.setColorCode(MaterialColor.material.GREEN);
        }
        
        // Same pattern for the processed stage: a recorded "procesada" change builds its time
        // text; a missing one leads to the button for registering the order request.
        try{
            MaterialDisplayText armadaLabel = new MaterialDisplayText("Procesada");
            armadaLabel.setPadding(new Insets(0,12,0,0));
            MaterialDisplayText armadaText = new MaterialDisplayText("");
            armadaText.setText(Dates.timeAgo(venta.getStatusChange("procesada").getLongTimeStamp()));
            
            tooltip = new MaterialTooltip(armadaText);
            tooltip.setText(venta.getStatusChange("procesada").getHour().getAndroidLikeFormat().trim() + "\n" + venta.getStatusChange("procesada").getDate().getFullSpanishDate());
            
            armadaText.setFontSize(18);
            armadaText.setColorCode(MaterialColor.material.BLACK_54);
            
            HBox armadaBox = new HBox(
                    armadaLabel, armadaText
            );
        }catch(NullPointerException ex){
            RaisedButton authButton = new RaisedButton("Registrar solicitud de orden");
            
            authButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    processDialog();
                }
            });
            
            // Shown only once the order is "autorizada". Because this setBottom runs after the
            // authorize block, it takes over the bottom slot from any earlier button.
            if(venta.getStatus().equalsIgnoreCase("autorizada")) setBottom(authButton);
            authButton.setColorCode(MaterialColor.material.BLUE);
        }
        
        // Last stage: a recorded "recibida" change builds the received time; otherwise the intake
        // button is prepared.
        try{
            MaterialDisplayText armadaLabel = new MaterialDisplayText("Recibida");
            armadaLabel.setPadding(new Insets(0,12,0,0));
            MaterialDisplayText armadaText = new MaterialDisplayText("");
            armadaText.setText(Dates.timeAgo(venta.getStatusChange("recibida").getLongTimeStamp()));
            
            tooltip = new MaterialTooltip(armadaText);
            tooltip.setText(venta.getStatusChange("recibida").getHour().getAndroidLikeFormat().trim() + "\n" + venta.getStatusChange("recibida").getDate().getFullSpanishDate());
            
            armadaText.setFontSize(18);
            armadaText.setColorCode(MaterialColor.material.BLACK_54);
            
            HBox armadaBox = new HBox(
                    armadaLabel, armadaText
            );
        }catch(NullPointerException ex){
            RaisedButton authButton = new RaisedButton("Ingreso de orden");
            
            authButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // Opens the intake view for this same order in the outer pane instead of
                    // changing this pane's own content.
                    borderPane.setCenter(new IngresoPane(venta));
                }
            });
            
            // Shown only while the order is "procesada", completing the authorize → process →
            // receive order of steps.
            if(venta.getStatus().equalsIgnoreCase("procesada")) setBottom(authButton);
            authButton.setColorCode(MaterialColor.material.INDIGO);
        }
        
        // Rows are neither added nor removed through the table callbacks; the only row action is
        // the remove menu in onItemClicked.
        ventaTable = new MaterialTable<ArticleSale>() {
            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
                
            }

            @Override
            public void onItemClicked(ArticleSale e, MouseEvent event) {
                // The remove menu needs venta to be null, a clicked row and the primary mouse
                // button. This pane is built from a given order whose fields are read throughout
                // reload().
                if(venta == null && e != null && event.getButton().equals(MouseButton.PRIMARY)){
                    MaterialDropdownMenu menu = new MaterialDropdownMenu(event.getScreenX(), event.getScreenY());
                    
                    menu.addItem(new MaterialDropdownMenuItem("Remover", "ic_delete", true){
                        @Override
                        public void onItemClick() {
                            ventaTable.removeItem(e);
                        }
                    });
                    
                    menu.unhide();
                }
            }
            
            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
                
            }
        };
        // Must follow the assignment above, since initColumns adds its columns to
        // ventaTable.getTable().
        initColumns();
        
        // Fills the table from the order's article list; each row's cell then attaches
        // changeListener to that article's description and price.
        ventaTable.addItems(venta.getArticles());
        ventaTable.setPrefHeight(1080);
        rootBox.getChildren().add(ventaTable);

        setPadding(new Insets(16));
    }
    
    /**
     * Stores both references before reload(), which reads venta immediately and may use borderPane
     * in the intake button's action.
     */
    public CompraGeneralInfo(Compra venta, BorderPane borderPane){
        rootBox = new VBox();
        // rootBox is set as the center once here; reload() only swaps its children, so the center
        // never needs to be set again.
        setCenter(rootBox);
        
        this.venta = venta;
        this.borderPane = borderPane;
        
        reload();
    }
    
    /**
     * Asks whether the order request was placed with the supplier, whose name comes from the
     * order. Only the positive button acts; the other overrides do nothing.
     */
    private void processDialog(){
        MaterialConfirmDialog dialog = new MaterialConfirmDialog(
                "Orden de compra procesada",
                "¿Ya se levantó el pedido de la orden de compra al proveedor " + venta.getProveedor().getName() + "?",
                "Sí", "No"
        ) {
            @Override
            public void onPositiveButton() {
                // updateStatus comes before both uploads, so the status and the status-change list
                // that are sent already hold the "procesada" entry.
                venta.updateStatus("procesada");
                venta.updateToFirebase(venta.statusProperty());
                venta.updateToFirebase(venta.statusChangesProperty());
                
                new MaterialToast("Proceso de orden registrado").unhide();
                dismiss();
                
                // Rebuilds the pane so the "procesada" status change is found, and the intake
                // button can now take the bottom slot.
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
        
        dialog.unhide();
    }
    
    /**
     * Same confirm flow as processDialog, but moves the order to "autorizada" and uses the
     * Autorizar/Cancelar labels.
     */
    private void authorizeDialog() {
        MaterialConfirmDialog dialog = new MaterialConfirmDialog(
                "Autorizar orden de compra",
                "¿Estás seguro de autorizar la orden de compra al proveedor " + venta.getProveedor().getName() + "?",
                "Autorizar", "Cancelar"
        ) {
            @Override
            public void onPositiveButton() {
                // Records the new status locally first; the two updateToFirebase calls then send
                // the status property and the status-change list separately.
                venta.updateStatus("autorizada");
                
                venta.updateToFirebase(venta.statusProperty());
                venta.updateToFirebase(venta.statusChangesProperty());
                
                new MaterialToast("Orden autorizada").unhide();
                dismiss();
                
                // After this rebuild the authorize stage is found, so its button is no longer
                // produced, and the process button takes the bottom slot because the status is now
                // "autorizada".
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
        
        dialog.unhide();
    }
}
