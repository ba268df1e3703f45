/*
 * Vertical counterpart of ColumnSizes: its hooks read a cell's row, row span and vertical flags,
 * along with the GridInfo row count. Size queries keep only the height of the inherited minimum
 * and preferred Dimensions.
 */
package com.zalvario.core;

import java.awt.Dimension;

final class RowSizes extends AxisLayout {
    public RowSizes(GridInfo layoutState, int mode) {
        super(layoutState, mode);
    }

    protected int getLeading(GridCell cell) {
        return cell.getRow();
    }

    protected int getTrailing(GridCell cell) {
        // Returns a span length, not a last row, so a cell in row 1 spanning 2 gives 1 here and 2
        // from this method.
        return cell.getRowSpan();
    }

    int getCellFlags(int cellIndex) {
        GridCell gridCell = this.layoutState.getCell(cellIndex);
        return gridCell.getVerticalFlags();
    }

    int computeFlagsFor(GridContainer gc) {
        return gc.getColumnCount();
    }

    public int computeEnd(int line) {
        Dimension preferredSize = this.getPreferredSize(line);
        return preferredSize.height;
    }

    /**
     * Hands back the row layout object the container already holds rather than building a new one.
     */
    public AxisLayout resize(GridContainer gc) {
        return gc.rowLayout;
    }

    public int getLineCount() {
        return this.layoutState.getRows();
    }

    public int computeStart(int line) {
        Dimension minimumSize = this.getMinimumSize(line);
        return minimumSize.height;
    }
}
