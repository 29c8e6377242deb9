/*
 * Builds a warehouse-transfer screen: a left drawer holds a filterable article list, and each
 * article matched there is handed to a BodegaTransferPane placed in the center. The class also
 * exposes an almacenOrigen object property. It also has a getCenterBox builder that lays out
 * origin and destination warehouse selectors above a table of ArticleSale rows. In that table each
 * row shows the article description, its physical stock in the two selected warehouses, and a
 * field whose edits are written back to the row's ArticleSale as the transfer quantity.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialFullSelector;
import com.lanteria.material.components.MaterialStandardDrawer;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.constants.MaterialColor;

import java.util.ArrayList;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

public class TransferenciaPane extends BorderPane {

    /**
     * Assigned only inside getCenterBox, so it stays null until that method has run.
     */
    private MaterialDesignTable<ArticleSale> table;

    /**
     * Created lazily by almacenOrigenProperty, so read it through that method rather than
     * directly.
     */
    private ObjectProperty<Bodega> almacenOrigen;

    /**
     * Creates the property on the first call, with this pane as bean and "almacenOrigen" as name.
     * Later calls return that same instance, so listeners attached to it keep receiving changes.
     */
    public ObjectProperty<Bodega> almacenOrigenProperty() {
        if (almacenOrigen == null) {
            almacenOrigen = new SimpleObjectProperty<>(this, "almacenOrigen");
        }
        return almacenOrigen;
    }

    /**
     * Goes through the accessor, so setting or reading the value first also creates the property.
     */
    public void setAlmacenOrigen(Bodega val) {
        almacenOrigenProperty().set(val);
    }

    public Bodega getAlmacenOrigen() {
        return almacenOrigenProperty().get();
    }

    private Pane getCenterBox() {
        VBox centerBox = new VBox();

        // Each time getItemList is called it copies every Bodega from the shared query into a
        // fresh list. The chosen entry is pushed into almacenOrigen.
        MaterialFullSelector<Bodega> origenSelector = new MaterialFullSelector<Bodega>("Almacén de origen") {
            @Override
            public String getItemString(Bodega val) {
                return val.getNombre();
            }

            @Override
            public void onItemSelectedChange(Bodega val) {
                setAlmacenOrigen(val);
            }

            @Override
            public ArrayList<Bodega> getItemList() {
                ArrayList<Bodega> lista = new ArrayList<>();

                for (Bodega b : FirebaseGlobal.getBodegaQuery().getQueryList()) {
                    lista.add(b);
                }

                return lista;
            }

        };

        // Uses the same item source and display text as the origin selector, and its selection
        // handler also calls setAlmacenOrigen.
        MaterialFullSelector<Bodega> destinoSelector = new MaterialFullSelector<Bodega>("Almacén de destino") {

            @Override
            public String getItemString(Bodega val) {
                return val.getNombre();
            }

            @Override
            public void onItemSelectedChange(Bodega val) {
                setAlmacenOrigen(val);
            }

            @Override
            public ArrayList<Bodega> getItemList() {
                ArrayList<Bodega> lista = new ArrayList<>();

                for (Bodega b : FirebaseGlobal.getBodegaQuery().getQueryList()) {
                    lista.add(b);
                }

                return lista;
            }

        };

        origenSelector.setPadding(new Insets(16));
        destinoSelector.setPadding(new Insets(16));

        origenSelector.getSelector().setPrefWidth(500);
        destinoSelector.getSelector().setPrefWidth(500);
        HBox selectorsBox = new HBox(origenSelector, destinoSelector);
        selectorsBox.setAlignment(Pos.CENTER);
        // getItemList rebuilds the list on each call, so these checks see the query's current
        // contents. Origin starts on the first warehouse when at least one exists, and destination
        // on the second when at least two exist. With exactly one warehouse, destination starts
        // with nothing selected.
        if (origenSelector.getItemList().size() >= 1) {
            origenSelector.getSelector().getSelectionModel().select(0);
        }
        if (destinoSelector.getItemList().size() >= 2) {
            destinoSelector.getSelector().getSelectionModel().select(1);
        }

        // getLayout builds a row graphic and fillGraphic fills it with a value. The ids set in
        // getLayout are the keys fillGraphic looks up, so renaming one side makes lookup return
        // null and the text updates fail.
        table = new MaterialDesignTable<ArticleSale>() {
            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

            }

            @Override
            public Property[] getObservedProperties(ArticleSale t) {
                return null;
            }

            @Override
            public Node getLayout() {
                VBox articleBox = new VBox();
                MaterialDisplayText description = new MaterialDisplayText("");
                description.setId("description");
                description.setColorCode(MaterialColor.material.BLACK_87);
                description.setFontSize(16);
                MaterialDisplayText labelOrigen = new MaterialDisplayText("Origen:");
                labelOrigen.setFontSize(13);
                labelOrigen.setColorCode(MaterialColor.material.INDIGO);
                MaterialDisplayText origen = new MaterialDisplayText("");
                origen.setId("origen");
                origen.setFontSize(15);
                origen.setColorCode(MaterialColor.material.BROWN);
                MaterialDisplayText labelDestino = new MaterialDisplayText("Destino:");
                labelDestino.setFontSize(13);
                labelDestino.setColorCode(MaterialColor.material.INDIGO);
                MoneyTextField transferirField = new MoneyTextField("Piezas a transferir:");
                transferirField.setId("transferir");
                MaterialDisplayText destino = new MaterialDisplayText("");
                destino.setId("destino");
                transferirField.setMaxWidth(300);
                transferirField.setPrefWidth(300);
                destino.setFontSize(15);
                destino.setColorCode(MaterialColor.material.BROWN);
                BorderPane pane = new BorderPane();
                pane.setLeft(new HBox(labelOrigen, origen));
                pane.setCenter(transferirField);
                transferirField.getLabel().setFont(Font.font(13));
                pane.setRight(new HBox(labelDestino, destino));
                articleBox.getChildren().addAll(description, pane);
                // Writes each edit back to the ArticleSale that fillGraphic stored as the field's
                // user data; until a row is filled the user data is null and edits are ignored.
                // Blank text stores 0. Otherwise the parsed amount is cast to long, dropping any
                // fraction, so a parsed 12.7 is stored as 12.
                transferirField.textField().textProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                        if (transferirField.getUserData() != null) {
                            ArticleSale article = (ArticleSale) transferirField.getUserData();
                            if (!newValue.trim().equals("")) {
                                article.setCantidadTransferida((long) MoneyTextField.currencyToDouble(newValue));
                            } else {
                                article.setCantidadTransferida(0);
                            }
                        }
                    }
                });
                return articleBox;
            }

            @Override
            public void fillGraphic(Node graphic, ArticleSale value) {
                MaterialDisplayText origen = (MaterialDisplayText) graphic.lookup("#origen");
                MaterialDisplayText destino = (MaterialDisplayText) graphic.lookup("#destino");
                MaterialDisplayText description = (MaterialDisplayText) graphic.lookup("#description");
                MoneyTextField piezas = (MoneyTextField) graphic.lookup("#transferir");

                // The contenido text is appended right after the description with no separator,
                // and only when it is non-null.
                description.setText(value.getDescription() + (value.getContenido() != null ? value.getContenido() : ""));
                // User data is set before the text, so the listener fired by setText writes to
                // this value rather than to whatever the graphic held before.
                piezas.setUserData(value);
                piezas.setText(value.getCantidadTransferida() + "");
                // Shows this article's physical count in the warehouse whose name matches the
                // origin selector's current choice. If nothing is selected or any step in the
                // chain returns null, a NullPointerException is raised and caught, and the row
                // shows "0 piezas".
                try {
                    origen.setText(FirebaseGlobal.findArticle(value.getId()).getBodegaWithName(origenSelector.getSelector().getSelectionModel().getSelectedItem().getNombre()).getFisica() + " piezas");
                } catch (java.lang.NullPointerException ex) {
                    origen.setText("0 piezas");
                }
                // Same lookup and fallback, using the destination selector's choice.
                try {
                    destino.setText(FirebaseGlobal.findArticle(value.getId()).getBodegaWithName(destinoSelector.getSelector().getSelectionModel().getSelectedItem().getNombre()).getFisica() + " piezas");
                } catch (java.lang.NullPointerException ex) {
                    destino.setText("0 piezas");
                }

            }
        };
        // Selectors sit above the table in one vertical box.
        centerBox.getChildren().add(selectorsBox);
        centerBox.getChildren().add(table);
        return centerBox;

    }
    /**
     * Receives the articles picked from the drawer list; the constructor assigns it before the
     * list can report any match.
     */
    private BodegaTransferPane centerPane;

    public TransferenciaPane() {

        MaterialStandardDrawer draw = new MaterialStandardDrawer();
        // Each article matched by the list is converted to its ArticleSale and added to the center
        // pane. centerPane is read when a match happens, not when this class is created, so
        // assigning it a few lines later is enough.
        PuntoVentaArticleList list = new PuntoVentaArticleList() {
            @Override
            public void onMatched(Article art) {
                centerPane.addTransferArticle(art.getArticleSale());
            }
        };
        // The filter field goes above the list inside the drawer, which is docked on the left at
        // 450 pixels wide.
        draw.getChildren().addAll(list.getFilterField(), list);
        this.setLeft(draw);
        draw.setDrawerWidth(450.0);
        centerPane = new BodegaTransferPane();
        setCenter(centerPane);
        
    }

}
