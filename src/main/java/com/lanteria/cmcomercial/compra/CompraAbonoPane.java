/*
 * Shows the payment side of one purchase order: a status box, the user row, a bar of how much has
 * been paid against the total of venta.getIngreso(), and a table of the individual payments with
 * their amounts and timestamps. The constructor stores the order and the outer BorderPane, then
 * reload rebuilds every child of the center VBox and the bottom slot from the order's current
 * state. Workflow buttons for authorising, processing and receiving depend on which status changes
 * the order still lacks and on its current status. The two confirm dialogs change the status, push
 * it to Firebase and call reload, while listeners on the payment list keep the balance and the
 * table current on the JavaFX thread.
 */
package com.lanteria.cmcomercial.compra;

import com.lanteria.cmcomercial.Abono;
import com.lanteria.cmcomercial.AbonoDialog;
import com.lanteria.cmcomercial.CompraStatusBox;
import com.lanteria.cmcomercial.IngresoPane;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;

import java.util.ArrayList;

import javafx.application.Platform;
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
 * A BorderPane whose center is rootBox and whose bottom slot carries the action buttons that
 * reload places there.
 */
public class CompraAbonoPane extends BorderPane 
{
    /**
     * The order being shown; every label, listener and dialog reads or updates this one object,
     * and reload dereferences it at once, so it must be non-null before reload runs.
     */
    private Compra venta;
    
    /**
     * Vertical stack of the status box, user row, balance row and table; reload empties and
     * refills it on every call.
     */
    private VBox rootBox;
    
    /**
     * Replaced by a new table on each reload; initColumns configures whichever instance this field
     * holds at the time it runs.
     */
    private MaterialTable<Abono> ventaTable;
    
    private ChangeListener changeListener = new ChangeListener()
    {
        @Override
        public void changed(ObservableValue observable, Object oldValue, Object newValue) 
        {
            ventaTable.getTable().refresh();
        }
    };
    
    /**
     * Defines the column set and attaches the paid-amount and date columns, amount first. It reads
     * ventaTable, so it must run after the table is assigned. Each text cell clears its text when
     * the item is null or the row is empty, because table cells are recycled while scrolling and
     * would otherwise keep showing the previous row's value.
     */
    private void initColumns()
    {
        MaterialTableColumn idColumn = new MaterialTableColumn("Cantidad");
        idColumn.setMinWidth(100);
        // PropertyValueFactory resolves cantidadAbonada on each row by reflection, through a
        // matching property method or getter; a name that matches neither leaves the cells empty
        // rather than failing.
        idColumn.setCellValueFactory(new PropertyValueFactory<>("cantidadAbonada"));
        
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
            return new TableCell<Article, Double>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    
                    if (item != null && !empty) {
                        setStyle("-fx-text-fill: " + MaterialColor.material.INDIGO.getStandardWebCode() + "; -fx-font-size:18px;");
                        // Uses the shared Focus.moneda formatter, so amounts here match the
                        // currency style of the balance row above the table.
                        setText(Focus.moneda.format(item));
                    } else {
                        setText(null);
                    }
                }
            };
        });
        
        nameColumn.setCellFactory(column -> {
            return new TableCell<Article, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    
                    if (item != null && !empty) {
                        setStyle("-fx-font-size:17px;");
                        setText(item);
                    } else {
                        setText(null);
                    }
                }
            };
        });
        
        cantidadColumn.setCellFactory(column -> {
             return new TableCell<Article, Long>() {
                @Override
                protected void updateItem(Long item, boolean empty) {
                    super.updateItem(item, empty);
                    
                    if (item != null && !empty) {
                        setStyle("-fx-text-fill: " + MaterialColor.material.TEAL.getStandardWebCode() + "; -fx-font-size:16px;");
                        // Appending an empty string turns the Long count into its decimal text.
                        setText(item + "");
                    } else {
                        setText(null);
                    }
                }
            };
        });
        
        importeColumn.setCellFactory(column -> {
            return new TableCell<Article, Double>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    
                    if (item != null && !empty) {
                        setText(Focus.moneda.format(item));
                    } else {
                        setText(null);
                    }
                }
            };
        });
        
        TableColumn<Abono, Abono> parentColumn = new TableColumn<>("Fecha");
        parentColumn.setPrefWidth(300);
        // The whole Abono row is the cell value, wrapped read-only, so a single cell can read both
        // getDate and getHour instead of a single property.
        parentColumn.setCellValueFactory(cellData -> {
            return new ReadOnlyObjectWrapper<>(cellData.getValue());
        });
        parentColumn.setCellFactory(column -> new TableCell<Abono, Abono>() {
            // One VBox and two labels are built per cell instance and reused for every row that
            // cell is recycled to; updateItem only changes their text.
            private VBox graphic = new VBox();
            
            private MaterialDisplayText nameLabel = new MaterialDisplayText("");
            private MaterialDisplayText parentLabel;
            
            {
                nameLabel.setFontSize(16);
                nameLabel.setColorCode(MaterialColor.material.BLACK_87);
                parentLabel = new MaterialDisplayText("");
                parentLabel.setFontSize(16);
                parentLabel.setColorCode(MaterialColor.material.BLUE);
                graphic.getChildren().addAll(nameLabel, parentLabel);
                // GRAPHIC_ONLY hides the cell's own text, so only the stacked date and hour labels
                // appear.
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
            public void updateItem(Abono article, boolean empty) {
                super.updateItem(article, empty);
                // A null item means an empty row; dropping the graphic keeps a recycled cell from
                // showing the previous payment's date.
                if (article == null) {
                    setGraphic(null);
                    return;
                }
                // The full date line sits above the hour line, in the order the labels were added
                // to the VBox.
                nameLabel.setText(article.getDate().getFullSpanishDate());
                parentLabel.setText(article.getHour().getAndroidLikeFormat());
                setGraphic(graphic);
            }
        });
        
        ventaTable.getTable().getColumns().addAll(idColumn,parentColumn);
    }
    
    /**
     * Rebuilds the whole view from venta on each call: the center stack is emptied and refilled, a
     * new table and new listeners are created, and the bottom slot is set again. The dialogs call
     * it after a status change so the rows and buttons follow the new status.
     */
    private void reload()
    {
        // Emptying first keeps repeated calls from stacking a second status box, balance row and
        // table under the first.
        rootBox.getChildren().clear();
        
        MaterialDisplayText totalLabel = new MaterialDisplayText("Total");
        MaterialDisplayText total = new MaterialDisplayText("");
        total.setFontSize(22);
        total.setText(Focus.moneda.format(venta.getImporteTotal()));
        total.setColorCode(MaterialColor.material.BLACK_87);
        
        MaterialDisplayText fechaLabel = new MaterialDisplayText("Creada");
        
        MaterialDisplayText hora = new MaterialDisplayText(venta.getHour().getAndroidLikeFormat());
        MaterialDisplayText fecha = new MaterialDisplayText(venta.getDate().getFullSpanishDate());
        MaterialDisplayText fullDate = new MaterialDisplayText(hora.getText().trim() + ", " + fecha.getText().trim());
        
        if(venta.getDate().equals(Dates.getToday()))
        {
            fecha.setText("Hoy");
        }
        else if(venta.getDate().equals(Dates.getToday().getYesterday()))
        {
            fecha.setText("Ayer");
        }
        
        hora.setFontSize(17);
        fecha.setFontSize(17);
        
        hora.setColorCode(MaterialColor.material.GREEN);
        fecha.setColorCode(MaterialColor.material.GREEN);
        
        MaterialDisplayText diasLabel = new MaterialDisplayText(venta.getDias() + " días de crédito");
        MaterialDisplayText vence = new MaterialDisplayText("Vence en " + venta.getDifference() + " días");
        if(venta.getDifference() < 0)
        {
            if(venta.getDifference() == -1)
            {
                vence.setText("Venció hace " + Focus.entero.format(Math.abs(venta.getDifference())) + " día");
            }
            else
            {
                vence.setText("Venció hace " + Focus.entero.format(Math.abs(venta.getDifference())) + " días");
            }
        }
        else if(venta.getDifference() == 0)
        {
            vence.setText("Vence hoy");
        }
        else if(venta.getDifference() == 1)
        {
            vence.setText("Vence en mañana");
        }
        
        totalLabel.setPadding(new Insets(0,12,0,0));
        fechaLabel.setPadding(new Insets(0,12,0,0));
        fullDate.setFontSize(18);
        fullDate.setColorCode(MaterialColor.material.BLACK_54);
        HBox fechaBox = new HBox(fechaLabel, fullDate);
        
        // The status box heads the stack and the user row follows; the order of the add calls is
        // the order on screen.
        rootBox.getChildren().add(new CompraStatusBox(false,venta));
        MaterialDisplayText usuarioLabel = new MaterialDisplayText("Usuario");
        usuarioLabel.setPadding(new Insets(0,12,0,0));
         MaterialDisplayText usuarioText = new MaterialDisplayText(venta.getUser().getName());
        usuarioText.setColorCode(MaterialColor.material.BLACK_87);
        MaterialIconButton usuarioButton = new MaterialIconButton();
        usuarioButton.setIcon("/providers.png");
        usuarioButton.setColorCode(MaterialColor.material.INDIGO);
        new MaterialTooltip("Usuario",usuarioButton);
        HBox userBox = new HBox(usuarioButton,usuarioText);
        userBox.setAlignment(Pos.CENTER_LEFT);
        rootBox.getChildren().addAll(userBox);
        usuarioText.setColorCode(MaterialColor.material.BLACK_54);
        
        // A missing status change throws; the button for the next step is offered instead
        try
        {
            MaterialDisplayText armadaLabel = new MaterialDisplayText("Autorizada");
            armadaLabel.setPadding(new Insets(0,12,0,0));
            MaterialDisplayText armadaText = new MaterialDisplayText("");
            // getStatusChange("autorizada") is read three times in this block; when it yields null
            // the first read throws, so the timestamp label and tooltip are skipped and the catch
            // runs.
            armadaText.setText(Dates.timeAgo(venta.getStatusChange("autorizada").getLongTimeStamp()));
            MaterialTooltip tooltip = new MaterialTooltip(armadaText);
            tooltip.setText(venta.getStatusChange("autorizada").getHour().getAndroidLikeFormat().trim() + "\n" + venta.getStatusChange("autorizada").getDate().getFullSpanishDate());
            armadaText.setFontSize(18);
            armadaText.setColorCode(MaterialColor.material.BLACK_54);
            HBox admistradoBox = new HBox(armadaLabel,armadaText);
        }
        catch(NullPointerException ex)
        {
            RaisedButton authButton = new RaisedButton("Autorizar orden");
            authButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) 
                {
                    authorizeDialog();
                }
            });
            
            // The authorise button is placed only while the status is levantada, compared ignoring
            // case; for any other status it is built and never shown.
            if(venta.getStatus().equalsIgnoreCase("levantada"))
            {
                setBottom(authButton);
            }
            
            authButton.setColorCode(MaterialColor.material.GREEN);
        }
        
        try
        {
            MaterialDisplayText armadaLabel = new MaterialDisplayText("Procesada");
            armadaLabel.setPadding(new Insets(0,12,0,0));
            MaterialDisplayText armadaText = new MaterialDisplayText("");
            // Same pattern for the procesada step: the change's timestamp feeds Dates.timeAgo for
            // the label, and the tooltip holds the exact hour and full date.
            armadaText.setText(Dates.timeAgo(venta.getStatusChange("procesada").getLongTimeStamp()));
            MaterialTooltip tooltip = new MaterialTooltip(armadaText);
            tooltip.setText(venta.getStatusChange("procesada").getHour().getAndroidLikeFormat().trim() + "\n" + venta.getStatusChange("procesada").getDate().getFullSpanishDate());
            armadaText.setFontSize(18);
            armadaText.setColorCode(MaterialColor.material.BLACK_54);
            HBox admistradoBox = new HBox(armadaLabel,armadaText);
        }
        catch(NullPointerException ex)
        {
            RaisedButton authButton = new RaisedButton("Orden procesada");
            authButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) 
                {
                    processDialog();
                }
            });
            
            // Only an order currently in autorizada is offered the button that opens
            // processDialog.
            if(venta.getStatus().equalsIgnoreCase("autorizada"))
            {
                setBottom(authButton);
            }
            
            authButton.setColorCode(MaterialColor.material.BLUE);
        }
        
        try
        {
            MaterialDisplayText armadaLabel = new MaterialDisplayText("Recibida");
            armadaLabel.setPadding(new Insets(0,12,0,0));
            MaterialDisplayText armadaText = new MaterialDisplayText("");
            armadaText.setText(Dates.timeAgo(venta.getStatusChange("recibida").getLongTimeStamp()));
            MaterialTooltip tooltip = new MaterialTooltip(armadaText);
            tooltip.setText(venta.getStatusChange("recibida").getHour().getAndroidLikeFormat().trim() + "\n" + venta.getStatusChange("recibida").getDate().getFullSpanishDate());
            armadaText.setFontSize(18);
            armadaText.setColorCode(MaterialColor.material.BLACK_54);
            HBox admistradoBox = new HBox(armadaLabel,armadaText);
        }
        catch(NullPointerException ex)
        {
            RaisedButton authButton = new RaisedButton("Ingreso de orden");
            authButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) 
                {
                    // Navigation goes through the borderPane passed to the constructor, replacing
                    // its center with an IngresoPane built on this same order.
                    borderPane.setCenter(new IngresoPane(venta));
                }
            });
            
            // Receiving is offered only once the status is procesada, the step processDialog sets.
            if(venta.getStatus().equalsIgnoreCase("procesada"))
            {
                setBottom(authButton);
            }
            
            authButton.setColorCode(MaterialColor.material.INDIGO);
        }
        
        RaisedButton authButton = new RaisedButton("Abonar");
        authButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) 
            {
                // Opens a new AbonoDialog for this order on each click; new payments reach this
                // view through the abonosProperty listeners below, not through a return value.
                new AbonoDialog(venta).unhide();
            }
        });
        
        HBox b = new HBox(authButton);
     
        // Right alignment pushes the Abonar button to the trailing edge of the bottom row.
        b.setAlignment(Pos.CENTER_RIGHT);
        
        setBottom(b);
        
        authButton.setColorCode(MaterialColor.material.INDIGO);
        
        MaterialDisplayText saldoLabel = new MaterialDisplayText("Balance");
        MaterialIconButton iconSaldo = new MaterialIconButton();
        iconSaldo.setIcon("/ic_money.png");
        iconSaldo.setColorCode(MaterialColor.material.GREEN);
        saldoLabel.setMinWidth(100);
        saldoLabel.setPadding(new Insets(0, 12, 0, 0));
        // Reads as paid so far, then "de", then the ingreso total, for example 750 paid of a 1000
        // total.
        MaterialDisplayText armadaText = new MaterialDisplayText(Focus.moneda.format(venta.getTotalAbonado()) + " de " + Focus.moneda.format(venta.getIngreso().getImporteTotal()));
        // The same ratio scaled by 100 before Focus.porcentaje formats it: 750 / 1000 * 100.0
        // gives 75.0.
        MaterialDisplayText porcentajeText = new MaterialDisplayText(Focus.porcentaje.format(venta.getTotalAbonado() / venta.getIngreso().getImporteTotal() * 100.0));
        MaterialProgressBar balanceBar = new MaterialProgressBar();
        porcentajeText.setFontSize(19);
        porcentajeText.setColorCode(MaterialColor.material.BLACK_87);
        
        // A fully paid balance marks the order as settled
        balanceBar.progressProperty().addListener(new ChangeListener<Number>() 
        {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) 
            {
                System.out.println("Total actual: " + newValue.doubleValue());
                // A ChangeListener fires only when the value changes, so this check runs on each
                // new progress value; once the bar reaches or passes 1.0, any further change, say
                // from 1.0 to 1.05, writes liquidado and sends orderStatus again.
                if(newValue.doubleValue() >= 1.0)
                {
                    venta.setOrderStatus("liquidado");
                    venta.updateToFirebase(venta.orderStatusProperty());
                }
            }
        });
        
        // The listener above is attached before this first setProgress, so an order already paid
        // in full is settled while the pane is being built, as long as this value differs from the
        // bar's prior progress.
        balanceBar.setProgress(venta.getTotalAbonado() / venta.getIngreso().getImporteTotal());
        balanceBar.setDeter();
        // Recomputes the balance text, percentage and bar whenever the payment list property
        // changes. newValue is not read; the figures come from venta's own getters.
        venta.abonosProperty().addListener(new ChangeListener<ArrayList<Abono>>() 
        {
            @Override
            public void changed(ObservableValue<? extends ArrayList<Abono>> observable, ArrayList<Abono> oldValue, ArrayList<Abono> newValue) 
            {
                // Platform.runLater defers the node updates to the JavaFX application thread,
                // because the property may be changed from whichever thread sets it.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() 
                    {
                        armadaText.setText(Focus.moneda.format(venta.getTotalAbonado()) + " de " + Focus.moneda.format(venta.getIngreso().getImporteTotal()));
                        porcentajeText.setText(Focus.porcentaje.format(venta.getTotalAbonado() / venta.getIngreso().getImporteTotal() * 100.0));
                        balanceBar.setProgress(venta.getTotalAbonado() / venta.getIngreso().getImporteTotal());
                    }
                });
            }
        });
        armadaText.setFontSize(16);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);
        
        HBox xs = new HBox();
        // xs grows to take all spare width, pushing the percentage to the right end of the row
        // beneath the bar.
        HBox.setHgrow(xs,Priority.ALWAYS);
        HBox moneyBox = new HBox(
            armadaText,
            xs,
            porcentajeText
        );
        HBox armadaBox = new HBox(
            iconSaldo,
            new VBox(
                balanceBar,
                moneyBox
            )
        );
        
        rootBox.getChildren().add(armadaBox);
        // A new table for each reload; the row-added and row-removed hooks MaterialTable requires
        // are left empty here.
        ventaTable = new MaterialTable<Abono>()
        {
            @Override
            public void onItemClicked(Abono e, MouseEvent event) 
            {
                if(venta == null && e != null && event.getButton().equals(MouseButton.PRIMARY))
                {
                    MaterialDropdownMenu menu = new MaterialDropdownMenu(event.getScreenX(),event.getScreenY());
                    menu.addItem(new MaterialDropdownMenuItem("Remover","ic_delete",true) {
                        @Override
                        public void onItemClick() 
                        {
                            ventaTable.removeItem(e);
                        }
                    });
                    menu.unhide();
                }
            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object o) 
            {
                
            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object o) 
            {
                
            }
        };
        // Must follow the assignment above, because initColumns adds its columns to ventaTable.
        initColumns();
        // With no payment list the table stays empty and no table listener is registered, though
        // the balance listener above is already attached.
        if(venta.getAbonos() != null)
        {    
            ventaTable.addItems(venta.getAbonos());
            
            // Each new list replaces the table contents wholesale, removing every item and then
            // adding newValue, run later on the JavaFX thread like the balance update.
            venta.abonosProperty().addListener(new ChangeListener<ArrayList<Abono>>() 
            {
                @Override
                public void changed(ObservableValue<? extends ArrayList<Abono>> observable, ArrayList<Abono> oldValue, ArrayList<Abono> newValue) 
                {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() 
                        {
                            ventaTable.removeAllItems();
                            ventaTable.addItems(newValue);
                        }
                    });
                }
            });
        }
        ventaTable.setPrefHeight(1080);
        rootBox.getChildren().add(ventaTable);
        // Sixteen pixels of padding on every side of the whole pane, covering both center and
        // bottom.
        setPadding(new Insets(16));
    }
    
    /**
     * The outer container whose center is swapped for an IngresoPane when receiving starts; this
     * pane only reads it.
     */
    private BorderPane borderPane;
    
    /**
     * rootBox is created and set as the center before reload, which clears and fills it; venta and
     * borderPane are stored before reload reads them.
     */
    public CompraAbonoPane(Compra venta, BorderPane borderPane)
    {
        rootBox = new VBox();
        setCenter(rootBox);        
        
        this.venta = venta;
        this.borderPane = borderPane;
        
        reload();
    }
    
    /**
     * Asks whether the order was already placed with the supplier named by venta.getProveedor().
     * On the positive button the status becomes procesada, both the status and the status-change
     * list are pushed to Firebase, a toast confirms, the dialog closes and the pane is rebuilt.
     * The other dialog callbacks do nothing.
     */
    private void processDialog()
    {
        MaterialConfirmDialog dialog = new MaterialConfirmDialog("Orden de compra procesada", "¿Ya se levantó el pedido de la orden de compra al proveedor " + venta.getProveedor().getName() + "?", "Sí", "No")
        {

            @Override
            public void onDialogShown() 
            {
                
            }

            @Override
            public void onDialogHidden() 
            {
                
            }

            @Override
            public void onPositiveButton() 
            {
                // The status is changed before either push, so both updateToFirebase calls send
                // the state updateStatus left behind.
                venta.updateStatus("procesada");
                venta.updateToFirebase(venta.statusProperty());
                venta.updateToFirebase(venta.statusChangesProperty());
                new MaterialToast("Proceso de orden registrado").unhide();
                dismiss();
                // Runs after dismiss so the workflow buttons are chosen again from the new status.
                reload();
            }

            @Override
            public void onDialogKeyReleased(KeyEvent event) 
            {
            }

            @Override
            public void onDialogKeyPressed(KeyEvent event) 
            {
            }
        };
        dialog.unhide();
    }
    
    /**
     * Same flow as processDialog for the first step: on Autorizar the order moves to autorizada,
     * status and status changes are pushed to Firebase, a toast confirms, and reload picks the
     * buttons again from the new status.
     */
    private void authorizeDialog()
    {
        MaterialConfirmDialog dialog = new MaterialConfirmDialog("Autorizar orden de compra", "¿Estás seguro de autorizar la orden de compra al proveedor " + venta.getProveedor().getName() + "?", "Autorizar", "Cancelar")
        {

            @Override
            public void onDialogShown() 
            {
                
            }

            @Override
            public void onDialogHidden() 
            {
                
            }

            @Override
            public void onPositiveButton() 
            {
                // updateStatus runs before either push, so Firebase receives the autorizada status
                // together with the change list it produced.
                venta.updateStatus("autorizada");
                venta.updateToFirebase(venta.statusProperty());
                venta.updateToFirebase(venta.statusChangesProperty());
                new MaterialToast("Orden autorizada").unhide();
                dismiss();
                reload();
            }

            @Override
            public void onDialogKeyReleased(KeyEvent event) 
            {
            }

            @Override
            public void onDialogKeyPressed(KeyEvent event) 
            {
            }
        };
        // Only shows the dialog; the order is left unchanged until the positive button fires.
        dialog.unhide();
    }
}
