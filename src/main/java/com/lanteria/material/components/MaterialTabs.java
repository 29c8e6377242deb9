package com.lanteria.material.components;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.HBox;

/**
 * A row of tabs of which one at most is selected.
 */
public class MaterialTabs extends HBox {

    private final List<MaterialTab> tabList = new ArrayList<>();
    private final boolean fill;

    public MaterialTabs() {
        this(false);
    }

    /**
     * @param fill true to spread the tabs added with addTab(String) over the whole width
     */
    public MaterialTabs(boolean fill) {
        this.fill = fill;
        getStyleClass().add("material-tabs");
    }

    /**
     * Tabs that share this fixed width.
     */
    public MaterialTabs(int width) {
        this(true);
        setPrefWidth(width);
        setMaxWidth(width);
    }

    public void addTab(String text) {
        addTab(new MaterialTab(text, fill));
    }

    public void addTab(MaterialTab tab) {
        // The back reference ties the tab to this row. Adding the same tab to a second row leaves
        // it pointing only at the last one.
        tab.tabs = this;
        tabList.add(tab);
        getChildren().add(tab);
    }

    public MaterialTab getTabAt(int index) {
        // An index outside 0 to count-1 throws IndexOutOfBoundsException.
        return tabList.get(index);
    }

    /**
     * The index of the selected tab, or -1 while none is.
     */
    public int getSelectedTabIndex() {
        for (int i = 0; i < tabList.size(); i++) {
            if (tabList.get(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    void setSelectedTab(MaterialTab selected) {
        for (MaterialTab tab : tabList) {
            // Every tab is written, so at most one stays selected. Passing null or a tab from
            // another row deselects them all.
            tab.setSelected(tab == selected);
        }
    }
}
