/*
 * Shows purchase orders whose Firebase "orderStatus" is "liquidado" as cards in a
 * MaterialCardTable, kept in sync by a FirebaseQuery that the constructor runs. Inserted orders
 * are appended and the whole item list is re-sorted newest key first, and removed orders are
 * matched by key and dropped. Card clicks go to the abstract onCompraClicked. A subclass stores a
 * selected CompraAbonoDrawer through setActualCompra, and the handler from getVerifiedAction then
 * confirms with the user and marks that purchase finished in Firebase.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.compra.CompraAbonoDrawer;
import com.lanteria.cmcomercial.users.ClienteSpawn;
import com.lanteria.material.components.MaterialCardTable;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;
import java.util.Comparator;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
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
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.velvezo.Fecha;
import org.velvezo.Focus;
import org.velvezo.Hora;

public abstract class CompraHistorialList extends VBox {

    /**
     * Card table that holds the listed orders; as a field initializer it already exists when the
     * constructor runs the query whose callbacks fill it.
     */
    private MaterialCardTable<Compra> ordenesTable = new MaterialCardTable<Compra>() {

        @Override
        public void onItemClicked(Compra v, MouseEvent event) {
            // Forwards the click unchanged, so the subclass decides what selecting a card does.
            onCompraClicked(v, event);
        }

        @Override
        public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
            
        }

        @Override
        public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
            
        }

        // Only the status property of each order is handed to the table to observe.
        @Override
        public Property[] getObservedProperties(Compra t) {
            return new Property[]{t.statusProperty()};
        }

        // Builds the card template that fillGraphic later fills. The ids "nameLabel",
        // "parentLabel" and "idLabel" are what fillGraphic looks up, so renaming one here without
        // the other makes that lookup return null and the cast text call throw. The returned tree
        // puts the provider name and key on one row with the subtitle underneath.
        @Override
        public Node getLayout() {
            ArrayList arreglo = new ArrayList( );
            arreglo.add("levantada");
            arreglo.add("autorizada");
            arreglo.add("procesada");
            arreglo.add("recibida");

            SliderProgress slider = new SliderProgress(350, arreglo ) {
                @Override
                public void onValueChanged(Number oldValue, Number newValue) {
                    if( !this.isValueChanging() ) {
                        this.setValue( (int) newValue.doubleValue() );
                    }
                }
            };
            
            slider.setId("slider");
            slider.setMaxValue( 3 );
            slider.setBlockIncrement( 1 );
            slider.setMinValue( 0 );
            slider.get().setDisable( true );
            slider.get().setShowTickLabels( false );
            slider.get().setShowTickMarks( false );
            slider.get().setMajorTickUnit( 1 );
            slider.get().setMinorTickCount( 1 );
            slider.setPrefWidth( 300 );
            slider.get().setSnapToTicks( true );
            
            MaterialDisplayText nameLabel = new MaterialDisplayText("");
            nameLabel.setFontSize( 19 );
            nameLabel.setId("nameLabel");
            nameLabel.setColorCode(MaterialColor.material.BLACK_87);
            
            MaterialDisplayText parentLabel = new MaterialDisplayText("");
            parentLabel.setFontSize( 16 );
            parentLabel.setId("parentLabel");
            parentLabel.setColorCode(MaterialColor.material.BLACK_54);
            
            MaterialDisplayText idLabel = new MaterialDisplayText("");
            idLabel.setFontSize( 17 );
            idLabel.setId("idLabel");
            
            HBox spanBox = new HBox();
            // spanBox grows to take all free width in the row, which pushes idLabel to the right
            // edge.
            HBox.setHgrow(spanBox, Priority.ALWAYS);
            HBox c1 = new HBox(nameLabel, spanBox, idLabel);
            VBox c2 = new VBox(c1, parentLabel);
            VBox c3 = new VBox(c2);
            c3.setPrefWidth(700);
            slider.setPrefWidth(700);
            return new VBox(c3);
        }

        // Fills one template from getLayout with an order: the provider name, the order key, and a
        // green "Liquidado" subtitle. getProveedor() must return a provider, or reading its name
        // throws.
        @Override
        public void fillGraphic(Node graphic, Compra venta) {
            MaterialDisplayText nameLabel = (MaterialDisplayText) graphic.lookup("#nameLabel");
            MaterialDisplayText parentLabel = (MaterialDisplayText) graphic.lookup("#parentLabel");
            nameLabel.setText( venta.getProveedor().getName() );
            ((MaterialDisplayText)graphic.lookup("#idLabel")).setText( venta.getKey() );
            int difference = venta.getDifference();
            if( difference > 0 ) {
                parentLabel.setText("Liquidado");
            } else if( difference < 0 ) {
                parentLabel.setText("Liquidado");
            } else {
                parentLabel.setText("Liquidado");
            }
            parentLabel.setColorCode(MaterialColor.material.GREEN);
        }

    };
    
    private CompraAbonoDrawer ventaDrawer;
    
    /**
     * Called with the clicked order and its mouse event for each card click.
     */
    public abstract void onCompraClicked(Compra v, MouseEvent event);
    
    /**
     * Returns a new handler on every call; the handler reads the selection when it fires, not when
     * it is created, so a button wired once acts on whatever order is selected at click time.
     */
    public EventHandler<ActionEvent> getVerifiedAction() {
        return new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event) {
                // With no selection only a toast is shown and nothing is written.
                if( getActualCompra() != null ) {
                    MaterialConfirmDialog dialog = new MaterialConfirmDialog("Autorizar orden de compra", "¿Estás seguro de autorizar la orden de compra del proveedor " + getActualCompra().getCompra().getProveedor().getName() + "?", "Autorizar", "Cancelar") {
                        @Override
                        public void onDialogHidden() { }
                        @Override
                        public void onDialogShown() { }
                        @Override
                        public void onDialogKeyReleased(KeyEvent event) { }
                        @Override
                        public void onDialogKeyPressed(KeyEvent event) { }
                        // Marks the purchase finished and sends only the finished property to
                        // Firebase, then clears the selection; the clear must come after both
                        // calls because each of them reads the order through getActualCompra.
                        @Override
                        public void onPositiveButton() {
                            getActualCompra().getCompra().setFinished(true);
                            getActualCompra().getCompra().updateToFirebase( getActualCompra().getCompra().finishedProperty() );
                            setActualCompra( null );
                            this.dismiss();
                        }
                    };
                    dialog.unhide();
                } else {
                    new MaterialToast("Selecciona la orden de venta que quieres autorizar").unhide();
                }
            }
        };
    }
    
    /**
     * Stores the drawer for the order being acted on; null means nothing is selected, which
     * getVerifiedAction checks before opening its dialog.
     */
    public void setActualCompra( CompraAbonoDrawer v ) {
        this.ventaDrawer = v;
    }
    
    public CompraAbonoDrawer getActualCompra() {
        return this.ventaDrawer;
    }
    
    public CompraHistorialList() {
        
        MaterialTableColumn<Article, String> idOrden = new MaterialTableColumn<>("ID");
        idOrden.setMinWidth(70);
        idOrden.setCellValueFactory(new PropertyValueFactory<>("key"));

        MaterialTableColumn<Article, ClienteSpawn> clienteOrden = new MaterialTableColumn<>("Cliente");
        clienteOrden.setMinWidth(250);
        clienteOrden.setCellValueFactory(new PropertyValueFactory<>("cliente"));
        clienteOrden.setCellFactory( column -> new TableCell<Article, ClienteSpawn>() {
            @Override
            protected void updateItem(ClienteSpawn item, boolean empty) {
                super.updateItem(item, empty);
                if(item == null || empty){
                    setText(null);
                }else{
                    setText(item.getName());
                }
            }
        });

        MaterialTableColumn<Article, Integer> diasOrden = new MaterialTableColumn<>("Crédito");
        diasOrden.setMinWidth(60);
        diasOrden.setCellValueFactory(new PropertyValueFactory<>("dias"));
        diasOrden.setCellFactory( column -> new TableCell<Article, Integer>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                if(item == null || empty){
                    setText(null);
                }else{
                    setText(item + " días");
                }
            }
        });

        MaterialTableColumn<Article, Fecha> fechaColumn = new MaterialTableColumn<>("Fecha");
        fechaColumn.setMinWidth( 300 );
        fechaColumn.setCellValueFactory(new PropertyValueFactory<>("date"));

        MaterialTableColumn<Article, Hora> horaColumn = new MaterialTableColumn<>("Hora");
        horaColumn.setMinWidth( 120 );
        horaColumn.setCellValueFactory(new PropertyValueFactory<>("hour"));
        fechaColumn.setCellFactory( column -> new TableCell<Article, Fecha>() {
            @Override
            protected void updateItem(Fecha item, boolean empty) {
                super.updateItem(item, empty);
                if(item == null || empty){
                    setText(null);
                }else{
                    setText(item.getFullSpanishDate());
                }
            }
        });
        horaColumn.setCellFactory( column -> new TableCell<Article, Hora>() {
            @Override
            protected void updateItem(Hora item, boolean empty) {
                super.updateItem(item, empty);
                if(item == null || empty){
                    setText(null);
                }else{
                    setText(item.getFirebaseCompatibleMillisTime());
                }
            }
        });
        
        TableColumn<Compra, Compra> parentColumn = new TableColumn<>("Órdenes de compra");
        parentColumn.setCellValueFactory( cellData -> new ReadOnlyObjectWrapper<Compra>( cellData.getValue() ) );
        parentColumn.setCellFactory( column -> new TableCell<Compra, Compra>() {
            private VBox graphic = new VBox( );
            private MaterialDisplayText nameLabel = new MaterialDisplayText("");
            {
                nameLabel.setFontSize( 19 );
                nameLabel.setColorCode(MaterialColor.material.BLACK_87);
            }
            private MaterialDisplayText parentLabel = new MaterialDisplayText("");
            {
                parentLabel.setFontSize( 16 );
                parentLabel.setColorCode(MaterialColor.material.BLACK_54);
                graphic.getChildren().addAll(nameLabel, parentLabel);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }
            private final Label createLabel(String color) {
                final Label label = new Label();
                VBox.setVgrow(label, Priority.ALWAYS);
                label.setMaxWidth(Double.MAX_VALUE);
                label.setAlignment(Pos.CENTER);
                return label;
            }
            @Override
            public void updateItem(Compra venta, boolean empty) {
                super.updateItem(venta, empty);
                if( venta == null ) {
                    setGraphic( null );
                } else {
                    nameLabel.setText( venta.getProveedor().getName() );
                    int difference = venta.getDifference();
                    if( difference > 0 ) {
                        parentLabel.setText("Vence en " + difference +" días");
                    } else if( difference < 0 ) {
                        parentLabel.setText("Venció hace " + Focus.entero.format(Math.abs(difference)) +" días");
                    } else {
                        parentLabel.setText("Vence hoy");
                    }
                    parentLabel.setColorCode(venta.getColorCode());
                    setGraphic( graphic );
                }
            }
        });
                
        // Query over the purchase-order reference, filtered to "liquidado"; its callbacks are the
        // only code here that fills or empties ordenesTable.
        FirebaseQuery<Compra> ventaQuery = new FirebaseQuery<Compra>(Compra.class) {

            @Override
            public void onItemsRemoved(ArrayList<Compra> list) {
                // For each removed order, scans the table for the first item with the same key and
                // removes it. The break leaves the inner loop right after the removal, so
                // iteration does not continue over the changed list. Keys with no match are
                // ignored.
                for(Compra v : list ){
                    for( Compra a : ordenesTable.getItemList() ) {
                        if( a.getKey().equals(v.getKey() ) ) {
                            ordenesTable.removeItem(a);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onItemsInserted(ArrayList<Compra> list) {
                
                ordenesTable.addItems( list );
                
                // Sorting after every insert batch keeps the newest orders on top even when a
                // batch arrives out of key order.
                FXCollections.sort(ordenesTable.getTable().getItems(), new Comparator<Compra>() {
                    @Override
                    public int compare(Compra o1, Compra o2) {
                        // Orders by the numeric part of the key, largest first. For "C12" against
                        // "C9", 12 is not less than 9 and not equal, so the result is -1 and C12
                        // comes first. Every key must be a valid long once all 'C' characters are
                        // removed, or Long.parseLong throws NumberFormatException.
                        return Long.parseLong( o1.getKey().replace("C", "")) < Long.parseLong( o2.getKey().replace("C", "")) ? 1 : (Long.parseLong( o1.getKey().replace("C", "")) ==  Long.parseLong( o2.getKey().replace("C", "")) ? 0 : -1) ;
                    }
                });
                
            }

            @Override
            public DatabaseReference getFirebaseReference() {
                return R.firebase.getPurchaseOrderReference();
            }

            @Override
            public Query getQueryFilters() {
                // The filter is part of the Firebase query: children of the purchase-order
                // reference ordered by "orderStatus" and limited to those equal to "liquidado".
                return R.firebase.getPurchaseOrderReference().orderByChild("orderStatus").equalTo("liquidado");
            }
            
        };
        // Runs the query built above; results reach the table only through its callbacks.
        ventaQuery.query();
        
        ordenesTable.setPrefHeight(1080);
        parentColumn.setPrefWidth(400);
        this.setPadding( new Insets(24));
        
        // The card table is the only child added to this panel.
        this.getChildren().add( ordenesTable );
        
    }
}
