package com.lanteria.material.components;

import com.lanteria.material.layouts.MaterialPane;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

/**
 * A screen opened from a layout's drawer: a title, an icon and tabs, each showing its own content
 * and, in the lower right corner, its own floating button. The first tab added is selected.
 */
public abstract class MaterialTabPane extends MaterialPane {

    private final BorderPane tabRoot = new BorderPane();
    private final StackPane tabContent = new StackPane();
    private final List<Node> contents = new ArrayList<>();
    private final List<Node> buttons = new ArrayList<>();
    /**
     * -1 while no tab has been shown.
     */
    private int shownTab = -1;
    private String title;
    private String icon;

    public MaterialTabPane() {
        setTabs(new MaterialTabs());
        tabRoot.setTop(getTabs());
        tabRoot.setCenter(tabContent);
        setContentNode(tabRoot);
    }

    /**
     * Called each time the layout opens this pane.
     */
    public abstract void onPaneShown();

    @Override
    public void onShown() {
        // This pane's own opening; the contents of the tabs are told in showTab.
        onPaneShown();
    }

    /**
     * The handler given the key presses that reach this pane; none by default.
     */
    public EventHandler<KeyEvent> getWhenKeyPressed() {
        return null;
    }

    @Override
    public void onKeyPressed(KeyEvent ke) {
        EventHandler<KeyEvent> handler = getWhenKeyPressed();
        if (handler != null) {
            handler.handle(ke);
        }
    }

    /**
     * Shows the node under the tabs in place of the selected tab's content.
     */
    @Override
    public void setRootComponent(Node node) {
        // shownTab keeps its value, so that tab's content comes back only after another tab has
        // been selected.
        tabContent.getChildren().setAll(node);
    }

    public void addTab(String title, Node content) {
        addTab(title, content, null);
    }

    /**
     * @param button shown over the content while this tab is selected; may be null
     */
    public void addTab(String title, Node content, Node button) {
        // The index must match the tab's position in getTabs, so tabs are to be added only through
        // this method.
        final int index = contents.size();
        contents.add(content);
        buttons.add(button);
        getTabs().addTab(title);
        MaterialTab tab = getTabs().getTabAt(index);
        // Added, not set, so a handler given through setOnAction does not replace it.
        tab.addEventHandler(ActionEvent.ACTION, event -> showTab(index));
        if (index == 0) {
            // Selecting fires the tab's action, so the first tab is shown at once.
            tab.select();
        }
    }

    /**
     * Puts the tab's content and button in view. A MaterialPane content is told it is shown, the
     * one it replaces that it is hidden, and one selected again that it was pressed twice.
     */
    private void showTab(int index) {
        Node content = contents.get(index);
        // Selecting the shown tab again leaves its content in place.
        if (index == shownTab) {
            if (content instanceof MaterialPane) {
                ((MaterialPane) content).onPressedTwice();
            }
            return;
        }
        // The old content is told it is hidden before it leaves the view.
        if (shownTab >= 0 && contents.get(shownTab) instanceof MaterialPane) {
            ((MaterialPane) contents.get(shownTab)).onHidden();
        }
        shownTab = index;
        // Also removes the previous tab's button.
        tabContent.getChildren().setAll(content);
        Node button = buttons.get(index);
        if (button != null) {
            StackPane.setAlignment(button, Pos.BOTTOM_RIGHT);
            StackPane.setMargin(button, new Insets(24));
            tabContent.getChildren().add(button);
        }
        // Told after it is in the scene graph.
        if (content instanceof MaterialPane) {
            ((MaterialPane) content).onShown();
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * An icon name for MaterialDesign.getImage.
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }
}
