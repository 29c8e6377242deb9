/*
 * Builds the quotation screen: a top bar to clear the list, pick a user whose email fills the
 * address field, and send the quotation, plus a list of cards, one per sale article, each with its
 * read-only cost and a CotizacionFields editor. The list is filled from every article in the
 * global article query, and checkAddItem adds a single article only when its key is not already
 * listed. Sending and the floating save button both copy the listed articles, in display order,
 * into a new Cotizacion and hand it to the report helper for emailing or for PDF and Excel output.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleDialog;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.users.User;
import com.lanteria.material.components.MaterialCard;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialFlowList;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialStandardListItem;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.velvezo.Focus;

public class CotizacionPane extends BorderPane {
    private MaterialFlowList<ArticleSale> flowList;

    /**
     * Opens the shared article dialog; the chosen Article is turned into its sale form and passed
     * through the duplicate check.
     */
    private void showSearchDialog() {
        ArticleDialog.getGlobalArticleDialog(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The handler expects the dialog to fire an ObjectEvent holding an Article; any
                // other event or object type makes a cast throw ClassCastException.
                Article selected = (Article) ((ObjectEvent) event).getObject();
                ArticleSale onSale = selected.getArticleSale();
                checkAddItem(onSale);
            }
        }).unhide();
    }

    public CotizacionPane() {
        MaterialIconButton clearButton = new MaterialIconButton("ic_delete");
        clearButton.setColorCode(MaterialColor.material.BLUE);
        clearButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                resetData();
            }
        });
        new MaterialTooltip("Limpiar datos", clearButton);

        final MaterialTextField correo = new MaterialTextField("Correo");
        // The email field takes free text of up to 200 characters.
        correo.allowEverything();
        correo.setLimite(200);

        // The selector lists users by name; picking one overwrites the email field with that
        // user's address, which can still be edited before sending.
        MaterialSelector<User> selector = new MaterialSelector<User>() {
            @Override
            public String getDataString(User valor) {
                return valor.getName();
            }

            @Override
            public void onSelectionChange(User valor) {
                correo.setText(valor.getEmail());
            }
        };
        // The selector's items are bound to the global user query's list rather than copied once.
        FirebaseGlobal.getUserQuery().bindObservableList(selector.getItems());
        RaisedButton enviarButton = new RaisedButton("Enviar cotización");
        enviarButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Sending builds a fresh quotation from every item now in the list, so the price,
                // percentage and highlight values that CotizacionFields wrote into each
                // ArticleSale are included; the address is trimmed first.
                Cotizacion cot = new Cotizacion();
                for (int i = 0; i < flowList.getItemCount(); i++) {
                    ArticleSale sale = flowList.getItem(i);
                    cot.addArticle(sale);
                }
                R.reports.sendCotizacion(cot, correo.getTrimmedText());
            }
        });

        HBox box = new HBox(clearButton, selector, correo, enviarButton);
        box.setAlignment(Pos.BOTTOM_CENTER);
        setPadding(new Insets(16));
        setTop(box);

        // Each article is shown as a card without a ripple and built by cardConverter; clicks on
        // items do nothing.
        flowList = new MaterialFlowList<ArticleSale>(new StackPane()) {
            @Override
            public boolean asCard() {
                return true;
            }

            @Override
            public void onCardAttached(MaterialStandardListItem<ArticleSale> itemContainer) {
                itemContainer.removeRipple();
            }

            @Override
            public void cardConverter(MaterialCard card, ArticleSale item, MaterialStandardListItem<ArticleSale> itemContainer) {
                // Each card shows the key, then "description c/content", and below them the cost
                // beside price and percentage editors bound to this same ArticleSale.
                card.setCardWidth(600);
                card.setCardPadding(new Insets(16));
                MaterialDisplayText nombre = new MaterialDisplayText(item.getDescription() + " c/" + item.getContenido());
                nombre.setColorCode(MaterialColor.material.BLACK_87);
                nombre.setWrapText(true);

                nombre.setFontSize(18);
                MaterialDisplayText idText = new MaterialDisplayText(item.getKey());
                idText.setColorCode(MaterialColor.material.INDIGO);
                idText.setMinWidth(40);
                card.addComponent(new HBox(idText, nombre));

                MaterialEditableText text = new MaterialEditableText("Costo");
                text.setEditable(false);
                text.setTextFormat(Focus.moneda);
                // The cost goes in as the raw double text, and the field's money format is set
                // just above.
                text.setText(item.getCosto() + "");
                text.setPadding(new Insets(8));
                // The editors write into this item object itself, so edits stay with the listed
                // item until the quotation is sent or saved.
                CotizacionFields fields = new CotizacionFields(item);
                card.addComponent(new HBox(text, fields));
            }

            @Override
            public void onItemClick(ArticleSale item, MouseEvent event) {

            }

            @Override
            public Node itemConverter(ArticleSale item, MaterialStandardListItem<ArticleSale> itemContainer) {
                return null;
            }


        };

        setCenter(flowList.getPerfectSizeFlowListPane());
    }

    /**
     * Clearing first matters because fillCotizacion appends every article with no duplicate check.
     */
    public void resetData() {
        flowList.clear();
        fillCotizacion();
    }

    /**
     * Fills only when the list is empty, so calling this again keeps the current items and their
     * edits.
     */
    public void initCotizacion() {
        if (flowList.getItemCount() == 0)
            fillCotizacion();
    }

    /**
     * Appends the sale form of every article in the query, in query order, with no duplicate
     * check; callers clear the list or test it for emptiness first.
     */
    public void fillCotizacion() {
        for (Article article : FirebaseGlobal.getArticleQuery().getQueryList()) {
            flowList.addItem(article.getArticleSale());
        }
    }

    /**
     * Scans the list for an item with the same key; a match shows a toast instead of adding, so a
     * key appears at most once through this path. A listed item with a null key makes equals
     * throw.
     */
    private void checkAddItem(ArticleSale sale) {
        boolean add = true;
        for (int i = 0; i < flowList.getItemCount(); i++) {
            ArticleSale item = flowList.getItem(i);
            if (item.getKey().equals(sale.getKey())) {
                add = false;
                break;
            }
        }

        if (add) flowList.addItem(sale);
        else
            new MaterialToast("Ya tienes el artículo elegido en la lista").unhide();

    }

    /**
     * The quotation is captured when the menu opens, and each option then prints or exports that
     * same object.
     */
    private void saveCotizacion() {
        Cotizacion cot = new Cotizacion();
        for (int i = 0; i < flowList.getItemCount(); i++) {
            ArticleSale sale = flowList.getItem(i);
            cot.addArticle(sale);
        }

        // The menu is anchored to the floating button, which getFAB creates on first use.
        MaterialDropdownMenu menu = new MaterialDropdownMenu(getFAB());
        menu.addItem(new MaterialDropdownMenuItem("PDF") {
            @Override
            public void onItemClick() {
                R.reports.printCotizacionReport(cot, 0, true);
            }
        });
        menu.addItem(new MaterialDropdownMenuItem("Excel") {
            @Override
            public void onItemClick() {
                R.reports.saveCotizacionExcel(cot);
            }
        });
        menu.addItem(new MaterialDropdownMenuItem("Pública excel todos") {
            @Override
            public void onItemClick() {
                R.reports.saveCotizacionPublicaExcel(cot);
            }
        });
        menu.unhide();
    }

    /**
     * Created on first call and cached, so every caller gets the same button with its save handler
     * attached once.
     */
    public MaterialFloatingButton getFAB() {
        if (fab == null) {
            fab = new MaterialFloatingButton("ic_save");
            fab.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    saveCotizacion();
                }
            });
        }

        return fab;
    }

    private MaterialFloatingButton fab;
}
