package com.lanteria.material.layouts;

import com.lanteria.material.MaterialDesign;
import com.lanteria.material.components.MaterialCard;
import com.lanteria.material.components.MaterialTabs;

import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

/**
 * A screen of the library: its components sit on a content card, which can be swapped for another
 * card, a pane or a node. Key events reaching the pane go to onKeyPressed and onKeyReleased;
 * onShown, onHidden and onPressedTwice are called by the tab pane that holds it.
 */
public abstract class MaterialPane extends StackPane {

    /**
     * Shadow level of a card resting on the pane.
     */
    public static int NORMAL_SHADOW = 1;

    private MaterialCard contentCard;
    private Node mainNode = null;
    private MaterialTabs tabs = null;
    private boolean fullscreen = false;
    private String colorClass = null;

    public MaterialPane() {
        // The handlers call the methods when the event arrives, so subclass overrides are used.
        setOnKeyPressed(event -> onKeyPressed(event));
        setOnKeyReleased(event -> onKeyReleased(event));
        contentCard = new MaterialCard();
        // The card is the first main node, so setRootComponent starts out filling it.
        show(contentCard);
    }

    public abstract void onShown();

    public void onHidden() {
    }

    /**
     * Called when the tab showing this pane is selected again.
     */
    public void onPressedTwice() {
    }

    public abstract void onKeyPressed(KeyEvent ke);

    public void onKeyReleased(KeyEvent ke) {
    }

    /**
     * Puts the node on the content card, replacing what was there; once a pane has been set with
     * setContentPane, the node goes into that pane instead.
     */
    public void setRootComponent(Node node) {
        // The main node is the card only until setContentPane or setContentNode shows something
        // else. Otherwise the node shown must be a Pane, and its children are replaced.
        if (mainNode == contentCard) {
            contentCard.removeAllComponents();
            contentCard.addComponent(node);
        } else {
            ((Pane) mainNode).getChildren().setAll(node);
        }
    }

    public MaterialCard getContentCard() {
        return contentCard;
    }

    public void setContentCard(MaterialCard card) {
        // The new card is what getContentCard, getCoreSmartCard and setBackgroundColor act on.
        // setContentPane leaves contentCard as it was.
        contentCard = card;
        show(card);
    }

    public void setContentPane(Pane pane) {
        show(pane);
    }

    public void setContentNode(Node node) {
        show(node);
    }

    private void show(Node node) {
        if (mainNode != null) {
            // Only the previous main node is removed; other children the subclass added stay.
            getChildren().remove(mainNode);
        }
        mainNode = node;
        getChildren().add(node);
    }

    /**
     * The card's inner stack, whose first child is the visible card; it gets this pane's key
     * handlers.
     */
    public Pane getCoreSmartCard() {
        Pane coreCard = contentCard.getCoreStackCard();
        // The handlers are copied as they are now; handlers set on this pane later do not reach
        // the stack.
        coreCard.setOnKeyPressed(getOnKeyPressed());
        coreCard.setOnKeyReleased(getOnKeyReleased());
        return coreCard;
    }

    /**
     * The card's inner stack without the card look, with the card made 2000 by 2000.
     */
    public Pane getFixedFillPane() {
        contentCard.setCardHeight(2000);
        contentCard.setCardWidth(2000);
        return getFixedPane();
    }

    /**
     * The card's inner stack without the card look.
     */
    public Pane getFixedPane() {
        Pane plainCard = getCoreSmartCard();
        // Every call strips the look again; the first child must be the card.
        plainCard.getChildren().get(0).getStyleClass().removeAll("material-card", "material-plain-card");
        return plainCard;
    }

    /**
     * Gives the content card this style class, taking away the one given before.
     */
    public void setBackgroundColor(String styleClass) {
        // Only the last class is remembered, so after setContentCard the old class stays on the
        // old card.
        if (colorClass != null) {
            contentCard.getStyleClass().remove(colorClass);
        }
        contentCard.getStyleClass().add(styleClass);
        colorClass = styleClass;
    }

    /**
     * Makes the card 65% as high as the primary stage.
     */
    public void setCardFullWidth() {
        // The stage height is read once: 800 px gives 520 px, and resizing the stage later does
        // not change it.
        contentCard.setCardHeight(MaterialDesign.primary.getHeight() * 0.65);
    }

    public void setTabs(MaterialTabs tabs) {
        this.tabs = tabs;
    }

    public MaterialTabs getTabs() {
        return tabs;
    }

    public boolean hasTabs() {
        return tabs != null;
    }

    /**
     * Protected, so only the pane itself decides whether it uses the full screen.
     */
    protected void setUsesFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public boolean usesFullscreen() {
        return fullscreen;
    }
}
