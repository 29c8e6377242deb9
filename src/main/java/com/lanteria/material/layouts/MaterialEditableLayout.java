package com.lanteria.material.layouts;

import com.lanteria.material.MaterialDesign;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.menu.MaterialMenuItem;
import com.lanteria.material.constants.MaterialColor;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/**
 * The main window's layout: a toolbar on top, a drawer whose entries open MaterialTabPanes in the
 * content area, and the pane opened last. The drawer sits at the left when the layout is built with
 * a fixed drawer; otherwise it is only shown in the menu given by getDropdownMenu.
 */
public abstract class MaterialEditableLayout extends BorderPane {

    private final MaterialToolbar toolbar = new MaterialToolbar();
    private final MaterialNavigationDrawer drawer = new MaterialNavigationDrawer();
    private final StackPane content = new StackPane();
    private final List<DrawerEntry> entries = new ArrayList<>();
    private MaterialTabPane openedPane = null;
    private DrawerEntry openedEntry = null;
    private String lastParameter = null;
    private MaterialDropdownMenu dropdownMenu = null;

    /**
     * @param fixedDrawer true to keep the drawer at the left of the content
     */
    public MaterialEditableLayout(boolean fixedDrawer) {
        // Width in pixels, the same whether the drawer sits at the left or in the menu.
        drawer.setDrawerWidth(280);
        setTop(toolbar);
        setCenter(content);
        // Without a fixed drawer the drawer has no place here; getDropdownMenu puts it in a menu.
        if (fixedDrawer) {
            setLeft(drawer);
        }
        // What the button does is left to the subclass, which may call getDropdownMenu.
        toolbar.getMenuButton().setOnAction(event -> onMenuButtonPressed(toolbar.getMenuButton()));
    }

    /**
     * Called when the toolbar's menu button is pressed.
     */
    public abstract void onMenuButtonPressed(Button button);

    /**
     * A menu at the button that holds the drawer; it closes when an entry or item is clicked.
     */
    public MaterialDropdownMenu getDropdownMenu(Button button) {
        // Each call builds a new menu and replaces the one that hideDropdownMenu closes, so only
        // the latest menu closes when an entry or item is clicked.
        dropdownMenu = new MaterialDropdownMenu(button);
        dropdownMenu.addNodeAsItem(drawer);
        return dropdownMenu;
    }

    public MaterialToolbar getToolbar() {
        return toolbar;
    }

    public MaterialNavigationDrawer getDrawer() {
        return drawer;
    }

    public void setTitle(String title) {
        toolbar.setTitle(title);
    }

    /**
     * The title shown in the status bar.
     */
    public void setWindowTitle(String title) {
        toolbar.getStatusBar().setTitle(title);
    }

    public void setToolbarColorFromCode(MaterialColor color) {
        toolbar.setColor(color);
    }

    public void setBigToolbar(boolean big) {
        toolbar.setBig(big);
    }

    public void addToolbarActionButton(Node button) {
        toolbar.addActionButton(button);
    }

    /**
     * A drawer entry, with the pane's title and icon, that opens the pane.
     */
    public void addDrawerPane(MaterialTabPane pane) {
        // The entry's title and icon are read once, here; later title changes show only in the
        // toolbar, which reads the pane's title on each open.
        addEntry(new DrawerEntry(pane.getTitle(), pane.getIcon(), pane, null));
    }

    /**
     * A drawer entry that opens the pane the callback returns; the callback is asked each time the
     * entry is opened and is given the pane back in its openedPane.
     */
    public void addPaneWithCallback(String title, String icon, DrawerPaneClickedCallback callback) {
        // No pane is stored, so DrawerEntry.getPane asks the callback on every open.
        addEntry(new DrawerEntry(title, icon, null, callback));
    }

    private void addEntry(DrawerEntry entry) {
        entry.item.setOnMouseClicked(event -> {
            // Only showTab gives a parameter; a click always leaves getLastParameter null.
            lastParameter = null;
            open(entry);
        });
        // Entries keep their adding order, and findEntry returns the first match, so an entry
        // whose title repeats an earlier one cannot be reached by title.
        entries.add(entry);
        drawer.addEntry(entry.item);
    }

    /**
     * An item placed under the drawer's entries; what its click does is up to the caller.
     */
    public void addDrawerItem(MaterialMenuItem item) {
        // addEventHandler keeps any onMouseClicked handler the caller has set on the item.
        item.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> hideDropdownMenu());
        drawer.addItem(item);
    }

    /**
     * The drawer node of the entry with exactly this title, or null when there is none.
     */
    public Node getDrawerItemNode(String title) {
        DrawerEntry entry = findEntry(title);
        return entry == null ? null : entry.item;
    }

    /**
     * Opens the entry with this title. "Title::::parameter" opens it with that parameter, which
     * getLastParameter gives until an entry is clicked.
     */
    public void showTab(String tab) {
        String title = tab;
        String parameter = null;
        // Only the first separator splits, so "Ventas::::a::::b" gives title "Ventas" and
        // parameter "a::::b". "Ventas::::" gives an empty parameter, not null.
        int separator = tab.indexOf("::::");
        if (separator >= 0) {
            title = tab.substring(0, separator);
            // 4 skips the four colons of the separator.
            parameter = tab.substring(separator + 4);
        }
        DrawerEntry entry = findEntry(title);
        // An unknown title changes nothing, not even lastParameter.
        if (entry != null) {
            lastParameter = parameter;
            open(entry);
        }
    }

    public String getLastParameter() {
        return lastParameter;
    }

    private DrawerEntry findEntry(String title) {
        for (DrawerEntry entry : entries) {
            // The match is exact and case-sensitive.
            if (entry.title.equals(title)) {
                return entry;
            }
        }
        return null;
    }

    private void open(DrawerEntry entry) {
        hideDropdownMenu();
        // A callback entry may give a different pane each time, so the pane is asked for before
        // anything else changes.
        MaterialTabPane pane = entry.getPane();
        if (openedEntry != null) {
            // Only the entry opened last keeps the selected style class.
            openedEntry.item.getStyleClass().remove("material-drawer-entry-selected");
        }
        entry.item.getStyleClass().add("material-drawer-entry-selected");
        openedEntry = entry;
        // Opening the pane already shown skips onHidden, the swap and the fade. onShown still runs
        // below.
        if (pane != openedPane) {
            if (openedPane != null) {
                openedPane.onHidden();
            }
            // setAll keeps exactly one pane in the content area.
            content.getChildren().setAll(pane);
            openedPane = pane;
            // An animation type of 0 or less turns the fade off. Otherwise the fade lasts type ×
            // 10 ms, e.g. 30 gives 300 ms.
            if (MaterialDesign.getAnimationType() > 0) {
                FadeTransition fade = new FadeTransition(Duration.millis(MaterialDesign.getAnimationType() * 10), pane);
                fade.setFromValue(0);
                fade.setToValue(1);
                fade.play();
            }
        }
        // The title is read from the pane on each open, so a renamed pane shows its new title.
        setTitle(pane.getTitle());
        pane.onShown();
        pane.requestFocus();
    }

    private void hideDropdownMenu() {
        if (dropdownMenu != null) {
            dropdownMenu.hideMenu();
        }
    }

    /**
     * The add methods set exactly one of pane and callback; the other is null.
     */
    private static class DrawerEntry {

        final String title;
        final MaterialMenuItem item;
        final MaterialTabPane pane;
        final DrawerPaneClickedCallback callback;

        DrawerEntry(String title, String icon, MaterialTabPane pane, DrawerPaneClickedCallback callback) {
            this.title = title;
            this.item = new MaterialMenuItem(title, icon, false);
            this.pane = pane;
            this.callback = callback;
        }

        MaterialTabPane getPane() {
            if (pane != null) {
                return pane;
            }
            // The pane is stored in the callback first, so the callback can see the pane it gave
            // last.
            callback.openedPane = callback.getPaneToOpen();
            return callback.openedPane;
        }
    }
}
