/*
 * Renders LoadObject entries as cards in a MaterialFlowList. For each item, cardConverter builds a
 * title line with count and name, optional money and percentage lines, an optional more button, a
 * progress spinner and any custom node. It adds listeners so the texts follow the item's
 * totalMoneda, totalPorcentaje and itemCounter, and so the spinner hides while the loaded flag is
 * true. The click handler does nothing, and each attached container has its ripple removed.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialCard;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialFlowList;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialStandardListItem;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.constants.MaterialColor;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import org.velvezo.Focus;

public class LoadingList extends MaterialFlowList<LoadObject> {
    public LoadingList() {
        super(new StackPane());
    }
    @Override
    public void onItemClick(LoadObject item, MouseEvent event) {
    }

    @Override
    public boolean asCard() {
        return true;
    }

    @Override
    public void onCardAttached(MaterialStandardListItem<LoadObject> itemContainer) {
        itemContainer.removeRipple();
    }

    @Override
    public void cardConverter(MaterialCard card, LoadObject item, MaterialStandardListItem<LoadObject> itemContainer) {
        // The count is captured at build time; the itemCounter listener below keeps the text
        // current.
        final MaterialDisplayText loadText = new MaterialDisplayText(item.getItemCounter() + " " + item.getName());
        card.setCardPadding(new Insets(16));
        card.setCardWidth(320);
        loadText.setFontSize(20);
        loadText.setColorCode(item.getColor());
        loadText.setFontWeight(FontWeight.MEDIUM);

        if (item.getTooltipMessage() != null) {
            MaterialTooltip toolTip = new MaterialTooltip(item.getTooltipMessage(), loadText);
        }

        // Shows the total at build time; the listener below reformats it on each later change.
        final MaterialDisplayText monedaText = new MaterialDisplayText(Focus.moneda.format(item.getTotalMoneda()));
        monedaText.setFontSize(20);
        monedaText.setColorCode(MaterialColor.material.INDIGO);

        monedaText.setFontWeight(FontWeight.MEDIUM);

        // Runs on whichever thread changes the property; LoadObject's list listener changes it on
        // the FX thread.
        item.totalMonedaProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                monedaText.setText(Focus.moneda.format((newValue.doubleValue())));
            }
        });

        final MaterialDisplayText porcentajeText = new MaterialDisplayText(Focus.porcentaje.format(item.getTotalPorcentaje()));
        porcentajeText.setFontSize(20);
        porcentajeText.setColorCode(MaterialColor.material.CYAN);
        porcentajeText.setFontWeight(FontWeight.MEDIUM);

        item.totalPorcentajeProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                porcentajeText.setText(Focus.porcentaje.format(newValue.doubleValue()));
            }
        });


        // Rebuilds the title with the item's name as it is when the count changes.
        item.itemCounterProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                loadText.setText(newValue.intValue() + " " + item.getName());
            }
        });


        final MaterialIconButton bu = new MaterialIconButton("ic_more_vert");
        bu.setColorCode(item.getColor());
        card.addComponent(bu);


        // spacer that pushes the button and the spinner to the right
        final HBox sss = new HBox();
        loadText.setWrapText(true);
        HBox.setHgrow(sss, Priority.ALWAYS);


        // Setting managed to false along with visible removes the line from layout, so no empty
        // gap is left.
        if (item.getShowMoneda()) {
            monedaText.setVisible(true);
            monedaText.setManaged(true);
        } else {
            monedaText.setVisible(false);
            monedaText.setManaged(false);
        }

        if (item.getShowPorcentaje()) {
            porcentajeText.setVisible(true);
            porcentajeText.setManaged(true);
        } else {
            porcentajeText.setVisible(false);
            porcentajeText.setManaged(false);
        }


        if (item.getMoreButtonAction() != null) {
            bu.setOnAction(item.getMoreButtonAction());
        }


        if (item.getShowMoreButton()) {
            bu.setVisible(true);
            bu.setManaged(true);
        } else {
            bu.setVisible(false);
            bu.setManaged(false);
        }


        // The spinner image is loaded from the classpath for every card that is built.
        Image image = new Image("/com/lanteria/cmcomercial/images/progress.gif");
        final ImageView progressSpinner = new ImageView(image);
        progressSpinner.setFitWidth(40);
        progressSpinner.setFitHeight(40);
        // Title, spacer, button and spinner share one row, and the spacer grows to push the last
        // two to the right edge.
        card.addComponent(new HBox(loadText, sss, bu, progressSpinner));

        card.addComponent(monedaText);
        card.addComponent(porcentajeText);


        if (item.getCustomNode() != null) {
            card.addComponent(item.getCustomNode());
        }


        // getLoaded() must be non-null here; runLater moves the visibility change onto the FX
        // thread, whichever thread fires the change.
        item.getLoaded().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, final Boolean newValue) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // A change back to false shows the spinner again.
                        if (newValue) {
                            progressSpinner.setVisible(false);
                            progressSpinner.setManaged(false);
                        } else {
                            progressSpinner.setVisible(true);
                            progressSpinner.setManaged(true);
                        }
                    }
                });

            }
        });

        // The listener fires only on later changes, so an item that is already loaded has its
        // spinner hidden here.
        if (item.getLoaded().get()) {
            progressSpinner.setVisible(false);
            progressSpinner.setManaged(false);
        }


    }

    /**
     * Returns no node; the card content is built in cardConverter.
     */
    @Override
    public Node itemConverter(LoadObject item, MaterialStandardListItem<LoadObject> itemContainer) {
        return null;
    }


}
