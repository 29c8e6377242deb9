package com.lanteria.material.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/**
 * Items laid out one after another, wrapping at the width of the list. Each item gets a
 * MaterialStandardListItem container holding either a MaterialCard filled by cardConverter (when
 * asCard() is true) or the node that itemConverter builds.
 */
public abstract class MaterialFlowList<T> extends FlowPane {

    private final StackPane container;

    private final List<T> items = new ArrayList<>();

    /**
     * Parallel to items: the container at index i belongs to the item at index i. Every add and
     * remove changes both lists.
     */
    private final List<MaterialStandardListItem<T>> itemContainers = new ArrayList<>();

    private boolean rippleActive = true;

    private boolean replaceAnimation = true;

    /**
     * @param container the pane that getPerfectSizeFlowListPane and
     *                  getPerfectSizeFlowListNonScrollPane fill with this list and return
     */
    public MaterialFlowList(StackPane container) {
        this.container = container;
        setHgap(16);
        setVgap(16);
        setPadding(new Insets(16));
    }

    public abstract void onItemClick(T item, MouseEvent event);

    public abstract boolean asCard();

    public abstract void cardConverter(MaterialCard card, T item, MaterialStandardListItem<T> itemContainer);

    public abstract Node itemConverter(T item, MaterialStandardListItem<T> itemContainer);

    /**
     * Called once the card of an item is built and shown in the list.
     */
    public void onCardAttached(MaterialStandardListItem<T> itemContainer) {
        //use at wish
    }

    /**
     * Called on a click on an item, before onItemClick.
     */
    public void onItemContainerClick(MaterialStandardListItem<T> itemContainer, MouseEvent event) {
        //use at wish
    }

    public void addItem(T item) {
        MaterialStandardListItem<T> itemContainer = new MaterialStandardListItem<>();
        itemContainer.setRippleActive(rippleActive);
        MaterialCard card = null;
        if (asCard()) {
            card = new MaterialCard();
            card.activateShadow(1);
            // The card is placed in the container before cardConverter fills it.
            itemContainer.setContent(card);
            cardConverter(card, item, itemContainer);
        } else {
            itemContainer.setContent(itemConverter(item, itemContainer));
        }
        itemContainer.setOnMouseClicked(event -> {
            onItemContainerClick(itemContainer, event);
            onItemClick(item, event);
        });
        items.add(item);
        itemContainers.add(itemContainer);
        getChildren().add(itemContainer);
        if (replaceAnimation) {
            FadeTransition fade = new FadeTransition(Duration.millis(250), itemContainer);
            fade.setFromValue(0);
            fade.setToValue(1);
            fade.play();
        }
        // Only for cards, and only after the container is among the children.
        if (card != null) {
            onCardAttached(itemContainer);
        }
    }

    public void addItems(Collection<? extends T> newItems) {
        for (T item : newItems) {
            addItem(item);
        }
    }

    /**
     * Removes the first item equal to the given one, with its node.
     */
    public void removeItem(T item) {
        // indexOf uses equals, so among equal items the first goes. Both lists lose the same
        // index, which keeps them aligned.
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            getChildren().remove(itemContainers.remove(index));
        }
    }

    public void clear() {
        items.clear();
        // Must run before itemContainers is cleared, which it uses to know what to remove.
        getChildren().removeAll(itemContainers);
        itemContainers.clear();
    }

    public T getItem(int index) {
        return items.get(index);
    }

    public int getItemCount() {
        return items.size();
    }

    public int size() {
        return items.size();
    }

    /**
     * Whether items show a ripple where they are pressed, for the items shown and those added
     * later.
     */
    public void setRippleActive(boolean active) {
        this.rippleActive = active;
        for (MaterialStandardListItem<T> itemContainer : itemContainers) {
            // Items already shown are updated too, not only those added later.
            itemContainer.setRippleActive(active);
        }
    }

    /**
     * Whether added items fade in.
     */
    public void setReplaceAnimation(boolean animate) {
        // Affects only items added after the call.
        this.replaceAnimation = animate;
    }

    /**
     * The container with this list in a vertical scroll pane as wide as the container, so the items
     * wrap at the visible width.
     */
    public Pane getPerfectSizeFlowListPane() {
        ScrollPane scroll = new ScrollPane(this);
        // The list's width follows the viewport, so items wrap at the visible width.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // Replaces whatever the container held. The list can have one parent only, so the later of
        // the two getters takes it.
        container.getChildren().setAll(scroll);
        return container;
    }

    /**
     * The container with this list directly in it, growing with its items.
     */
    public Pane getPerfectSizeFlowListNonScrollPane() {
        container.getChildren().setAll(this);
        return container;
    }
}
