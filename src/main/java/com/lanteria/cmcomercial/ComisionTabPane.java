/*
 * Shows the commissions section with one tab listing the comisiones node ordered by timeStamp,
 * plus a floating button that opens a new-commission dialog.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.utils.Firebase;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class ComisionTabPane extends MaterialTabPane{

    public ComisionTabPane() {
        setTitle("Comisiones");
        setIcon("/ic_total.png");
        
        MaterialFloatingButton addComisionButton = new MaterialFloatingButton("ic_plus");
        addComisionButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                new NewComisionDialog().unhide();
            }
        });
        
        // The query carries only an ordering, with no equalTo or range filter.
        ComisionesPane comcPane = new ComisionesPane(Firebase.getReference("comisiones").orderByChild("timeStamp"));
        addTab("Pagadas", comcPane, addComisionButton);
    }
    
    @Override
    public void onPaneShown() {
        
    }
    
}
