package com.lanteria.material.layouts;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;

/**
 * Lays out content in a BorderPane; setRootComponent fills its center and the other setters fill
 * its edges.
 */
public abstract class Material extends MaterialPane {
    
    private BorderPane mainPane = new BorderPane();
    
    
    /**
     * Establece el padding de toda la ventana.
     * @param insets 
     */
    public void setMaterialPadding(Insets insets){
        getContentCard().setCardPadding(insets);
    }
    
    /**
     * Establece el componente inferior de la aplicación.
     * @param node 
     */
    public void setBottomComponent(Node node){
        mainPane.setBottom(node);
    }
    
    /**
     * Establece el componente izquierdo de la aplicación.
     * @param node 
     */
    public void setLeftComponent(Node node){
        mainPane.setLeft(node);
    }
    /**
     * Establece el componente derecho de la aplicación.
     * @param node 
     */
    public void setRightComponent(Node node){
        mainPane.setRight(node);
    }
    /**
     * Establece el componente superior de la aplicación.
     * @param node 
     */
    public void setTopComponent(Node node){
        mainPane.setTop(node);
    }
    
    public Material(){
        // super is called directly because the override below would place mainPane inside its own
        // center.
        super.setRootComponent(mainPane);
        
        // The pane, its BorderPane and the card all get the same 2000 width.
        setPrefWidth(2000);
        mainPane.setPrefWidth(2000);
        getContentCard().setCardPadding(new Insets(0));
        getContentCard().setCardWidth(2000);
        ((Node)getCoreSmartCard().getChildren().get(0)).getStyleClass().add("full-transparent-container");
        getCoreSmartCard().getStyleClass().add("full-transparent-container");
    }
    
    @Override
    public void setRootComponent(Node node) {
        // Nodes that are not Regions skip the width setting and are still centered.
        try{
        ((Region)node).setPrefWidth(2000);
        }catch(ClassCastException ex){
            
        }
        mainPane.setCenter(node);
    }
}
