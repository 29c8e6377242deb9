/*
 * A confirm dialog that sets an article's availability status. It lists four options, each a pair
 * of a display label and a stored code, and preselects the option whose code matches the article's
 * current status. On accept it writes the chosen code to the article, sends the status property to
 * Firebase and closes.
 */
package com.lanteria.cmcomercial.articles;

import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialSelector;

import javafx.beans.property.Property;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

public class ArticleStatusDialog extends MaterialConfirmDialog{
    
    /**
     * Index 0 is the label shown in the selector and index 1 is the code stored on the article.
     */
    private String[] GENERAL = new String[]{"General", "general"};
    private String[] EN_TRANSITO = new String[]{"En tránsito", "transito"};
    private String[] NO_DISPONIBLE = new String[]{"No disponible", "no"};
    private String[] CANDIDATO = new String[]{"Candidato", "candidato"};
    
    /**
     * Gives the order in which the options are listed.
     */
    private Object[] lista = new Object[]{GENERAL, EN_TRANSITO, NO_DISPONIBLE, CANDIDATO};
    
    private MaterialSelector<String[]> statusSelector;
    private Article article;
    
    public ArticleStatusDialog(Article article){
        super("Definir disponibilidad", 
                "Selecciona la disponibilidad actual del producto: ", 
                "Aceptar", 
                "Cancelar");
        
        this.article = article;
        MaterialLabel statusLabel = new MaterialLabel("Disponibilidad");
        this.statusSelector = new MaterialSelector<String[]>(statusLabel){
            @Override
            public String getDataString(String[] valor) {
                return valor[0];
            }
        };
        
        for(int i = 0; i < lista.length; i++){
            statusSelector.addItem((String[])lista[i]);
        }
        // The comparison ignores case. If no code matches, no option is preselected.
        for(int i = 0; i < lista.length; i++){
            String[] valor = (String[])lista[i];
            if(valor[1].equalsIgnoreCase(article.getStatus())){
                statusSelector.getSelectionModel().select(valor);
                break;
            }
        }
        setCustomContent(new VBox(statusLabel, statusSelector));
        
    }
    
    @Override
    public void onPositiveButton() {
        String[] seleccion = statusSelector.getSelectionModel().getSelectedItem();
        // With no selection, the dialog stays open and nothing is written.
        if(seleccion == null){
            return;
        }
        article.setStatus(seleccion[1]);
        // Only the status property is sent to Firebase.
        article.updateToFirebase(article.statusProperty());
        dismiss();
    }

    @Override
    public void onDialogShown() {
        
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
    
}
