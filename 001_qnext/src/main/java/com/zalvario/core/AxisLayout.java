/*
 * Works out how each line along one axis of a grid may resize, as a flag from bits 1, 2 and 4. The
 * constructor reads every cell's start and span through the subclass hooks getLeading and
 * getTrailing and sets every line weight to 1. It runs LayoutUtil.eliminate on copies of those
 * arrays, then fixes one flag per line. Each flag comes from nested grid containers covering the
 * line if there are any, else from the eliminated list, else from the flags of the covering cells.
 * Minimum and preferred sizes are cached in layoutState arrays on first request.
 */
package com.zalvario.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;

public abstract class AxisLayout
{
    /**
     * Shared with callers; the size getters below write cached dimensions back into its arrays.
     */
    protected final GridInfo layoutState;
    private final int[] starts;
    private final int[] spans;
    private final int[] weights;
    /**
     * Copy of spans that LayoutUtil.eliminate may shorten; computeFlags reads it to decide whether
     * a cell sits on exactly one line.
     */
    private final int[] resolvedSpans;
    private final int gap;

    /**
     * Fixed at construction, one entry per line; getResizeFlag only reads it.
     */
    private final int[] resizeFlags;

    public AxisLayout(GridInfo layoutState, int gap) 
        throws IllegalArgumentException
    {
        if(layoutState == null) throw new IllegalArgumentException("layoutState cannot be null");
        if(gap < 0) throw new IllegalArgumentException("invalid gap: " + gap);
        this.layoutState = layoutState;
        this.gap = gap;
        starts = new int[layoutState.getComponentCount()];
        spans = new int[layoutState.getComponentCount()];
        for(int i = 0; i < layoutState.getComponentCount(); i++)
        {
            GridCell g = layoutState.getCell(i);
            starts[i] = getLeading(g);
            spans[i] = getTrailing(g);
        }

        weights = new int[getLineCount()];
        for(int i = 0; i < weights.length; i++){
            weights[i] = 1;
        }
        ArrayList eliminated = new ArrayList();
        resolvedSpans = (int[])spans.clone();
        // Starts is passed as a clone so getStart keeps the original values; eliminated is filled
        // with Integer line indices.
        LayoutUtil.eliminate((int[])starts.clone(), resolvedSpans, eliminated);
        resizeFlags = new int[getLineCount()];
        for(int i = 0; i < resizeFlags.length; i++)
        {
            // Runs last because computeFlags depends on resolvedSpans and the eliminated list.
            resizeFlags[i] = resolveResizeFlag(i, eliminated);
        }
    }

    public final int getCellCount()
    {
        return layoutState.getComponentCount();
    }

    public final Component getComponent(int i)
    {
        return layoutState.getComponent(i);
    }

    public final GridCell getCellInfo(int i)
    {
        return layoutState.getCell(i);
    }

    public abstract int getLineCount();

    public abstract int computeStart(int i);

    public abstract int computeEnd(int i);

    public abstract AxisLayout resize(GridContainer c);

    public final int getStart(int i)
    {
        return starts[i];
    }

    public final int getSpan(int i){
        return spans[i];
    }

    public final int getWeight(int i){
        return weights[i];
    }

    protected abstract int getLeading(GridCell gridCell);

    protected abstract int getTrailing(GridCell gridCell);

    abstract int getCellFlags(int i);

    abstract int computeFlagsFor(GridContainer c);

    public final int getGap()
    {  return gap;
    }

    public boolean covers(int i, int j)
    {
        int k = getStart(i);
        int l = getSpan(i);
        return k <= j && j < k + l;
    }

    public final int getResizeFlag(int i)
    {
        return resizeFlags[i];
    }

    private int resolveResizeFlag(int line, ArrayList eliminated)
    {
        // Nested layouts take precedence over both the eliminated list and the line's own cell
        // flags.
        int nestedFlag = findNestedFlag(line);
        if(nestedFlag != -1)
            return nestedFlag;
        // eliminated lines always get flag 1
        for(int j = eliminated.size() - 1; j >= 0; j--)
            if(line == ((Integer)eliminated.get(j)).intValue())
                return 1;

        return computeFlags(line);
    }

    // Combines the flag bits (1, 2, 4) of all cells covering the given line
    private int computeFlags(int line)
    {
        // Bit 1 starts set and is cleared only by a single-line cell starting here that lacks it.
        // Bits 2 and 4 are set if any such cell has them, or if every covering cell has them.
        // Example: two covering multi-line cells with flags 2 and 6 give 1 | 2 = 3.
        int bit1 = 1;
        int bit2 = 0;
        int bit4 = 0;
        int allBit2 = 1;
        int allBit4 = 1;
        int coveringCount = 0;
        for(int cell = 0; cell < getCellCount(); cell++)
            if(covers(cell, line))
            {
                coveringCount++;
                int cellFlags = getCellFlags(cell);
                boolean has1 = (cellFlags & 1) != 0;
                boolean has2 = (cellFlags & 2) != 0;
                boolean has4 = (cellFlags & 4) != 0;
                if(getStart(cell) == line && resolvedSpans[cell] == 1)
                {
                    bit1 &= has1 ? 1 : 0;
                    bit2 |= has2 ? 2 : 0;
                    bit4 |= has4 ? 4 : 0;
                }
                if(!has2)
                    allBit2 = 0;
                if(!has4)
                    allBit4 = 0;
            }

        return bit1 | (bit2 != 0 || coveringCount > 0 && allBit2 != 0 ? 2 : 0) | (bit4 != 0 || coveringCount > 0 && allBit4 != 0 ? 4 : 0);
    }

    // Returns the combined flags of nested layouts on this line, or -1 if none apply
    private int findNestedFlag(int line)
    {
        // Scans the cells in reverse order, OR-ing the flags of each nested grid with the line
        // shifted into that grid's own coordinates. Any non-Spacer single-line cell starting here
        // forces -1, so the line falls back to the normal rules.
        int singleCellCount = 0;
        int result = -1;
        for(int cell = getCellCount() - 1; cell >= 0; cell--)
            if(covers(cell, line))
            {
                Component component = getComponent(cell);
                GridCell gridcell = getCellInfo(cell);
                Container container = findNestedContainer(component, gridcell);
                if(container != null)
                {
                    GridContainer gridcontainer = (GridContainer)container.getLayout();
                    // The nested container is prepared before resize builds an AxisLayout from its
                    // GridContainer.
                    gridcontainer.prepare(container);
                    AxisLayout axisLayout = resize(gridcontainer);
                    int nestedFlags = axisLayout.computeFlags(line - getLeading(gridcell));
                    if(result == -1)
                        result = nestedFlags;
                    else
                        result |= nestedFlags;
                } else
                if(getLeading(gridcell) == line && getTrailing(gridcell) == 1 && !(component instanceof Spacer))
                    singleCellCount++;
            }

        if(singleCellCount > 0)
            return -1;
        else
            return result;
    }

    /**
     * Returns the component itself, or its only child, if that container uses a GridContainer
     * layout; returns null when the cell isn't marked nested.
     */
    public static Container findNestedContainer(Component component, GridCell cell)
    {
        if(!cell.isNested() || !(component instanceof Container))
            return null;
        Container container = (Container)component;
        if(container.getLayout() instanceof GridContainer)
            return container;
        if(container.getComponentCount() == 1 && container.getComponent(0) instanceof Container)
        {
            container = (Container)container.getComponent(0);
            if(container.getLayout() instanceof GridContainer)
                return container;
        }
        return null;
    }

    protected final Dimension getMinimumSize(int i)
    {
        // Computed lazily on first request and then served from the cache.
        Dimension dimension = layoutState.heights[i];
        if(dimension == null)
        {
            dimension = LayoutUtil.getMinimumSize(layoutState.getComponent(i), layoutState.getCell(i), true);
            layoutState.heights[i] = dimension;
        }
        return dimension;
    }

    protected final Dimension getPreferredSize(int i)
    {
        Dimension dimension = layoutState.widths[i];
        if(dimension == null)
        {
            dimension = LayoutUtil.getPreferredSize(layoutState.getComponent(i), layoutState.getCell(i), true);
            layoutState.widths[i] = dimension;
        }
        return dimension;
    }

}
