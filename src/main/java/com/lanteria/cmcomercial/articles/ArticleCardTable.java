/*
 * Shows articles as cards in a searchable table and keeps the cards in step with an ArticleQuery
 * data set. The constructor builds the query, whose insert and remove callbacks add and remove
 * table items, then starts it with query(). searchArticle stores a keyword, availability filters
 * and a callback in fields and plays a debounced BackgroundTask. That task filters the query's
 * full list through shouldAddArticle and replaces the table contents with the result. getLayout
 * builds one card node with id-tagged texts, and fillGraphic finds those texts by id to write an
 * article's stock, prices, last purchases and background colour.
 */
package com.lanteria.cmcomercial.articles;

import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.users.AppFunction;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.BackgroundTask;
import com.lanteria.material.utils.StringUtils;

import java.util.ArrayList;

import javafx.beans.property.Property;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.TableRow;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;
import org.velvezo.StringTrimmer;

public class ArticleCardTable extends MaterialDesignTable<Article> {
    /**
     * Source of every article; searches always filter its full list, not the rows currently shown.
     */
    private ArticleQuery query;
    /**
     * Search inputs below are written by searchArticle and read by the task when it runs, so the
     * task sees the values of the latest call.
     */
    private String globalKeyword="";
    private BackgroundTask<ArrayList<Article>> queryService;
    private SearchCallback callback;
    private ArrayList<String>disponiblesList;
    public ArticleCardTable(){
        // initData must run before any searchArticle call, because it is what creates
        // queryService.
        initData();
        getTable().setRowFactory(tv->{
            final TableRow<Article> row = new TableRow<>();
            row.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            });
            return row;
        });
    }
    public ArticleQuery getArticleQuery(){
        return query;
    }
    /**
     * An article passes if any selected filter matches: "disponible" when disponible is non-zero
     * in either direction, "transito" when getEnCompraSuma() is positive, "no_disponible" when
     * disponible is exactly 0. For example, disponible = -3 passes ["disponible"] and fails
     * ["no_disponible"]. The filters are read from the disponiblesList field, not from the list
     * argument.
     */
    private boolean shouldShowDisponibilidad(Article art, ArrayList<String>list){
            if(disponiblesList.contains("disponible")&&(art.getDisponible() > 0 || art.getDisponible() < 0))return true;
            if(disponiblesList.contains("transito")&&art.getEnCompraSuma()>0)return true;
            if(disponiblesList.contains("prospecto"));
            if(disponiblesList.contains("no_disponible")&&art.getDisponible()==0)return true;
        return false;
    }
    /**
     * A null or empty filter list rejects every article, so a search with no filters empties the
     * table.
     */
    private boolean shouldAddArticle(Article art, String keyword,ArrayList<String>disponiblesList){
        if(disponiblesList==null||disponiblesList.isEmpty())return false;
        boolean disponibilidad = shouldShowDisponibilidad(art,disponiblesList);
        // A blank keyword means availability alone decides.
        if (keyword == null || keyword.trim().isEmpty())return disponibilidad;
        // A case-insensitive substring match on the description wins first, so "torn" matches
        // "Tornillo" before any id check.
        if(art.getDescription()!=null&&art.getDescription().toLowerCase().contains(StringTrimmer.trim(keyword).toLowerCase()))return disponibilidad;
        try{
            // Otherwise a numeric keyword must equal the article id exactly: "12" matches id "12"
            // but not "120".
            int id = Integer.parseInt(StringTrimmer.trim(keyword));
            if(id!=Integer.parseInt(art.getId()))return false;
            else return disponibilidad;
        }catch (NumberFormatException ex){
            // Reached when either the keyword or the article id is not an integer, so a
            // non-numeric keyword that missed the description rejects the article.
            return false;
        }
    }
    /**
     * Builds a new list in query order with the articles that shouldAddArticle accepts; the query
     * list is left unchanged.
     */
    private ArrayList<Article> searchWordProducto(String newValue,ArrayList<String>disponibles) {
        ArrayList<Article> l= new ArrayList<>();
        for(Article art:query.getQueryList())
            if(shouldAddArticle(art,newValue,disponibles))l.add(art);
        return l;
    }

    private void setupSearch(){
        queryService = new BackgroundTask<ArrayList<Article>>() {
            @Override
            public ArrayList<Article> onAction() {
                // Reads the fields at run time rather than values captured when the task was
                // built.
                ArrayList<Article> nuevos = searchWordProducto(globalKeyword,disponiblesList);
                return nuevos;
            }
            @Override
            public void onSucceed(ArrayList<Article> nuevos) {
                // A null result leaves the table as it is and the callback is not called.
                if (nuevos != null) {
                    // The table is cleared and refilled, so rows from the previous search do not
                    // stay behind.
                    removeAllItems();
                    addItems(nuevos);
                    if (nuevos.size() > 0) {
                        // The first match is selected and scrolled into view. With no matches the
                        // table stays empty and nothing is selected.
                        getTable().getSelectionModel().select(0);
                        getTable().scrollTo(0);
                    }
                    // The callback receives the same list that was put into the table.
                    if(callback!=null)callback.onSearchResolved(nuevos);
                }
            }
        };
    }
    public void searchArticle(String word,SearchCallback cb,ArrayList<String>disponibles){
        callback=cb;
        disponiblesList=disponibles;
        globalKeyword=word;
        // The debounce is set to 300 on every call, before the task is played.
        queryService.setDebounce(300);
        queryService.play();
    }
    private void initData() {
        query = new ArticleQuery() {
            @Override
            public void onItemsInserted(ArrayList<Article> list) {
                // Each inserted article is appended as a table item, in the order the query
                // delivers them.
                for(int i=0;i<list.size();i++){
                  addItem(list.get(i));
                }
            }
            @Override
            public void onItemsRemoved(ArrayList<Article> list) {
                for(Article p:list) {
                    // Matches by getKey() and removes only the first row with that key, then moves
                    // on to the next removed article.
                    for(int i=0;i<getItemList().size();i++) {
                        if(p.getKey().equals(getItemList().get(i).getKey())) {
                            removeItem(getItemList().get(i));
                            break;
                       }
                   }
                }
            }

            @Override
            public void onItemChanged(Article changedItem) {

            }
        };
        // Must come before query() so that queryService exists before anything can start a search.
        setupSearch();
        query.query();
    }
    @Override
    public Property[] getObservedProperties(Article art) {
        return new Property[]{
                art.existenciaProperty(),
                art.descriptionProperty(),
                art.precioPuntoVentaProperty(),
                art.costoProperty(),
                art.getExistencia().disponibleProperty(),
                art.precioMayoristaProperty(),
                art.activeProperty(),
                art.destacadoProperty()
        };
    }

    @Override
    public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
        // Adding or removing a row both end in the same onRefreshed call.
        onRefreshed();
    }

    @Override
    public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
        onRefreshed();
    }

    @Override
    public Node getLayout() {
        // Texts that fillGraphic writes get an id here; fillGraphic looks them up with "#" plus
        // that id, so each id must stay the same in both methods.
        MaterialDisplayText text = new MaterialDisplayText("");
        MaterialDisplayText piezasText = new MaterialDisplayText("");
        piezasText.setId("contenido_text");
        piezasText.setColorCode(MaterialColor.material.INDIGO);
        piezasText.setFontSize(16);
        text.setFontSize(20);
        text.setColorCode(MaterialColor.material.BLACK_87);
        MaterialDisplayText text2 = new MaterialDisplayText("");
        text2.setFontSize(18);
        MaterialDisplayText text3 = new MaterialDisplayText("");
        text3.setColorCode(MaterialColor.material.TEAL);
        text3.setFontSize(18);
        text2.setColorCode(MaterialColor.material.TEAL);
        text.setId("primary_text");
        text3.setId("terciary_text");
        MaterialDisplayText textPV = new MaterialDisplayText("");
        textPV.setColorCode(MaterialColor.material.TEAL);
        textPV.setFontSize(18);
        textPV.setId("pv_text");
        MaterialDisplayText textMayorista = new MaterialDisplayText("");
        textMayorista.setColorCode(MaterialColor.material.TEAL);
        textMayorista.setFontSize(18);
        textMayorista.setId("mayorista_text");
        MaterialDisplayText labelPV = new MaterialDisplayText("PV:");
        labelPV.setFontSize(15);
        labelPV.setColorCode(MaterialColor.material.BLACK_54);
        labelPV.setPadding(new Insets(0, 4, 0, 8));
        MaterialDisplayText labelMayorista = new MaterialDisplayText("Mayorista:");
        labelMayorista.setFontSize(15);
        labelMayorista.setColorCode(MaterialColor.material.BLACK_54);
        labelMayorista.setPadding(new Insets(0, 4, 0, 8));
        MaterialDisplayText labelProvs = new MaterialDisplayText("Últimas compras:");
        labelProvs.setFontSize(15);
        labelProvs.setColorCode(MaterialColor.material.BLACK_54);
        labelProvs.setPadding(new Insets(7));
        text2.setId("secondary_text");
        text.setPadding(new Insets(0, 0, 4, 0));
        MaterialDisplayText label2 = new MaterialDisplayText("Costo:");
        label2.setFontSize(15);
        label2.setColorCode(MaterialColor.material.BLACK_54);
        label2.setPadding(new Insets(0, 4, 0, 0));
        MaterialDisplayText label3 = new MaterialDisplayText("Detalle:");
        label3.setFontSize(15);
        label3.setColorCode(MaterialColor.material.BLACK_54);
        label3.setPadding(new Insets(0, 4, 0, 8));
        MaterialDisplayText id = new MaterialDisplayText("");
        id.setId("id_text");
        id.setColorCode(MaterialColor.material.GREEN);
        id.setFontSize(19);
        id.setPrefWidth(50);
        HBox spanBox = new HBox();
        HBox.setHgrow(spanBox, Priority.ALWAYS);
        MaterialDisplayText labelDisponibles = new MaterialDisplayText("Disponibles");
        labelDisponibles.setFontSize(14);
        MaterialDisplayText textDisponibles = new MaterialDisplayText("");
        textDisponibles.setFontSize(24);
        textDisponibles.setColorCode(MaterialColor.material.INDIGO);
        textDisponibles.setId("disponibles_text");
        labelDisponibles.setColorCode(MaterialColor.material.BLACK_54);
        labelDisponibles.setPadding(new Insets(0, 4, 0, 8));
        HBox spanOne = new HBox();
        HBox spanTwo = new HBox();
        HBox.setHgrow(spanOne, Priority.ALWAYS);
        HBox.setHgrow(spanTwo, Priority.ALWAYS);
        MaterialDisplayText oneProvider = new MaterialDisplayText("");
        oneProvider.setFontSize(15);
        oneProvider.setColorCode(MaterialColor.material.BROWN);
        MaterialDisplayText twoProvider = new MaterialDisplayText("");
        twoProvider.setFontSize(15);
        twoProvider.setColorCode(MaterialColor.material.BROWN);
        oneProvider.setId("one_provider");
        oneProvider.setPadding(new Insets(8));
        twoProvider.setPadding(new Insets(8));
        twoProvider.setId("two_provider");
        piezasText.setPadding(new Insets(0, 0, 4, 0));
        // The cost, detail, point-of-sale and wholesale label/value pairs go in a FlowPane, so the
        // pairs wrap when the card is narrow.
        FlowPane box = new FlowPane(label2, text2, label3, text3, labelPV, textPV, labelMayorista, textMayorista);
        HBox providers = new HBox(labelProvs, oneProvider, twoProvider);
        providers.setAlignment(Pos.CENTER_LEFT);
        // The left column stacks the id and title header, the price row and the purchases row. The
        // stock column is added on top of it in the same StackPane further down.
        StackPane stack = new StackPane(new VBox(new HBox(id, new VBox(text, piezasText)), box, providers));
        MaterialDisplayText textFisicos = new MaterialDisplayText("");
        textFisicos.setFontSize(16);
        textFisicos.setColorCode(MaterialColor.material.BLACK_54);
        textFisicos.setId("fisicos_text");
        MaterialDisplayText textSeparator = new MaterialDisplayText("/");
        textSeparator.setFontSize(18);
        textSeparator.setColorCode(MaterialColor.material.BLACK_87);
        textSeparator.setPadding(new Insets(6));
        // The available count and the physical count are shown as "available / physical", aligned
        // to the right.
        HBox dddd = new HBox(textDisponibles, textSeparator, textFisicos);
        HBox.setHgrow(dddd, Priority.ALWAYS);
        dddd.setAlignment(Pos.CENTER_RIGHT);
        VBox sssss = new VBox();
        // The growing empty VBox pushes the IVA text to the bottom of the stock column.
        VBox.setVgrow(sssss, Priority.ALWAYS);
        MaterialDisplayText IVABox = new MaterialDisplayText("IVA");
        IVABox.setColorCode(MaterialColor.material.DEEP_ORANGE);
        IVABox.setFontSize(17);
        IVABox.setPadding(new Insets(8));
        IVABox.setId("iva_box");
        VBox disp = new VBox(labelDisponibles, dddd, sssss, IVABox);
        // The stock numbers row and its label are each given to their own AppFunction under the
        // same key, "article/ver_existencias".
        AppFunction f1 = new AppFunction("article/ver_existencias");
        f1.setNode(dddd);
        AppFunction f2 = new AppFunction("article/ver_existencias");
        f2.setNode(labelDisponibles);
        disp.setAlignment(Pos.TOP_RIGHT);
        HBox.setHgrow(disp, Priority.ALWAYS);
        // The stock column sits over the whole card, aligned to the top right.
        stack.getChildren().add(disp);
        return stack;
    }
    @Override
    public void fillGraphic(Node graphic, Article value) {
        MaterialDisplayText oneProvider = (MaterialDisplayText)graphic.lookup("#one_provider");
        MaterialDisplayText twoProvider = (MaterialDisplayText)graphic.lookup("#two_provider");
        // Both purchase texts are cleared first, so text from an earlier fill does not remain for
        // an article with fewer than two purchases.
        oneProvider.setText("");
        twoProvider.setText("");
        ArticleSale compraFinal  = value.getLastPurchaseArticle(0);
        ArticleSale compraPenultima  = value.getLastPurchaseArticle(1);
        if(compraFinal!=null){
            // When the purchase id resolves to a Compra, the text is the id, the supplier name and
            // the cost. Otherwise it is "Compra", the id and the cost.
            Compra uno = FirebaseGlobal.findCompra(compraFinal.getHelperId());
            if(uno!=null)
                oneProvider.setText(compraFinal.getHelperId()+" "+uno.getProveedor().getName()+" "+Focus.moneda.format(compraFinal.getCosto()));
            else oneProvider.setText("Compra "+compraFinal.getHelperId()+" "+Focus.moneda.format(compraFinal.getCosto()));
        }
        if(compraPenultima!=null){
            Compra dos = FirebaseGlobal.findCompra(compraPenultima.getHelperId());
            if(dos!=null)twoProvider.setText(compraPenultima.getHelperId()+" "+dos.getProveedor().getName()+" "+Focus.moneda.format(compraPenultima.getCosto()));
            else twoProvider.setText("Compra "+compraPenultima.getHelperId()+" "+Focus.moneda.format(compraPenultima.getCosto()));
        }
        MaterialDisplayText primary = (MaterialDisplayText)graphic.lookup("#primary_text");
        MaterialDisplayText secondary = (MaterialDisplayText)graphic.lookup("#secondary_text");
        MaterialDisplayText terciary = (MaterialDisplayText)graphic.lookup("#terciary_text");
        MaterialDisplayText pv = (MaterialDisplayText)graphic.lookup("#pv_text");
        MaterialDisplayText id = (MaterialDisplayText)graphic.lookup("#id_text");
        MaterialDisplayText mayorista = (MaterialDisplayText)graphic.lookup("#mayorista_text");
        MaterialDisplayText disponiblesText = (MaterialDisplayText)graphic.lookup("#disponibles_text");
        MaterialDisplayText fisicosText = (MaterialDisplayText)graphic.lookup("#fisicos_text");
        disponiblesText.setText(Focus.entero.format(value.getDisponible()));
        fisicosText.setText(Focus.entero.format(value.getExistencia().getFisica()));
        // A negative available count is shown as "0", e.g. -5 becomes "0", while the physical
        // count is shown as it is.
        if(value.getDisponible()<0)disponiblesText.setText("0");
        id.setText(""+value.getId());
        // The title is the description with its first letter capitalised, followed by
        // getContenido() when present. With no description the title is empty even if contenido
        // exists.
        if(value.getDescription()!=null) {
            primary.setText(StringUtils.firstLetterCapital(value.getDescription()));
            if(value.getContenido()!=null)primary.setText(primary.getText()+" "+value.getContenido());
        }else primary.setText("");
        if(value.getCodigoEmpaque()!=null)((MaterialDisplayText)graphic.lookup("#contenido_text")).setText(value.getCodigoEmpaque());
        else ((MaterialDisplayText)graphic.lookup("#contenido_text")).setText("");
        secondary.setText(Focus.moneda.format(value.getCosto()));
        terciary.setText(Focus.moneda.format(value.getPrecioMain()));
        pv.setText(Focus.moneda.format(value.getPrecioPuntoVenta()));
        mayorista.setText(Focus.moneda.format(value.getPrecioMayorista()));
        MaterialDisplayText iva = (MaterialDisplayText)graphic.lookup("#iva_box");
        // The IVA text is visible only for articles with getIva() true.
        if(value.getIva())iva.setVisible(true);
        else iva.setVisible(false);
        // Background rules: a highlighted active card gets the yellow colour appended. An active
        // card that is not highlighted has the yellow removed. An inactive card gets the grey
        // appended, and becoming active removes every grey occurrence. An inactive card's yellow
        // is left in place.
        if(value.getDestacado()&&value.getActive())((VBox)graphic).setStyle(((VBox)graphic).getStyle()+"-fx-background-color: #FFD54F;");
        else if(!value.getDestacado()&&value.getActive())((VBox)graphic).setStyle(((VBox)graphic).getStyle().replace("-fx-background-color: #FFD54F;",""));
        if(value.getActive())((VBox)graphic).setStyle(((VBox)graphic).getStyle().replace("-fx-background-color: #90A4AE;",""));
        else ((VBox)graphic).setStyle(((VBox)graphic).getStyle()+"-fx-background-color: #90A4AE;");
    }
}
