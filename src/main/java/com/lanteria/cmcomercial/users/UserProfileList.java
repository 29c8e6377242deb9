/*
 * Shows each user profile as a colored card with its name in bold white and an edit button that
 * opens NewUserProfileDialog for that profile. The constructor binds the list to the global
 * profile query, which supplies the items. cardConverter builds each card and adds listeners so
 * the name text and background color follow later changes to the profile. asCard returns true, so
 * cards are used and itemConverter returns null.
 */
package com.lanteria.cmcomercial.users;

import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialCard;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialFlowList;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialStandardListItem;
import com.lanteria.material.constants.MaterialColor;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

public class UserProfileList extends MaterialFlowList<UserProfile> {


    public UserProfileList()
    {
        super(new StackPane());

        FirebaseGlobal.getUserProfileQuery().bindMaterialFlowList(this);
    }
    
    @Override
    public void onItemClick(UserProfile item, MouseEvent event) 
    {
        
      
    }
    
    @Override
    public void cardConverter(MaterialCard card, UserProfile item, MaterialStandardListItem<UserProfile> itemContainer) 
    {
  
	 	
	 	card.setCardPadding(new Insets(16));
        
	 	
	 	MaterialDisplayText name = new MaterialDisplayText(item.getName());
        name.setWrapText(true);
        HBox espacio = new HBox();
        HBox.setHgrow(espacio, Priority.ALWAYS);
        
        MaterialIconButton edit = new MaterialIconButton("ic_edit");
        edit.setOnClick(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// The dialog receives this profile, so it edits the existing entry rather than
				// creating a new one.
				NewUserProfileDialog nupd = new NewUserProfileDialog(item);
				nupd.unhide();
			}
		});
        
        name.setFontSize(17);
        name.setColorCode(MaterialColor.material.WHITE);
        name.setFontWeight(FontWeight.BOLD);
        
        // Appends the color to the card's existing inline style. A color code "#3F51B5" adds
        // "-fx-background-color: #3F51B5;".
        card.getCoreVisibleCard().setStyle(card.getCoreVisibleCard().getStyle()+"-fx-background-color: "+item.getColorCode()+";");

        // The listeners capture this card's widgets, so each conversion adds its own pair of
        // listeners to the profile.
        item.nameProperty().addListener((ChangeListener<String>) (ob,old,nuevo)->{
            name.setText(nuevo);
        });

        item.colorCodeProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Removes the exact declaration added before, then appends the new one. Removal
				// only works if the text matches the appended string, for example
				// "-fx-background-color: #fff;" when the old value was "#fff".
				card.getCoreVisibleCard().setStyle(card.getCoreVisibleCard().getStyle().replace("-fx-background-color: "+oldValue+";", ""));
				card.getCoreVisibleCard().setStyle(card.getCoreVisibleCard().getStyle()+"-fx-background-color: "+newValue+";");
			}
		});
	 	card.addComponent(new HBox(name,espacio,edit));
      } 
    
    @Override
    public boolean asCard() 
    {
        return true;
    }

    @Override
    public void onCardAttached(MaterialStandardListItem<UserProfile> itemContainer) 
    {
        // The container may be null. When it is present, its ripple effect is removed.
        if(itemContainer != null)
        {
            itemContainer.removeRipple();

        }
    }
    
    @Override
    public Node itemConverter(UserProfile u,MaterialStandardListItem<UserProfile> someItem) 
    {
        //Not used
        return null;
    }

    

}
