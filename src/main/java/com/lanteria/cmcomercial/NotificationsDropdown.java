/*
 * Builds a notifications dropdown anchored to the given region, laid out as a scrollable flow list
 * of cards above a dark colored strip. The list holds six bare Object items, and every card shows
 * the same "Notificación" heading whatever its item is, so no notification data reaches the view.
 * Clicking an item does nothing.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialCard;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialFlowList;
import com.lanteria.material.components.MaterialStandardListItem;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ColorBox;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class NotificationsDropdown extends MaterialDropdownMenu
{
    
    public NotificationsDropdown(Region node) {
        super(node, 400, false);
        
        setBackgroundColor(new MaterialColor("#CFD8DC"));
        
        MaterialDisplayText t = new MaterialDisplayText("Notificación");
        t.setFontSize(17);
        t.setColorCode(MaterialColor.material.BLACK_87);
        
        // The anonymous subclass fixes how items render. cardConverter ignores its item argument
        // and gives every card a 17-size black heading, 8 px padding and a 350 width, inside the
        // list's 400 maximum width.
        MaterialFlowList l = new MaterialFlowList(new StackPane()) {
            @Override
            public void onItemClick(Object item, MouseEvent event) {
                
            }

            @Override
            public void cardConverter(MaterialCard card, Object item, MaterialStandardListItem itemContainer)
            {
                MaterialDisplayText t = new MaterialDisplayText("Notificación");
                t.setFontSize(17);
                t.setColorCode(MaterialColor.material.BLACK_87);
                
                card.addComponent(t);
                card.setCardPadding(new Insets(8));
                card.setCardWidth(350);
            }

            @Override
            public boolean asCard() {
                return true;
            }

            @Override
            public Node itemConverter(Object item, MaterialStandardListItem itemContainer) {
                return  null;
            }
        };
        
        l.setMaxWidth(400);
        
        // Setting both values to 550 makes the dropdown's height and its cap the same.
        setDropdownMaxHeight(550);
        setDropdownHeight(550);
        
        l.addItem(new Object());
        l.addItem(new Object());
        l.addItem(new Object());
        l.addItem(new Object());
        l.addItem(new Object());
        l.addItem(new Object());
        
        // The strip has equal minimum and preferred heights of 30, so the VBox keeps it at that
        // size below the scroll pane.
        ColorBox box = new ColorBox();
        box.setPrefHeight(30);
        box.setMinHeight(30);
        setDropdownPadding(new Insets(0, 0, 0, 0));
        HBox.setHgrow(box, Priority.ALWAYS);
        box.setColor("#546E7A");
        
        ScrollPane pane = new ScrollPane(l);
        pane.getStyleClass().add("material-scroll");
        // Top and left padding alone offset the cards from the dropdown edge, since the dropdown's
        // own padding is zero.
        pane.setPadding(new Insets(8, 0, 0, 8));
        
        addNodeAsItem(new VBox(pane, box));
    }
    
}
