package com.zalvario.core;

/**
 * Where a component sits in a GridContainer: its row and column, how many of each it spans, how
 * it may be sized along each axis (flags: 1 can shrink, 2 can grow, 4 wants to grow), its indent
 * and whether a nested grid in it takes part in this grid's sizing.
 */
public final class GridCell {
    public static final int CAN_SHRINK = 1;
    public static final int CAN_GROW = 2;
    public static final int WANT_GROW = 4;

    private final int row;
    private final int column;
    private final int rowSpan;
    private final int columnSpan;
    private final int horizontalFlags;
    private final int verticalFlags;
    private final int indent;
    private final boolean nested;

    public GridCell(int row, int column, int rowSpan, int columnSpan, int horizontalFlags, int verticalFlags, int indent, boolean nested) {
        if (row < 0 || column < 0 || rowSpan < 1 || columnSpan < 1)
            throw new IllegalArgumentException("invalid cell " + row + "," + column + " span " + rowSpan + "x" + columnSpan);
        this.row = row;
        this.column = column;
        this.rowSpan = rowSpan;
        this.columnSpan = columnSpan;
        this.horizontalFlags = horizontalFlags;
        this.verticalFlags = verticalFlags;
        this.indent = indent;
        this.nested = nested;
    }

    public GridCell(int row, int column) {
        this(row, column, 1, 1, CAN_SHRINK | CAN_GROW, CAN_SHRINK | CAN_GROW, 0, false);
    }

    public int getRow() { return row; }

    public int getColumn() { return column; }

    public int getRowSpan() { return rowSpan; }

    public int getColumnSpan() { return columnSpan; }

    public int getHorizontalFlags() { return horizontalFlags; }

    public int getVerticalFlags() { return verticalFlags; }

    /** The indent, in steps of 10 pixels. */
    public int getIndent() { return indent; }

    public boolean isNested() { return nested; }
}
