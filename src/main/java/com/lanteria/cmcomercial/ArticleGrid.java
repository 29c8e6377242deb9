/*
 * Shows a searchable, sorted set of articles as a grid of cards, or as a simple list, and lets
 * users edit prices and act on each article from its card. The constructor builds one chain: the
 * article query fills the item list, a FilteredList applies a predicate that is rebuilt whenever
 * the search text, warehouse, price list or any of the five flag properties changes, and a
 * SortedList ordered by description backs both views and the result count. Each card is a reusable
 * GridCell; onArticleChanged moves its bindings and listeners from the old article to the new one,
 * and every click handler reads the shown article from the card pane's user data. Subclasses
 * supply the button overlay and the click hooks. The grid stays hidden until the query reports
 * loaded, and then activate starts saving thumbnails.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ListaPrecios;
import com.lanteria.cmcomercial.articles.ListaPreciosRow;
import com.lanteria.cmcomercial.articles.NewArticleDialog;
import com.lanteria.cmcomercial.users.AppFunction;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyDisplayText;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseUpdateCallback;

import impl.org.controlsfx.skin.GridViewSkin;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import org.controlsfx.control.GridCell;
import org.controlsfx.control.GridView;
import org.velvezo.Dates;
import org.velvezo.Fecha;
import org.velvezo.Focus;
import org.velvezo.Hora;
import org.velvezo.StringTrimmer;

/**
 * Base for article browsers: subclasses choose each card's button overlay and handle card and info
 * clicks, and the filtering, sorting, card layout and price editing happen here.
 */
public abstract class ArticleGrid extends BorderPane {

    private VBox externalButtons;
    private MaterialDisplayText results;
    /**
     * Source list for the whole filter and sort chain; the article query is bound to it at the end
     * of the constructor.
     */
    private ObservableList<Article> itemList;
    /**
     * Created lazily, but the filter and the stock shown on cards read the StringBinding passed to
     * the constructor, not this property.
     */
    private ObjectProperty<Bodega> almacen;
    /**
     * Holds the property passed in as listProp, so it is shared with the caller. It is assigned
     * first in the constructor because the cells and the filter binding read it.
     */
    private ObjectProperty<ListaPrecios> listaPrecios;
    private ObservableList<Article> paginatedList;
    /**
     * The highlighted article. Card clicks, the info and edit buttons, and the sorted-list
     * listener set it.
     */
    private ObjectProperty<Article> selectedArticle;
    private GridView<Article> grid = new GridView<>();
    /**
     * The search text. The filter reads it, the results label shows it, and the clear button and
     * the delete confirmation write it.
     */
    private StringProperty descriptionProperty;
    /**
     * Alternate view shown by the "Cambiar vista" button; it gets the same sorted list as the
     * grid.
     */
    private ArticleSimpleList simpleList;

    /**
     * Called once per cell while the card is built, with the card's pane. A non-null VBox becomes
     * the overlay instead of the default buttons. If the VBox holds a MoneyTextField with id
     * "cotizar_field", that field is bound in both directions to the shown article's quote price.
     */
    public abstract VBox getExternalButtons(Pane grid);

    /**
     * Called after the selected article has been set to the clicked card's article, which is null
     * if the card has shown no article yet.
     */
    public abstract void onItemClicked(MouseEvent event, Article item);

    /**
     * Called only by the default info button, with a null event and a non-null article.
     */
    public abstract void onInfoButtonClicked(MouseEvent event, Article item);

    /**
     * Created on first call, so the constructor and subclasses get the same instance.
     */
    public ObservableList<Article> getItemList() {
        if (itemList == null) {
            itemList = FXCollections.observableArrayList();
        }
        return itemList;
    }

    /**
     * Created on first use with this pane as its bean and "almacen" as its name.
     */
    public ObjectProperty<Bodega> almacenProperty() {
        if (almacen == null) {
            almacen = new SimpleObjectProperty<>(this, "almacen");
        }
        return almacen;
    }

    public void setAlmacen(Bodega value) {
        almacenProperty().set(value);
    }

    public Bodega getAlmacen() {
        return almacenProperty().get();
    }

    /**
     * No lazy creation here: the value comes straight from the constructor, so setLista changes
     * the caller's property too, which re-runs the filter and updates every card's list name
     * label.
     */
    public ObjectProperty<ListaPrecios> listaProperty() {
        return listaPrecios;
    }

    public void setLista(ListaPrecios value) {
        listaProperty().set(value);
    }

    public ListaPrecios getLista() {
        return listaProperty().get();
    }

    /**
     * Created on first use, so listeners added through addSelectedItemChangeListener before any
     * selection still attach to the one property.
     */
    public ObjectProperty<Article> selectedArticleProperty() {
        if (selectedArticle == null) {
            selectedArticle = new SimpleObjectProperty<>(this, "selectedArticle");
        }
        return selectedArticle;
    }

    public void setSelectedArticle(Article value) {
        selectedArticleProperty().set(value);
    }

    public Article getSelectedArticle() {
        return selectedArticleProperty().get();
    }

    /**
     * The listener fires on every change of selection, including the automatic move to the first
     * visible article when a filter drops the selected one.
     */
    public void addSelectedItemChangeListener(ChangeListener<Article> listener) {
        selectedArticleProperty().addListener(listener);
    }

    public ArticleGrid(StringProperty descriptionProperty, StringBinding almacenProperty, ObjectProperty<ListaPrecios> listProp, Map<String, BooleanProperty> bools) {
        this.listaPrecios = listProp;
        simpleList = new ArticleSimpleList();
        this.descriptionProperty = descriptionProperty;
        grid.getStyleClass().add("article-grid-view");
        // Cards are 252 wide and 350 tall; the 232-wide image and the three 77-wide columns fit
        // inside that width.
        grid.setCellHeight(350);
        grid.setCellWidth(252);
        setPrefHeight(1080);
        grid.setPrefHeight(1080);
        // Each cell builds its card once in the instance initializer below and then reuses it for
        // whatever article the grid gives it.
        grid.setCellFactory(new Callback<GridView<Article>, GridCell<Article>>() {
            @Override
            public GridCell<Article> call(GridView<Article> p) {
                GridCell<Article> ggg = new GridCell<Article>() {
                    private MaterialDisplayText label;
                    private StackPane artPane;
                    private StackPane articleImageContainer;
                    private StackPane imagePane;
                    private ProgressBar bar;
                    private GridPane gridPane;
                    private Label precioLabel;
                    private MoneyDisplayText precioText;
                    private MoneyDisplayText pvText;
                    private MaterialDisplayText listaNombreLabel;
                    private MoneyTextField cotizarField;
                    private MoneyDisplayText mayoText;
                    private MoneyDisplayText costoText = new MoneyDisplayText(0);
                    private MaterialDisplayText dispText = new MaterialDisplayText("");
                    private MaterialDisplayText existText = new MaterialDisplayText("");
                    private MaterialDisplayText listaPreciosText = new MaterialDisplayText("");
                    // Listens to the shown article's highlight and no-quote flags and to the
                    // warehouse binding, and calls refreshGrid on any change.
                    private ChangeListener genericListener = new ChangeListener() {
                        @Override
                        public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                            refreshGrid();
                        }
                    };
                    private VBox defaultButtons;
                    // Listens to the shown article's stock map and calls refreshGrid on any
                    // change.
                    private MapChangeListener mapListener = new MapChangeListener() {
                        @Override
                        public void onChanged(Change change) {
                            refreshGrid();
                        }
                    };

                    {
                        // Builds the card once: the price displays, a three-column table of cost,
                        // stock and prices, the image with a loading bar, the title, and the
                        // button overlay stacked on top.
                        precioText = new MoneyDisplayText(0);
                        mayoText = new MoneyDisplayText(0);
                        pvText = new MoneyDisplayText(0);
                        precioText.setColorCode(MaterialColor.material.GREEN);
                        mayoText.setColorCode(MaterialColor.material.PURPLE);
                        pvText.setColorCode(MaterialColor.material.INDIGO);
                        pvText.setFontSize(14);
                        mayoText.setFontSize(14);
                        precioText.setFontSize(14);
                        costoText.setFontSize(14);
                        dispText.setFontSize(14);
                        existText.setFontSize(14);
                        listaPreciosText.setFontSize(16);
                        dispText.setColorCode(MaterialColor.material.BROWN);
                        existText.setColorCode(MaterialColor.material.BROWN);
                        listaPreciosText.setColorCode(MaterialColor.material.GREEN);
                        precioLabel = new Label("Precios");
                        gridPane = new GridPane();
                        // Three fixed columns of 77 each, 231 in all, so the table fits under the
                        // 232-wide image.
                        for (int i = 0; i < 3; i++) {
                            ColumnConstraints column = new ColumnConstraints(77);
                            gridPane.getColumnConstraints().add(column);
                        }
                        MaterialDisplayText costoLabel = new MaterialDisplayText("Costo");
                        costoLabel.setFontSize(12);
                        costoLabel.setColorCode(MaterialColor.material.BLACK_87);
                        MaterialDisplayText existentesLabel = new MaterialDisplayText("Existentes");
                        existentesLabel.setFontSize(12);
                        existentesLabel.setColorCode(MaterialColor.material.BLACK_87);
                        MaterialDisplayText disponiblesLabel = new MaterialDisplayText("En venta");
                        disponiblesLabel.setFontSize(12);
                        disponiblesLabel.setColorCode(MaterialColor.material.BLACK_87);
                        MaterialDisplayText MLabel = new MaterialDisplayText("Mayoreo");
                        MLabel.setFontSize(12);
                        MLabel.setColorCode(MaterialColor.material.BLACK_87);
                        listaNombreLabel = new MaterialDisplayText("Nombre");
                        listaNombreLabel.setFontSize(13);
                        listaNombreLabel.setColorCode(MaterialColor.material.BLACK_87);
                        MaterialDisplayText DLabel = new MaterialDisplayText("Detalle");
                        DLabel.setFontSize(12);
                        DLabel.setColorCode(MaterialColor.material.BLACK_87);
                        MaterialDisplayText PVLabel = new MaterialDisplayText("P.V.");
                        PVLabel.setFontSize(12);
                        PVLabel.setColorCode(MaterialColor.material.BLACK_87);
                        // Table layout: row 0 holds the labels Costo, En venta and Existentes; row
                        // 1 holds their values; row 2 holds the P.V. label and the price list
                        // name; row 3 holds the P.V. price and the price from the selected list.
                        gridPane.add(costoLabel, 0, 0);
                        gridPane.add(existentesLabel, 2, 0);
                        gridPane.add(disponiblesLabel, 1, 0);
                        gridPane.add(dispText, 1, 1);
                        gridPane.add(existText, 2, 1);
                        // Each stock label and value is registered with an AppFunction for
                        // "article/edicion", the same access path the price editors check.
                        AppFunction cL = new AppFunction("article/edicion");
                        cL.setNode(existentesLabel);
                        AppFunction dL = new AppFunction("article/edicion");
                        dL.setNode(disponiblesLabel);
                        AppFunction cT = new AppFunction("article/edicion");
                        cT.setNode(dispText);
                        AppFunction dT = new AppFunction("article/edicion");
                        dT.setNode(existText);
                        gridPane.add(costoText, 0, 1);
                        gridPane.add(listaNombreLabel, 1, 2);
                        gridPane.add(listaPreciosText, 1, 3);
                        gridPane.add(PVLabel, 0, 2);
                        // Clicking the list price opens an inline editor only when the card shows
                        // an article and the current user's profile has the "article/edicion"
                        // path. Without a selected price list it shows a toast and returns.
                        listaPreciosText.setOnMouseClicked(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent event) {
                                Article item = artPane.getUserData() != null ? (Article) artPane.getUserData() : null;
                                if (item != null && FirebaseGlobal.getCurrentUser() != null && FirebaseGlobal.getCurrentUser().getAccessProfile().hasPath("article/edicion")) {
                                    if (listaProperty().get() == null) {
                                        new MaterialToast("Debes seleccionar una lista de precios primero").unhide();
                                        return;
                                    }
                                    final MaterialDropdownMenu menu = new MaterialDropdownMenu(listaPreciosText);
                                    // The field is labelled with the list's name and starts with
                                    // the list's current amount for this article, formatted as
                                    // money.
                                    final MoneyTextField editField = new MoneyTextField(listaProperty().get().getNombre());
                                    editField.setPadding(new Insets(12));
                                    editField.setText(Focus.moneda.format(listaProperty().get().getCantidad(item)));
                                    editField.setOnAction(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent event) {
                                            // Pressing Enter builds a new row keyed by the article
                                            // key with the typed amount, adds it to the local
                                            // list, and writes it to listas-precios/<list
                                            // key>/lista/<article key>. For list "L1" and article
                                            // "A9" the path is listas-precios/L1/lista/A9.
                                            ListaPreciosRow nuevoPrecio = new ListaPreciosRow();
                                            nuevoPrecio.setObjectId(item.getKey());
                                            nuevoPrecio.setCantidad(editField.getValue());
                                            listaProperty().get().addRow(nuevoPrecio);
                                            Firebase.getReference("listas-precios/" + listaProperty().get().getKey() + "/lista/" + nuevoPrecio.getObjectId()).setValueAsync(nuevoPrecio);
                                            // The write is asynchronous and the toast is queued at
                                            // once, so it appears whether or not the write
                                            // succeeds.
                                            Platform.runLater(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new MaterialToast("¡El precio de la lista '" + listaProperty().get().getNombre() + "' se actualizó!").unhide();
                                                }
                                            });
                                            menu.hideMenu();
                                        }
                                    });
                                    menu.addNodeAsItem(editField);
                                    menu.unhide();
                                }
                            }
                        });
                        // Same permission check as the list editor, but it edits the article's own
                        // wholesale price. No price list is needed.
                        mayoText.setOnMouseClicked(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent event) {
                                Article item = artPane.getUserData() != null ? (Article) artPane.getUserData() : null;
                                if (item != null && FirebaseGlobal.getCurrentUser() != null && FirebaseGlobal.getCurrentUser().getAccessProfile().hasPath("article/edicion")) {
                                    final MaterialDropdownMenu menu = new MaterialDropdownMenu(mayoText);
                                    final MoneyTextField editField = new MoneyTextField("Mayoreo");
                                    editField.setPadding(new Insets(12));
                                    // Starts from the raw number, not the money-formatted text the
                                    // list editor uses.
                                    editField.setText(item.getPrecioMayorista() + "");
                                    editField.setOnAction(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent event) {
                                            // putUpdate names the property to send, and
                                            // updateToFirebase sends it; the toast comes only from
                                            // the completion callback.
                                            item.setPrecioMayorista(editField.getValue());
                                            item.putUpdate(item.precioMayoristaProperty());
                                            item.updateToFirebase(new FirebaseUpdateCallback() {
                                                @Override
                                                public void onUpdatedToFirebase(String key, Object object) {
                                                    // The toast is built through runLater so it is
                                                    // created on the FX thread whatever thread runs the
                                                    // callback.
                                                    Platform.runLater(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            new MaterialToast("¡El precio al mayoreo se actualizó!").unhide();
                                                        }
                                                    });
                                                }
                                            });
                                            menu.hideMenu();
                                        }
                                    });
                                    menu.addNodeAsItem(editField);
                                    menu.unhide();
                                }
                            }
                        });
                        // Edits the article's point-of-sale base price with the same flow as the
                        // wholesale editor: set, mark with putUpdate, push, and toast on
                        // completion.
                        pvText.setOnMouseClicked(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent event) {
                                Article item = artPane.getUserData() != null ? (Article) artPane.getUserData() : null;
                                if (item != null && FirebaseGlobal.getCurrentUser() != null && FirebaseGlobal.getCurrentUser().getAccessProfile().hasPath("article/edicion")) {
                                    final MaterialDropdownMenu menu = new MaterialDropdownMenu(pvText);
                                    final MoneyTextField editField = new MoneyTextField("Punto de Venta");
                                    editField.setPadding(new Insets(12));
                                    editField.setText(item.getPrecioPuntoVenta() + "");
                                    editField.setOnAction(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent event) {
                                            // The value is set locally before the push, so pvText
                                            // shows it at once through its binding.
                                            item.setPrecioPuntoVenta(editField.getValue());
                                            item.putUpdate(item.precioPuntoVentaProperty());
                                            item.updateToFirebase(new FirebaseUpdateCallback() {
                                                @Override
                                                public void onUpdatedToFirebase(String key, Object object) {
                                                    Platform.runLater(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            new MaterialToast("¡El precio base del Punto de Venta se actualizó!").unhide();
                                                        }
                                                    });
                                                }
                                            });
                                            menu.hideMenu();
                                        }
                                    });
                                    menu.addNodeAsItem(editField);
                                    menu.unhide();
                                }
                            }
                        });
                        gridPane.add(pvText, 0, 3);
                        // Title under the image; wrapping and an 85-high box leave room for long
                        // descriptions.
                        label = new MaterialDisplayText("");
                        label.setFontSize(15);
                        label.setFontWeight(FontWeight.MEDIUM);
                        // Stacked over the thumbnail, then hidden and unmanaged by updateItem once
                        // an article is shown.
                        bar = new ProgressBar();
                        label.setWrapText(true);
                        label.setPrefHeight(85);
                        articleImageContainer = new StackPane();
                        imagePane = new StackPane();
                        imagePane.getChildren().add(articleImageContainer);
                        imagePane.getChildren().add(bar);
                        imagePane.setPrefWidth(232);
                        imagePane.setPrefHeight(174);
                        imagePane.setMinWidth(232);
                        imagePane.setMinHeight(174);
                        label.setAlignment(Pos.CENTER);
                        // artPane is the card root. The overlay added next sits above the content
                        // VBox in the StackPane, so it is also the last child.
                        artPane = new StackPane(new VBox(imagePane, label, gridPane));

                        // The subclass overlay wins; defaultButtons is set only when it returns
                        // null.
                        VBox buttsBox = getExternalButtons(artPane);
                        if (buttsBox != null) {
                            artPane.getChildren().add(buttsBox);
                        } else {
                            artPane.getChildren().add(defaultButtons = getDefaultButtons(artPane));
                        }
                        // Let clicks pass through the empty area of the button overlay
                        artPane.getChildren().get(artPane.getChildren().size() - 1).setPickOnBounds(false);
                        // Returns null unless the overlay holds a node with id cotizar_field;
                        // onArticleChanged skips the quote binding in that case.
                        cotizarField = (MoneyTextField) artPane.lookup("#cotizar_field");
                        // Runs on every item change of this cell, before updateItem's own code,
                        // because super.updateItem sets the item first.
                        itemProperty().addListener((observable, oldValue, newValue) -> onArticleChanged(almacenProperty, observable, oldValue, newValue));
                        artPane.setAlignment(Pos.TOP_LEFT);
                        // A click anywhere on the card that the overlay does not take sets the
                        // selection, then calls the subclass hook.
                        artPane.setOnMouseClicked(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent event) {
                                Article item = artPane.getUserData() != null ? (Article) artPane.getUserData() : null;
                                ArticleGrid.this.setSelectedArticle(item);
                                onItemClicked(event, item);
                            }
                        });
                        artPane.getStyleClass().add("cm-article-grid-item");
                    }

                    // Builds the default overlay column: info, edit, delete and an options menu,
                    // each acting on the article in artPane's user data and doing nothing when
                    // there is none.
                    private VBox getDefaultButtons(Pane artPane) {
                        MaterialFloatingButton editButton = new MaterialFloatingButton("ic_edit");
                        editButton.setColorCode(MaterialColor.material.GREEN);
                        MaterialFloatingButton deleteButton = new MaterialFloatingButton("ic_close");
                        deleteButton.setColorCode(MaterialColor.material.RED);
                        MaterialFloatingButton optionsButton = new MaterialFloatingButton("ic_more_vert");
                        optionsButton.setColorCode(MaterialColor.material.INDIGO);
                        MaterialFloatingButton infoButton = new MaterialFloatingButton("ic_search");
                        infoButton.setColorCode(MaterialColor.material.INDIGO);
                        editButton.setMini(true);
                        optionsButton.setMini(true);
                        optionsButton.getStyleClass().add("action-button");
                        deleteButton.setMini(true);
                        infoButton.setMini(true);
                        deleteButton.getStyleClass().add("action-button");
                        infoButton.getStyleClass().add("action-button");
                        infoButton.setOnAction(new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent event) {
                                Article item = artPane.getUserData() != null ? (Article) artPane.getUserData() : null;
                                if (item != null) {
                                    ArticleGrid.this.setSelectedArticle(item);
                                    onInfoButtonClicked(null, item);
                                }
                            }
                        });
                        // Soft delete: an already inactive article only gets a toast. Otherwise a
                        // confirmation showing the description and content follows, and on accept
                        // the active flag is pushed as false.
                        deleteButton.setOnAction(new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent event) {
                                Article item = artPane.getUserData() != null ? (Article) artPane.getUserData() : null;
                                if (item != null) {
                                    if (!item.getActive()) {
                                        new MaterialToast("El artículo ya está desactivado").unhide();
                                        return;
                                    }
                                    MaterialDisplayText smallText = new MaterialDisplayText(item.getDescription() + " " + (item.getContenido() != null ? item.getContenido() : ""));
                                    smallText.setColorCode(MaterialColor.material.RED);
                                    smallText.setFontSize(15);
                                    smallText.setWrapText(true);
                                    MaterialConfirmDialog confirm = new MaterialConfirmDialog("Desactivar producto", "El producto se desactivará y no aparecerá en tu lista de artículos. Aún aparecerá en reportes, pero no podrá recuperarse de ninguna manera. ¿Estás de acuerdo?", "Desactivar", "Cancelar") {
                                        @Override
                                        public void onDialogShown() {
                                        }

                                        @Override
                                        public void onPositiveButton() {
                                            // The push has no callback, so the success toast
                                            // appears without waiting for it. Once inactive, the
                                            // article fails the filter whenever the search text is
                                            // non-null.
                                            item.setActive(false);
                                            item.putUpdate(item.activeProperty());
                                            item.updateToFirebase();
                                            new MaterialToast("Artículo '" + item.getDescription() + "' desactivado con éxito.").unhide();
                                            dismiss();
                                            if (descriptionProperty != null) {
                                                // Changing the search text back and forth forces the filter to re-run
                                                String search = descriptionProperty.get();
                                                descriptionProperty.set("ASDJASDNJASDNJASNDJANSDKMASCKANSNCKASNDKASNDKASDJA");
                                                descriptionProperty.set(search);
                                                System.err.println("Reloading items in grid");
                                            }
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
                                    confirm.setCustomContent(smallText);
                                    confirm.unhide();
                                }
                            }
                        });
                        // Opens the article dialog with the article's id after making it the
                        // selection.
                        editButton.setOnAction(new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent event) {
                                Article item = artPane.getUserData() != null ? (Article) artPane.getUserData() : null;
                                if (item != null) {
                                    ArticleGrid.this.setSelectedArticle(item);
                                    NewArticleDialog dl = new NewArticleDialog(item.getId());
                                    dl.unhide();
                                }
                            }
                        });
                        editButton.getStyleClass().add("action-button");
                        // The edit button is registered with an AppFunction for "article/edicion",
                        // like the stock fields.
                        AppFunction exx = new AppFunction("article/edicion");
                        exx.setNode(editButton);
                        final VBox infoBox = new VBox(infoButton);
                        infoBox.setPadding(new Insets(0, 0, 12, 0));
                        final VBox editBox = new VBox(editButton);
                        editBox.setPadding(new Insets(0, 0, 12, 0));
                        // The menu is built fresh on every click, with a single kardex entry that
                        // opens the date range dialog for this card's article.
                        optionsButton.setOnAction(new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent event) {
                                MaterialDropdownMenu aam = new MaterialDropdownMenu(optionsButton);
                                aam.addItem(new MaterialDropdownMenuItem("Kárdex de entradas y salidas") {
                                    @Override
                                    public void onItemClick() {
                                        Article item = artPane.getUserData() != null ? (Article) artPane.getUserData() : null;
                                        if (item != null) {
                                            askForKardex(item);
                                        }
                                    }
                                });
                                aam.unhide();
                            }
                        });
                        final VBox optionBox = new VBox(optionsButton);
                        optionBox.setPadding(new Insets(12, 0, 0, 0));
                        VBox defaultButtons = new VBox(infoBox, editBox, deleteButton, optionBox);
                        return defaultButtons;
                    }

                    // The card is only ever a graphic. An empty cell drops it, and a filled cell
                    // swaps in the article's thumbnail, writes the three money values in the money
                    // format, hides the loading bar and stores the article as artPane's user data.
                    @Override
                    protected void updateItem(Article item, boolean empty) {
                        super.updateItem(item, empty);
                        setText(null);
                        if (empty || item == null) {
                            setGraphic(null);
                        } else {
                            // Cleared before adding because the cell, and so the container, is
                            // reused across articles.
                            articleImageContainer.getChildren().clear();

                            articleImageContainer.getChildren().add(item.retrieveDownloadedThumbView());
                            pvText.setText(Focus.moneda.format(item.getPrecioPuntoVenta()));
                            mayoText.setText(Focus.moneda.format(item.getPrecioMayorista()));
                            costoText.setText(Focus.moneda.format(item.getCosto()));
                            bar.setManaged(false);
                            bar.setVisible(false);
                            // Every click handler on this card reads the article from here, so
                            // this line decides which article they act on.
                            artPane.setUserData(item);
                            setGraphic(artPane);
                        }
                    }

                    // A cell is reused across articles, so everything tied to the old article is
                    // released before the new one is tied in. Without the unbindBidirectional, the
                    // quote field would keep both articles' quote prices in sync. Without the
                    // removeListener calls, the old article would keep calling refreshGrid through
                    // this cell.
                    private void onArticleChanged(StringBinding almacenProperty, ObservableValue observable, Article oldValue, Article newValue) {
                        if (oldValue != null) {
                            mayoText.valueProperty().unbind();
                            precioText.valueProperty().unbind();
                            label.textProperty().unbind();
                            costoText.valueProperty().unbind();
                            pvText.valueProperty().unbind();
                            artPane.backgroundProperty().unbind();
                            dispText.textProperty().unbind();
                            existText.textProperty().unbind();
                            listaPreciosText.textProperty().unbind();
                            if (cotizarField != null) {
                                cotizarField.valueProperty().unbindBidirectional(oldValue.precioCotizacionProperty());
                            }
                            oldValue.highlightProperty().removeListener(genericListener);
                            oldValue.noCotizarProperty().removeListener(genericListener);
                            oldValue.getExistenciaData().removeListener(mapListener);
                            // Removed here and added again below, so the warehouse binding holds
                            // at most one registration of this cell's listener.
                            if (almacenProperty != null) {
                                almacenProperty.removeListener(genericListener);
                            }
                        }
                        if (newValue != null) {
                            if (cotizarField != null) {
                                cotizarField.valueProperty().bindBidirectional(newValue.precioCotizacionProperty());
                            }
                            newValue.getExistenciaData().addListener(mapListener);
                            if (almacenProperty != null) {
                                almacenProperty.addListener(genericListener);
                            }
                            newValue.noCotizarProperty().addListener(genericListener);
                            newValue.highlightProperty().addListener(genericListener);

                            mayoText.valueProperty().bind(newValue.precioMayoristaProperty());
                            costoText.valueProperty().bind(newValue.costoProperty());
                            pvText.valueProperty().bind(newValue.precioPuntoVentaProperty());
                            // Red wins over amber: an article with both no-quote and highlight set
                            // is red, one with only highlight is amber, and any other is white.
                            // The binding recomputes when either flag changes.
                            artPane.backgroundProperty().bind(Bindings.createObjectBinding(new Callable<Background>() {
                                                                                                @Override
                                                                                                public Background call() throws Exception {
                                                                                                    if (newValue.noCotizarProperty().get()) {
                                                                                                        return new Background(new BackgroundFill(Color.web("#F44336"), CornerRadii.EMPTY, Insets.EMPTY));
                                                                                                    } else if (newValue.highlightProperty().get()) {
                                                                                                        return new Background(new BackgroundFill(Color.web("#FFC107"), CornerRadii.EMPTY, Insets.EMPTY));
                                                                                                    } else {
                                                                                                        return new Background(new BackgroundFill(Color.web("#FFFFFF"), CornerRadii.EMPTY, Insets.EMPTY));
                                                                                                    }
                                                                                                }
                                                                                            },
                                            newValue.highlightProperty(), newValue.noCotizarProperty()));
                            // Stock for sale, in integer format, recomputed when the article's
                            // enVenta property changes.
                            dispText.textProperty().bind(Bindings.createStringBinding(new Callable<String>() {
                                                                                          @Override
                                                                                          public String call() throws Exception {
                                                                                              return Focus.entero.format(newValue.getEnVentaSuma());
                                                                                          }
                                                                                      },
                                            newValue.enVentaProperty()));

                            // Description and content joined by a space; a null content leaves the
                            // description with a trailing space. For example, "Aspirina" and
                            // "500mg" give "Aspirina 500mg".
                            label.textProperty().bind(Bindings.createStringBinding(new Callable<String>() {
                                                                                       @Override
                                                                                       public String call() throws Exception {
                                                                                           return newValue.getDescription() + " " + (newValue.getContenido() != null ? newValue.getContenido() : "");
                                                                                       }
                                                                                   },
                                            newValue.descriptionProperty(), newValue.contenidoProperty()));
                            existText.textProperty().bind(Bindings.createStringBinding(new Callable<String>() {
                                                                                           @Override
                                                                                           public String call() throws Exception {
                                                                                               if (almacenProperty.get() != null && !almacenProperty.get().equals("todos")) {
                                                                                                   return Focus.entero.format(newValue.getExistenciaBodegaDouble((String) almacenProperty.get()));
                                                                                               } else {
                                                                                                   return Focus.entero.format(newValue.getExistenciaBodegaDouble());
                                                                                               }
                                                                                           }
                                                                                       },
                                            newValue.getExistenciaData()));
                            // Shows "-" while no price list is selected.
                            listaNombreLabel.textProperty().bind(Bindings.createStringBinding(new Callable<String>() {
                                                                                                  @Override
                                                                                                  public String call() throws Exception {
                                                                                                      if (listaProperty().get() == null) {
                                                                                                          return "-";
                                                                                                      }
                                                                                                      return listaProperty().get().getNombre();
                                                                                                  }
                                                                                              },
                                            ArticleGrid.this.listaProperty()));
                            // Without a list it shows zero in money format; otherwise it shows the
                            // list row for this article's key. It recomputes only on the article's
                            // tempPrice property.
                            listaPreciosText.textProperty().bind(Bindings.createStringBinding(new Callable<String>() {
                                                                                                  @Override
                                                                                                  public String call() throws Exception {
                                                                                                      if (listaProperty().get() == null) {
                                                                                                          return Focus.moneda.format(0);
                                                                                                      }
                                                                                                      return Focus.moneda.format(listaProperty().get().getArticleRow(newValue.getKey()).getCantidad());
                                                                                                  }
                                                                                              },
                                            newValue.tempPriceProperty()));
                        }

                    }
                };
                return ggg;
            }
        });
        // Status bar: the result count, a clear-search button shown only while there is search
        // text, and the view switch.
        HBox statusBar = new HBox();
        results = new MaterialDisplayText("");
        results.setPadding(new Insets(16));
        results.setFontSize(17);
        results.setColorCode(MaterialColor.material.TEAL);
        results.setFontWeight(FontWeight.MEDIUM);
        MaterialIconButton delete = new MaterialIconButton("ic_close");
        delete.setColorCode(MaterialColor.material.TEAL);
        delete.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // An empty search text is contained in every description, so all active articles
                // that pass a flag show again.
                descriptionProperty.set("");
            }
        });
        RaisedButton bto = new RaisedButton("Cambiar vista");
        bto.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Both views show the same sorted list, so switching keeps the filtered set and
                // the order.
                if (ArticleGrid.this.getCenter() != null && ArticleGrid.this.getCenter().equals(grid)) {
                    ArticleGrid.this.setCenter(simpleList);
                } else {
                    ArticleGrid.this.setCenter(grid);
                }
            }
        });
        statusBar.getChildren().addAll(results, delete, bto);
        setTop(statusBar);
        FilteredList<Article> filteredList = new FilteredList<>(getItemList());
        // The binding returns a new predicate whenever any listed property changes, which makes
        // the FilteredList re-test every item. The predicate reads the current values on each
        // test, trimming the search text, removing diacritics and lowercasing it. The price list
        // is a dependency only, to force a re-filter.
        filteredList.predicateProperty().bind(Bindings.createObjectBinding(() -> item -> {
                            return filtrarArticulos(item,
                                    StringTrimmer.removeDiacritics(StringTrimmer.trim(descriptionProperty.get())).toLowerCase(),
                                    almacenProperty.get(),
                                    bools.get("disponibles").get(),
                                    bools.get("no-disponibles").get(),
                                    bools.get("mayoristas").get(),
                                    bools.get("no-mayoristas").get(),
                                    bools.get("inactive").get());
                        },
                        descriptionProperty,
                        almacenProperty,
                        listaProperty(),
                        bools.get("disponibles"),
                        bools.get("no-disponibles"),
                        bools.get("mayoristas"),
                        bools.get("no-mayoristas"),
                        bools.get("inactive")));
        paginatedList = FXCollections.observableArrayList();
        // String.compareTo is case-sensitive, so "Zinc" sorts before "aspirina". setComparator can
        // replace this order.
        sortedList = new SortedList<>(filteredList, (o1, o2) -> o1.getDescription().compareTo(o2.getDescription()));
        sortedList.addListener(new ListChangeListener<Article>() {
            @Override
            public void onChanged(Change<? extends Article> c) {
                // Only the first change is checked. If it added or removed items and the selection
                // is no longer visible, the first article becomes the selection; an empty result
                // keeps the old selection.
                if (c.next() && (c.wasAdded() || c.wasRemoved())) {
                    if (!sortedList.contains(getSelectedArticle()) && sortedList.size() > 0) {
                        setSelectedArticle(sortedList.get(0));
                    }
                }
            }
        });
        setCenter(grid);
        // Besides the text, computing it shows or hides the clear button. For 3 matches on "ibu"
        // it reads "3 artículos resultantes para ibu"; with no search text it reads "3 artículos".
        results.textProperty().bind(Bindings.createStringBinding(new Callable<String>() {
                                                                     @Override
                                                                     public String call() throws Exception {
                                                                         if (descriptionProperty.get() != null && !descriptionProperty.get().trim().equals("")) {
                                                                             delete.setVisible(true);
                                                                             delete.setManaged(true);
                                                                             return sortedList.size() + " artículos resultantes para " + descriptionProperty.get();
                                                                         } else {
                                                                             delete.setVisible(false);
                                                                             delete.setManaged(false);
                                                                             return sortedList.size() + " artículos";
                                                                         }
                                                                     }
                                                                 },
                descriptionProperty,
                sortedList));
        grid.setItems(sortedList);
        simpleList.setItemList(sortedList);
        // Each change of the loaded flag starts a daemon Timer that fires once after 2000 ms,
        // cancels itself and calls activate on the FX thread.
        FirebaseGlobal.getArticleQuery().queryLoadedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                Timer te = new Timer(true);
                te.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        te.cancel();
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                activate();
                            }
                        });
                    }
                }, 2000);
            }
        });
        // Until the query has loaded, the grid takes no space or visibility; if it is already
        // loaded, thumbnails start now.
        if (!FirebaseGlobal.getArticleQuery().getQueryLoaded()) {
            setVisible(false);
            setManaged(false);
        } else {
            activate();
        }
        // Bound last, so articles that arrive from now on flow through the filter and sort chain
        // built above.
        FirebaseGlobal.getArticleQuery().bindObservableList(getItemList());
    }

    /**
     * The filtered, sorted view shared by the grid, the simple list and the result count.
     */
    public SortedList<Article> getPublicList() {
        return sortedList;
    }

    /**
     * Returns true for every article when desc is null. Otherwise the article must be active, its
     * description (accents removed, lowercased) or its lowercased content must contain desc, and
     * at least one flag must hold. For example, "ibu" with disp set and stock 5 in the chosen
     * warehouse passes. With every flag false, nothing passes.
     */
    private boolean filtrarArticulos(Article art, String desc, String almacen, boolean disp, boolean noDisp, boolean mayo, boolean noMayo, boolean inactive) {
        if (desc != null) {
            if (!art.getActive()) {
                return false;
            }
            desc = desc.toLowerCase();
            return (StringTrimmer.removeDiacritics(art.getDescription().toLowerCase()).contains(desc) || (art.getContenido() != null && art.getContenido().toLowerCase().contains(desc))) &&
                    ((disp && art.getExistenciaBodegaDouble(almacen) > 0) ||
                            (noDisp && art.getExistenciaBodegaDouble(almacen) == 0) ||
                            (mayo && art.getMayorista()) ||
                            (noMayo && !art.getMayorista()) ||
                            (inactive&&!art.getActive()));
        }
        return true;
    }

    /**
     * Spanish filler words that keywordsContain skips when matching search tokens.
     */
    private static String[] ignoredWords = new String[]{"para", "me", "duele", "dolor", "la", "el", "de", "y", "calmar", "curar", "tengo", "soy", "ejemplo", "algo"};
    /**
     * Created in the constructor over the filtered list.
     */
    private SortedList<Article> sortedList;

    /**
     * Exact, case-sensitive match against ignoredWords with a linear scan.
     */
    private boolean isIgnored(String word) {
        for (String string : ignoredWords) {
            if (string.equals(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lowercases words, removes accents with NFD plus stripping non-ASCII, then splits desc on
     * spaces and returns true at the first token that is not ignored and appears inside words. For
     * example, words "Dolor de cabeza" and desc "para dolor cabeza": "para" and "dolor" are
     * ignored, and "cabeza" matches. A null words gives false.
     */
    private boolean keywordsContain(String words, String desc) {
        if (words != null) {
            words = words.toLowerCase();
            words = Normalizer.normalize(words, Normalizer.Form.NFD);
            words = words.replaceAll("[^\\p{ASCII}]", "");
            String[] palabras = desc.toLowerCase().split(" ");
            for (String pal : palabras) {
                if (!isIgnored(pal)) {
                    if (words.contains(pal)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * The change is a reordering, so the selection listener, which reacts only to added or removed
     * items, keeps the current selection.
     */
    public void setComparator(Comparator<Article> comparator) {
        sortedList.setComparator(comparator);
    }

    /**
     * Shows the grid, then starts one thread per article to save its thumbnail after asking for
     * its thumbnail view. It runs at construction when the query has already loaded, and after
     * every later change of the loaded flag.
     */
    public void activate() {
        System.out.println("Activated!!!!!!");
        setVisible(true);
        setManaged(true);
        // A copy: the database thread adds the articles that arrive meanwhile.
        for (Article art : new ArrayList<>(FirebaseGlobal.getArticleQuery().getQueryList())) {
            art.retrieveDownloadedThumbView();
            Thread thread = new Thread(new ImageSaver(art));
            thread.start();
        }
    }

    /**
     * Makes the ControlsFX skin rebuild its rows. The grid must already have been given its
     * GridViewSkin, which JavaFX does only once the control is skinned in a scene.
     */
    public void forceRefreshGrid() {
        ((GridViewSkin) grid.getSkin()).updateGridViewItems();
    }

    /**
     * Does nothing in this class; each card calls it when the shown article's flags or stock
     * change or when the warehouse changes, so subclasses can override it to react.
     */
    public void refreshGrid() {
    }

    /**
     * Asks for a date and time range and prints the article's kardex for it. The start defaults to
     * yesterday at 00:00 and the end to today at the current hour and minute.
     */
    private void askForKardex(Article article) {
        final MaterialDateSelector finSelector = new MaterialDateSelector(Dates.getToday()) {
            @Override
            public void onDateChanged(Fecha fecha) {

            }
        };
        final MaterialDateSelector dateSelector = new MaterialDateSelector(Dates.getToday().getYesterday()) {
            @Override
            public void onDateChanged(Fecha fecha) {
            }
        };
        finSelector.setLabel("Fecha final");
        final MaterialLabel horaFinLabel = new MaterialLabel("Hora final");
        final MaterialSelector<Integer> hourEndSelector = new MaterialSelector<>(horaFinLabel);
        dateSelector.setLabel("Fecha inicial");
        final MaterialLabel horaLabel = new MaterialLabel("Hora inicial");
        final MaterialSelector<Integer> hourSelector = new MaterialSelector<>(horaLabel);
        // Hours 0 to 23 and minutes 0 to 59 are offered for both ends of the range.
        for (int j = 0; j < 24; j++) {
            hourSelector.addItem(j);
            hourEndSelector.addItem(j);
        }
        final MaterialLabel minuteFinLabel = new MaterialLabel("Minuto final");
        final MaterialSelector<Integer> minuteEndSelector = new MaterialSelector<>(minuteFinLabel);
        final MaterialLabel minuteLabel = new MaterialLabel("Minuto inicial");
        final MaterialSelector<Integer> minuteSelector = new MaterialSelector<>(minuteLabel);
        for (int j = 0; j < 60; j++) {
            minuteSelector.addItem(j);
            minuteEndSelector.addItem(j);
        }

        // Selection matches items by Integer equality, so these boxed values pick the matching
        // entries.
        hourSelector.getSelectionModel().select(new Integer(0));
        minuteSelector.getSelectionModel().select(new Integer(0));
        hourEndSelector.getSelectionModel().select(new Integer(Dates.getNowTime().getHora()));
        minuteEndSelector.getSelectionModel().select(new Integer(Dates.getNowTime().getMinuto()));
        final MaterialConfirmDialog dateSelectorDialog = new MaterialConfirmDialog("Selección de fecha inicial", "Selecciona la fecha y hora iniciales para generar el kárdex de entradas y salidas, debe ser posterior a la 1:00 p.m. del 11 de abril de 2017:", "Listo", "Cancelar") {
            Fecha fecha;
            Fecha fin;
            boolean print = false;

            // Reads both dates, puts the chosen times on them, sets print, then closes the dialog;
            // the report comes later, from onDialogHidden.
            @Override
            public void onPositiveButton() {
                fecha = dateSelector.getActual();
                fin = finSelector.getActual();
                Hora finHora = new Hora(hourEndSelector.getSelectionModel().getSelectedItem(), minuteEndSelector.getSelectionModel().getSelectedItem(), 0);
                fin.setHora(finHora);
                Hora hora = new Hora(hourSelector.getSelectionModel().getSelectedItem(), minuteSelector.getSelectionModel().getSelectedItem(), 0);
                fecha.setHora(hora);
                print = true;
                dismiss();
            }

            @Override
            public void onDialogShown() {
            }

            @Override
            public void onDialogHidden() {
                // print is set only by "Listo", so cancelling or closing the dialog in any other
                // way prints nothing.
                if (print) {
                    R.reports.generateAndPrintArticleKardex(article, fecha, fin);
                }
            }

            @Override
            public void onDialogKeyReleased(KeyEvent event) {
            }

            @Override
            public void onDialogKeyPressed(KeyEvent event) {
            }
        };

        dateSelectorDialog.setDialogWidth(450);
        // Start fields sit in the left column and end fields in the right one, inside a 450-wide
        // dialog.
        dateSelectorDialog.setCustomContent(new HBox(new VBox(dateSelector, horaLabel, hourSelector, minuteLabel, minuteSelector), new VBox(finSelector, horaFinLabel, hourEndSelector, minuteFinLabel, minuteEndSelector)));
        dateSelectorDialog.unhide();
    }
}
