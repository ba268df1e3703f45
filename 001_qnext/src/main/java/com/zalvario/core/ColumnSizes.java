/*
 * Specializes AxisLayout for the horizontal axis of a grid: each hook reads the column side of a
 * cell, of the container or of the GridInfo snapshot. Size queries keep only the width of the
 * inherited per-line minimum and preferred Dimensions.
 */
package com.zalvario.core;

import java.awt.Dimension;

final class ColumnSizes extends AxisLayout {
    public ColumnSizes(GridInfo layoutState, int mode) {
        super(layoutState, mode);
    }

    protected int getLeading(GridCell cell) {
        return cell.getColumn();
    }

    protected int getTrailing(GridCell cell) {
        // Returns a span length, not an end index, so a cell at column 2 spanning 3 gives 2 here
        // and 3 from getLeading.
        return cell.getColumnSpan();
    }

    int getCellFlags(int cellIndex) {
        GridCell gridCell = this.layoutState.getCell(cellIndex);
        return gridCell.getHorizontalFlags();
    }

    int computeFlagsFor(GridContainer gc) {
        return gc.getRowCount();
    }

    public int computeEnd(int line) {
        Dimension preferredSize = this.getPreferredSize(line);
        return preferredSize.width;
    }

    public AxisLayout resize(GridContainer gc) {
        return gc.columnLayout;
    }

    public int getLineCount() {
        return this.layoutState.getColumns();
    }

    /**
     * Start uses the minimum size and end the preferred size, each reduced to its width.
     */
    public int computeStart(int line) {
        Dimension minimumSize = this.getMinimumSize(line);
        return minimumSize.width;
    }
}
