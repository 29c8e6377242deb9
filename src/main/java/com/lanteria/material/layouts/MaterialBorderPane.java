/*
 * A MaterialPane keeps its content in one node, mainCard, wrapped in a BorderPane, cardFather,
 * that sits among this pane's children. The constructor forwards key events to onKeyPressed and
 * onKeyReleased and installs a MaterialCard with the given shadow depth. Each setContent method
 * first removes the previous wrapper, so only one wrapper is present at a time. getContentCard and
 * the methods built on it assume mainCard is a MaterialCard.
 */
package com.lanteria.material.layouts;

import com.lanteria.material.MaterialDesign;
import com.lanteria.material.components.MaterialCard;
import com.lanteria.material.components.MaterialTabs;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

public abstract class MaterialBorderPane extends MaterialPane {

    @Override
    public abstract void onShown();
    
    @Override
    public void onHidden(){}
    
    /**
     * Holds the style class last added by setBackgroundColor, so the next call can remove it
     * first; "a" then "b" leaves only "b".
     */
    private String colorClass = null;
    @Override
    public void onPressedTwice() {
        
    }

    @Override
    public void setBackgroundColor(String color){
        if(colorClass != null){
        getContentCard().getStyleClass().remove(colorClass);
        }
        getContentCard().getStyleClass().add(color);
        
        colorClass = color;
    }
    
    @Override
    public Pane getFixedFillPane(){
        // Unlike getFixedPane, this method first sizes the card to 2000 by 2000.
        getContentCard().setCardHeight(2000);
        getContentCard().setCardWidth(2000);
        // The core card's first child loses its card style classes; this fails if the core card
        // has no children.
        Pane plainCard = getCoreSmartCard();
        ((Node)plainCard.getChildren().get(0)).getStyleClass().removeAll("material-card", "material-plain-card");
        ((Node)plainCard.getChildren().get(0)).getStyleClass().removeAll("material-plain-card");
        Pane postedPane = getCoreSmartCard();
        return postedPane;    
    }
    @Override
    public Pane getFixedPane(){
        Pane plainCard = getCoreSmartCard();
        ((Node)plainCard.getChildren().get(0)).getStyleClass().removeAll("material-card", "material-plain-card");
        ((Node)plainCard.getChildren().get(0)).getStyleClass().removeAll("material-plain-card");
        Pane postedPane = getCoreSmartCard();
        return postedPane;    
    }
    
    @Override
    public abstract void onKeyPressed(KeyEvent ke);
    
    private MaterialTabs tabs = null;
    
    @Override
    public void setTabs(MaterialTabs tabs){
        this.tabs = tabs;
    }
    
    @Override
    public MaterialTabs getTabs(){
        return tabs;
    }
    
    @Override
    public boolean hasTabs(){
        return tabs != null;
        
    }

    @Override
    public void onKeyReleased(KeyEvent ke) {
        
    }
    
    private Node mainCard = null;

    /**
     * Shadow depths passed to MaterialCard.setZ; the no-argument constructor uses 1.
     */
    public static int NORMAL_SHADOW = 1;
    public static int FLOATING_SHADOW = 2;
    
    public MaterialBorderPane() {
        this(1);
    }

    public MaterialBorderPane(int shadow) {
        super();

        setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                onKeyPressed(event);
            }
        });
        setOnKeyReleased(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                onKeyReleased(event);
            }
        });

        // setContentCard runs here, so mainCard and cardFather are set once construction ends.
        MaterialCard card = new MaterialCard();
        card.setZ(shadow);
        setContentCard(card);
    }

    @Override
    public void setCardFullWidth() {
        // Only the height changes, to 65% of the primary height; for example, 1000 gives 650.
        getContentCard().setCardHeight(MaterialDesign.primary.getHeight() * 0.65);
    }

    @Override
    public Pane getCoreSmartCard() {
        Pane coreCard = getContentCard().getCoreStackCard();
        // The handlers are copied on every call, so handlers set on this pane later reach the core
        // card only on a later call.
        coreCard.setOnKeyPressed(getOnKeyPressed());
        coreCard.setOnKeyReleased(getOnKeyReleased());
        return coreCard;
    }

    private BorderPane cardFather;

    public BorderPane getCardFather() {
        return cardFather;
    }

    @Override
    public void setContentCard(MaterialCard card) {
        checkRemoveMain();
        card.setCardWidth(600);
        mainCard = card;

        cardFather = new BorderPane();
        cardFather.setCenter(mainCard);
        getChildren().add(cardFather);
    }

    private void checkRemoveMain(){
        // mainCard is null only before the first content is set, when no wrapper exists.
        if (mainCard != null) {
            getChildren().remove(cardFather);
        }
    }
    
    private boolean full = false;
    
    @Override
    protected void setUsesFullscreen(boolean fullscreen){
        this.full = fullscreen;
    }
    
    @Override
    public boolean usesFullscreen(){
        return this.full;
    }
    
    @Override
    public void setContentPane(Pane pane) {
        checkRemoveMain();
        mainCard = pane;

        // A new cardFather wraps the pane, as in setContentCard.
        cardFather = new BorderPane();
        cardFather.setCenter(pane);
        getChildren().add(cardFather);
    }

    @Override
    public void setContentNode(Node node) {
        checkRemoveMain();
        mainCard = node;

        cardFather = new BorderPane();
        cardFather.setCenter(node);
        getChildren().add(cardFather);
    }

    @Override
    public void setRootComponent(Node node) {
        // If mainCard is not a MaterialCard, the ClassCastException is caught and mainCard is
        // treated as a Pane. A plain Node set through setContentNode fails both casts, and the
        // second exception propagates.
        try {
            ((MaterialCard) mainCard).removeAllComponents();
            ((MaterialCard) mainCard).addComponent(node);
        } catch (Exception ex) {
            ((Pane) mainCard).getChildren().clear();
            ((Pane) mainCard).getChildren().add(node);
        }
    }

    @Override
    public MaterialCard getContentCard() {
        // Throws ClassCastException when the content was set through setContentPane or
        // setContentNode with anything other than a MaterialCard.
        return (MaterialCard) mainCard;
    }

}
