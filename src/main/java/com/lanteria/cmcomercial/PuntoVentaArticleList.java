/*
 * Shows a live, filterable list of articles for a sales screen and hands the chosen article to a
 * subclass through onMatched. Articles from FirebaseGlobal.getArticleQuery() fill masterData,
 * which passes through a FilteredList driven by the search field's text and then a SortedList
 * ordered by description before reaching the table. Pressing Enter in the field takes the first
 * sorted match, passes it to onMatched and clears the field. getLayout builds a cell graphic whose
 * child ids fillGraphic later looks up to write each article's code and description.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.constants.MaterialColor;

import java.util.StringTokenizer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public abstract class PuntoVentaArticleList extends MaterialDesignTable<Article> {

    @Override
    public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

    }

    @Override
    public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
    }

    private SortedList<Article> sortedList;
    private MaterialTextField filterField = new MaterialTextField("Escanea el c\u00F3digo o busca por descripci\u00F3n");

    /**
     * An article passes when every space-separated, lower-cased token of the text appears in its
     * description, with contenido appended if present. For example, "coca 600" matches description
     * "Coca Cola" with contenido "600 ml" because "coca cola 600 ml" contains both tokens. Empty
     * text yields no tokens, so every article passes. If the tokens fail, the raw text is checked
     * as a case-sensitive substring of the package code, so a scanned barcode still matches.
     */
    private boolean filtrarArticulo(String text, Article a){

        StringTokenizer tok = new StringTokenizer(text.toLowerCase().trim()," ");

        String desc = a.getDescription().trim().toLowerCase();
        if (a.getContenido() != null) {
            desc = desc + " " + a.getContenido().trim().toLowerCase();
        }
        boolean add = true;

        while (tok.hasMoreTokens()) {
            String t = tok.nextToken();
            add = add && desc.contains(t);
        }

        if (!add && a.getCodigoEmpaque() != null) {
            add = a.getCodigoEmpaque().contains(text);
        }

        return add;
    }

    private void initFilteringAndSorting() {

        ObservableList<Article> masterData = FXCollections.observableArrayList();

        FilteredList<Article> filteredList = new FilteredList<>(masterData);
        // The binding depends on the field's text property, so every edit creates a new predicate
        // and the FilteredList re-evaluates all articles; the predicate reads the trimmed text
        // when it runs.
        filteredList.predicateProperty().bind(Bindings.createObjectBinding(() -> item ->
                        filtrarArticulo(filterField.getTrimmedText(), item),
                        filterField.textField().textProperty()));


        // Sorting compares lower-cased, trimmed descriptions, so case and surrounding spaces do
        // not change the order.
        sortedList = new SortedList<>(filteredList,(o1, o2) -> o1.getDescription().toLowerCase().trim().compareTo(o2.getDescription().toLowerCase().trim()));

        // The query keeps masterData filled, and changes flow through the filter and sort into the
        // table set on the next line.
        FirebaseGlobal.getArticleQuery().bindObservableList(masterData);

        getTable().setItems(sortedList);
    }


    public PuntoVentaArticleList() {

        filterField.allowEverything();
        filterField.setLimite(100);


        filterField.setPrefWidth(500);
        filterField.setPadding(new Insets(16,16,0,16));

        filterField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                // Blank or whitespace-only input only shows a hint toast and leaves the list
                // untouched.
                if (filterField.getTrimmedText().length() > 0) {

                    if (sortedList.size() > 0) {
                        // The chosen article is the first by description order among all matches,
                        // not the closest match.
                        Article article = sortedList.get(0);
                        onMatched(article);
                        filterField.setText("");
                    } else {
                        // When nothing matches, the text is selected so the next scan or keystroke
                        // replaces it.
                        filterField.requestFocus();
                        filterField.textField().selectAll();
                        new MaterialToast("No hay coincidencias").unhide();
                    }
                } else {
                    new MaterialToast("Escanea un c\u00F3digo de barras o busca un art\u00EDculo").unhide();
                }
            }
        });

        getTable().setPrefHeight(1080);

        initFilteringAndSorting();
    }



    /**
     * Receives the article picked by pressing Enter in the filter field.
     */
    public abstract void onMatched(Article article);

    public MaterialTextField getFilterField() {
        return filterField;
    }

    @Override
    public Property[] getObservedProperties(Article t) {
        // Gives the base table the per-article properties to observe, including the disponible
        // property nested inside existencia.
        return new Property[] { t.descriptionProperty(), t.codigoEmpaqueProperty(), t.existenciaProperty(), t.getExistencia().disponibleProperty() };
    }

    @Override
    public Node getLayout() {
        // The add button's box is stacked over the text column and aligned to the bottom-right
        // corner. The ids set here must match the lookups in fillGraphic.
        StackPane root = new StackPane();

        MaterialDisplayText codigoBarrasText = new MaterialDisplayText("");
        codigoBarrasText.setId("codigo_barras");
        codigoBarrasText.setColorCode(MaterialColor.material.BLACK_54);
        codigoBarrasText.setFontSize(15);

        MaterialDisplayText descripcionText = new MaterialDisplayText("");
        descripcionText.setId("descripcion_text");
        descripcionText.setColorCode(MaterialColor.material.BLACK_87);
        descripcionText.setFontSize(18);
        descripcionText.setWrapText(true);

        MaterialDisplayText precioText = new MaterialDisplayText("");
        precioText.setId("precio_text");
        precioText.setColorCode(MaterialColor.material.INDIGO);
        precioText.setFontSize(19);

        MaterialDisplayText roundedText = new MaterialDisplayText("");
        roundedText.setId("rounded_text");
        roundedText.setColorCode(MaterialColor.material.CYAN);
        roundedText.setFontSize(19);

        HBox topper = new HBox();
        topper.getChildren().add(codigoBarrasText);
        HBox bottom = new HBox();
        bottom.getChildren().add(descripcionText);

        VBox full = new VBox(topper,bottom,roundedText,precioText);
        full.setPadding(new Insets(8));

        root.getChildren().add(full);

        MaterialIconButton button = new MaterialIconButton("ic_plus_box");
        button.setId("add_button");
        button.setColorCode(MaterialColor.material.GREEN);
        MaterialTooltip tooltip = new MaterialTooltip("Agregar art\u00EDculo",button);

        VBox box = new VBox(button);
        box.setAlignment(Pos.BOTTOM_RIGHT);
        box.setPickOnBounds(true);

        root.getChildren().add(box);

        return root;
    }

    @Override
    public void fillGraphic(Node graphic, Article value) {

        MaterialDisplayText codigoBarrasText = (MaterialDisplayText) graphic.lookup("#codigo_barras");
        // The code text is written only when the article has a package code.
        if (value.getCodigoEmpaque() != null) codigoBarrasText.setText(value.getCodigoEmpaque());

        MaterialDisplayText descripcionText = (MaterialDisplayText) graphic.lookup("#descripcion_text");

        if (value.getDescription() != null) descripcionText.setText(value.getDescription());
        // Contenido is appended after a space, matching the text that filtrarArticulo searches.
        if (value.getContenido() != null) {
            descripcionText.setText(descripcionText.getText() + " " + value.getContenido());
        }

    }

}
