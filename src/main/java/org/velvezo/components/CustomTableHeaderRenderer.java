/*
 * Draws every column title of a table header with one shared opaque label: bold white text centred
 * on blue, a white rule on the right between columns, and a fixed height.
 * setTableCellRendererComponent installs it as the header's default renderer, and Swing then calls
 * getTableCellRendererComponent for each column and paints the label it returns.
 */
package org.velvezo.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Column titles of a CustomTable: one centred label of a fixed height for every column.
 */
public class CustomTableHeaderRenderer extends JLabel implements TableCellRenderer {

    private static final int HEADER_HEIGHT = 30;

    public CustomTableHeaderRenderer() {
        setOpaque(true);
        setFont(new Font("Tahoma", Font.BOLD, 14));
        setForeground(Color.WHITE);
        setBackground(Color.BLUE);
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.WHITE));
        // Only the height is set; width 0 leaves the column widths to the table.
        setPreferredSize(new Dimension(0, HEADER_HEIGHT));
    }

    public int getHeaderHeight() {
        return HEADER_HEIGHT;
    }

    /**
     * Makes this the renderer of the table's header.
     */
    public void setTableCellRendererComponent(JTable table) {
        table.getTableHeader().setDefaultRenderer(this);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // The same label serves every column, so its text is reset on each call; a null title
        // shows as empty.
        setText(value == null ? "" : value.toString());
        return this;
    }
}
