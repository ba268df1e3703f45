/*
 * Keeps components and their GridCells in two parallel lists with matching indexes. Each sizing
 * call first runs prepare, which measures the visible components into a column axis and a row
 * axis. lineSizes turns an axis into per-line minimum or preferred sizes, and fit stretches or
 * shrinks those sizes to the room available. layoutContainer then turns the line sizes into edge
 * positions and sets each component's bounds from its cell; invalidateLayout drops both axes.
 */
package com.zalvario.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;

/**
 * Lays components out in a grid of rows and columns, each component in the cell (GridCell) it
 * was added with. Each line (row or column) is as large as the largest component that starts in
 * it alone; a component spanning lines widens the last of them when needed. Room left over goes
 * to the lines whose cells can grow (those that want to grow first), and a lack of room is taken
 * from the lines whose cells can shrink, down to their minimum sizes.
 */
public class GridContainer implements LayoutManager2 {
    private final int rows;
    private final int columns;
    private final int horizontalGap;
    private final int verticalGap;
    /**
     * Parallel with cells: index i in each list describes the same component.
     */
    private final ArrayList components = new ArrayList();
    private final ArrayList cells = new ArrayList();

    AxisLayout columnLayout;
    AxisLayout rowLayout;

    public GridContainer(int rows, int columns, int horizontalGap, int verticalGap) {
        this.rows = rows;
        this.columns = columns;
        this.horizontalGap = horizontalGap;
        this.verticalGap = verticalGap;
    }

    public int getRowCount() { return rows; }

    public int getColumnCount() { return columns; }

    public int getComponentCount() { return components.size(); }

    public Component getComponent(int index) { return (Component)components.get(index); }

    public GridCell getCell(int index) { return (GridCell)cells.get(index); }

    public void addLayoutComponent(Component comp, Object constraints) {
        if (!(constraints instanceof GridCell))
            throw new IllegalArgumentException("a GridCell is needed to add to a grid");
        GridCell cell = (GridCell)constraints;
        // A cell must end inside the grid: row plus row span may be at most rows, so row 2 with
        // span 2 needs at least 4 rows.
        if (cell.getRow() + cell.getRowSpan() > rows || cell.getColumn() + cell.getColumnSpan() > columns)
            throw new IllegalArgumentException("cell outside the grid");
        // Adding a component that is already present keeps its position in the lists and only
        // replaces its cell.
        int index = components.indexOf(comp);
        if (index >= 0) {
            cells.set(index, cell);
        } else {
            components.add(comp);
            cells.add(cell);
        }
    }

    public void addLayoutComponent(String name, Component comp) {
        throw new IllegalArgumentException("a GridCell is needed to add to a grid");
    }

    public void removeLayoutComponent(Component comp) {
        int index = components.indexOf(comp);
        if (index >= 0) {
            components.remove(index);
            cells.remove(index);
        }
    }

    /**
     * Measures the visible components again, for the container's next layout.
     */
    public void prepare(Container container) {
        GridInfo info = new GridInfo(this, true);
        columnLayout = new ColumnSizes(info, horizontalGap);
        rowLayout = new RowSizes(info, verticalGap);
    }

    /**
     * The size of each line of the axis: of each cell, the minimum (computeStart) or preferred
     * (computeEnd) size.
     */
    private int[] lineSizes(AxisLayout axis, int lines, boolean preferred) {
        int[] sizes = new int[lines];
        // In this first pass only single-line cells set line sizes, so that spanning cells can
        // then be measured against them.
        for (int i = 0; i < axis.getCellCount(); i++) {
            if (axis.getSpan(i) == 1 && axis.getStart(i) < lines)
                sizes[axis.getStart(i)] = Math.max(sizes[axis.getStart(i)], preferred ? axis.computeEnd(i) : axis.computeStart(i));
        }
        for (int i = 0; i < axis.getCellCount(); i++) {
            int start = axis.getStart(i);
            int span = axis.getSpan(i);
            // Spans that run past the last line are skipped rather than sized.
            if (span < 2 || start + span > lines)
                continue;
            int have = axis.getGap() * (span - 1);
            for (int j = start; j < start + span; j++)
                have += sizes[j];
            int need = preferred ? axis.computeEnd(i) : axis.computeStart(i);
            if (need > have)
                sizes[start + span - 1] += need - have;
        }
        return sizes;
    }

    private static int total(int[] sizes, int gap) {
        int sum = 0;
        for (int i = 0; i < sizes.length; i++)
            sum += sizes[i];
        // Gaps lie only between lines, so three lines of 10 with gap 5 total 40.
        return sum + gap * Math.max(0, sizes.length - 1);
    }

    private int lineFlags(AxisLayout axis, int line, boolean horizontal) {
        int flags = 0;
        for (int i = 0; i < axis.getCellCount(); i++) {
            // Every cell covering the line counts, including one that only spans through it, so a
            // spanning cell's flags affect each line it covers.
            if (axis.getStart(i) <= line && line < axis.getStart(i) + axis.getSpan(i)) {
                GridCell cell = axis.getCellInfo(i);
                flags |= horizontal ? cell.getHorizontalFlags() : cell.getVerticalFlags();
            }
        }
        return flags;
    }

    /**
     * Fits the preferred line sizes into the room there is.
     */
    private int[] fit(AxisLayout axis, int lines, int room, boolean horizontal) {
        int[] sizes = lineSizes(axis, lines, true);
        int extra = room - total(sizes, axis.getGap());
        if (extra > 0) {
            int[] growing = new int[lines];
            int count = 0;
            // Lines with WANT_GROW are tried first; only when none has it does want drop to
            // CAN_GROW (4 / 2 = 2). The loop stops at the first level that found lines, and when
            // no line can grow the extra room is left unused.
            for (int want = GridCell.WANT_GROW; count == 0 && want >= GridCell.CAN_GROW; want /= 2) {
                for (int line = 0; line < lines; line++)
                    if ((lineFlags(axis, line, horizontal) & want) != 0)
                        growing[count++] = line;
            }
            // The extra room is split evenly and the first lines take the remainder, so 10 pixels
            // over 3 lines give 4, 3 and 3.
            for (int k = 0; k < count; k++)
                sizes[growing[k]] += extra / count + (k < extra % count ? 1 : 0);
        } else if (extra < 0) {
            int[] minimum = lineSizes(axis, lines, false);
            // Shrinking starts from the last line and takes from each shrinkable line down to its
            // minimum until the lack is covered. Any lack that remains stays, and the grid then
            // overflows its room.
            for (int line = lines - 1; line >= 0 && extra < 0; line--) {
                if ((lineFlags(axis, line, horizontal) & GridCell.CAN_SHRINK) == 0)
                    continue;
                int take = Math.min(-extra, sizes[line] - minimum[line]);
                sizes[line] -= take;
                extra += take;
            }
        }
        return sizes;
    }

    public Dimension preferredLayoutSize(Container parent) {
        prepare(parent);
        Insets in = parent.getInsets();
        return new Dimension(total(lineSizes(columnLayout, columns, true), horizontalGap) + in.left + in.right,
            total(lineSizes(rowLayout, rows, true), verticalGap) + in.top + in.bottom);
    }

    public Dimension minimumLayoutSize(Container parent) {
        prepare(parent);
        Insets in = parent.getInsets();
        return new Dimension(total(lineSizes(columnLayout, columns, false), horizontalGap) + in.left + in.right,
            total(lineSizes(rowLayout, rows, false), verticalGap) + in.top + in.bottom);
    }

    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            // Measures afresh under the tree lock, so the bounds come from the current component
            // sizes even when preferredLayoutSize was never called.
            prepare(parent);
            Insets in = parent.getInsets();
            int[] widths = fit(columnLayout, columns, parent.getWidth() - in.left - in.right, true);
            int[] heights = fit(rowLayout, rows, parent.getHeight() - in.top - in.bottom, false);
            // x[c] is the left edge of column c, and x[c + 1] already includes the gap after
            // column c, which the right-edge calculation subtracts again.
            int[] x = new int[columns + 1];
            x[0] = in.left;
            for (int c = 0; c < columns; c++)
                x[c + 1] = x[c] + widths[c] + horizontalGap;
            int[] y = new int[rows + 1];
            y[0] = in.top;
            for (int r = 0; r < rows; r++)
                y[r + 1] = y[r] + heights[r] + verticalGap;
            for (int i = 0; i < columnLayout.getCellCount(); i++) {
                Component component = columnLayout.getComponent(i);
                GridCell cell = columnLayout.getCellInfo(i);
                // The indent moves only the left edge, by 10 pixels per step, which narrows the
                // component.
                int left = x[cell.getColumn()] + cell.getIndent() * 10;
                // With a left inset of 0, widths 50 and 60 and gap 5, x is 0, 55 and 120, so a
                // cell spanning both columns runs from 0 to 115.
                int right = x[cell.getColumn() + cell.getColumnSpan()] - horizontalGap;
                int top = y[cell.getRow()];
                int bottom = y[cell.getRow() + cell.getRowSpan()] - verticalGap;
                // Math.max stops a large indent or a shrunken line from producing a negative size.
                component.setBounds(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
            }
        }
    }

    public float getLayoutAlignmentX(Container target) { return 0.5f; }

    public float getLayoutAlignmentY(Container target) { return 0.5f; }

    public void invalidateLayout(Container target) {
        // Both axes are rebuilt by the next prepare.
        columnLayout = null;
        rowLayout = null;
    }
}
