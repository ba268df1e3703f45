/*
 * Takes a snapshot of a GridContainer's children and their cells, optionally dropping invisible
 * ones, so index i in the component array and the cell array always refers to the same child. The
 * row and column counts come from the container itself, not from the filtered children. The
 * heights and widths arrays match the filtered count and start filled with nulls, for package code
 * to fill.
 */
package com.zalvario.core;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

public final class GridInfo {
    private final Component[] components;
    private final GridCell[] cells;
    private final int rows;
    private final int columns;
    final Dimension[] heights;
    final Dimension[] widths;

    public GridInfo(GridContainer container, boolean visibleOnly) {
        ArrayList filteredComponents = new ArrayList(container.getComponentCount());
        ArrayList filteredCells = new ArrayList(container.getComponentCount());

        // When visibleOnly is set, hidden components and their cells are skipped
        for(int i = 0; i < container.getComponentCount(); ++i) {
            Component component = container.getComponent(i);
            if (!visibleOnly || component.isVisible()) {
                filteredComponents.add(component);
                filteredCells.add(container.getCell(i));
            }
        }

        // Both arrays come from lists filled in the same loop, so they have equal lengths and
        // matching order.
        this.components = (Component[])filteredComponents.toArray(new Component[filteredComponents.size()]);
        this.cells = (GridCell[])filteredCells.toArray(new GridCell[filteredCells.size()]);
        // For a container with 5 children, 2 of them hidden, visibleOnly true gives arrays of
        // length 3, and false gives length 5.
        this.widths = new Dimension[this.components.length];
        this.heights = new Dimension[this.components.length];
        this.rows = container.getRowCount();
        this.columns = container.getColumnCount();
    }

    public int getComponentCount() {
        return this.components.length;
    }

    public Component getComponent(int index) {
        return this.components[index];
    }

    public GridCell getCell(int index) {
        return this.cells[index];
    }

    public int getRows() {
        return this.rows;
    }

    public int getColumns() {
        return this.columns;
    }
}
