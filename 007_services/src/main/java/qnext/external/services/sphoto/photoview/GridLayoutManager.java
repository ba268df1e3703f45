package qnext.external.services.sphoto.photoview;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;

import javax.swing.SwingConstants;

/**
 * Lays the children of a container out in equal cells, as many columns and rows as the ItemLayout
 * gives (its getOrigin). In grid mode the cells are filled row by row, otherwise column by column.
 * The cell is as large as the largest child's preferred size; cells are spaced by the horizontal
 * and vertical spacing and the whole block is inset by the gap. A child smaller than its cell is
 * aligned in it (SwingConstants LEFT, CENTER, RIGHT and TOP, CENTER, BOTTOM).
 */
public class GridLayoutManager implements LayoutManager
{
	private int gridMode;
	private int horizontalSpacing;
	private int verticalSpacing;
	private int gap;
	private int horizontalAlignment = SwingConstants.LEFT;
	private int verticalAlignment = SwingConstants.TOP;
	private final ItemLayout items;

	/**
	 * @param gridMode 1 fills the cells row by row, 0 column by column
	 */
	public GridLayoutManager(int gridMode, int horizontalSpacing, int verticalSpacing, int gap, ItemLayout items)
	{
		this.gridMode = gridMode;
		this.horizontalSpacing = horizontalSpacing;
		this.verticalSpacing = verticalSpacing;
		this.gap = gap;
		this.items = items;
	}

	public void setGridMode(int gridMode)
	{
		this.gridMode = gridMode;
	}

	/**
	 * Sets how a child is aligned in its cell; -1 keeps the current value of that axis.
	 */
	public void setAlignment(int horizontal, int vertical)
	{
		if (-1 != horizontal)
			this.horizontalAlignment = horizontal;
		if (-1 != vertical)
			this.verticalAlignment = vertical;
	}

	/** The inset of the cells from the container's edges. */
	public void setGap(int gap)
	{
		this.gap = gap;
	}

	public void setSpacing(int horizontal, int vertical)
	{
		this.horizontalSpacing = horizontal;
		this.verticalSpacing = vertical;
	}

	/** Children are placed by their order in the container; a name means nothing here. */
	public void addLayoutComponent(String name, Component comp)
	{
		return;
	}

	/** Children are placed by their order in the container; nothing is kept per child. */
	public void removeLayoutComponent(Component comp)
	{
		return;
	}

	private static Dimension cellSize(Container parent)
	{
		Dimension cell = new Dimension(0, 0);
		for (int i = 0; i < parent.getComponentCount(); ++i)
		{
			Dimension d = parent.getComponent(i).getPreferredSize();
			cell.width = Math.max(cell.width, d.width);
			cell.height = Math.max(cell.height, d.height);
		}
		return cell;
	}

	/**
	 * Columns (x) and rows (y) for count children, never below 1.
	 */
	private Point grid(int count)
	{
		Point origin = items.getOrigin();
		int columns = Math.max(1, origin.x);
		int rows = Math.max(1, origin.y);
		if (1 == gridMode)
			rows = Math.max(rows, (count + columns - 1) / columns);
		else
			columns = Math.max(columns, (count + rows - 1) / rows);
		return new Point(columns, rows);
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		Insets insets = parent.getInsets();
		int count = parent.getComponentCount();
		if (0 == count)
			return new Dimension(insets.left + insets.right + 2 * gap, insets.top + insets.bottom + 2 * gap);
		Dimension cell = cellSize(parent);
		Point grid = grid(count);
		int width = grid.x * cell.width + (grid.x - 1) * horizontalSpacing;
		int height = grid.y * cell.height + (grid.y - 1) * verticalSpacing;
		return new Dimension(insets.left + insets.right + 2 * gap + width, insets.top + insets.bottom + 2 * gap + height);
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		Insets insets = parent.getInsets();
		Dimension cell = cellSize(parent);
		return new Dimension(insets.left + insets.right + 2 * gap + cell.width,
				insets.top + insets.bottom + 2 * gap + cell.height);
	}

	/**
	 * Child i goes to column i % columns, row i / columns in grid mode, and to column i / rows,
	 * row i % rows otherwise. For example, 4 columns put child 9 in column 1, row 2.
	 */
	public void layoutContainer(Container parent)
	{
		synchronized (parent.getTreeLock())
		{
			int count = parent.getComponentCount();
			if (0 == count)
				return;
			Insets insets = parent.getInsets();
			Dimension cell = cellSize(parent);
			Point grid = grid(count);
			for (int i = 0; i < count; ++i)
			{
				int column = (1 == gridMode) ? (i % grid.x) : (i / grid.y);
				int row = (1 == gridMode) ? (i / grid.x) : (i % grid.y);
				Component c = parent.getComponent(i);
				Dimension d = c.getPreferredSize();
				int x = insets.left + gap + column * (cell.width + horizontalSpacing);
				int y = insets.top + gap + row * (cell.height + verticalSpacing);
				if (SwingConstants.CENTER == horizontalAlignment)
					x += (cell.width - d.width) / 2;
				else if (SwingConstants.RIGHT == horizontalAlignment)
					x += cell.width - d.width;
				if (SwingConstants.CENTER == verticalAlignment)
					y += (cell.height - d.height) / 2;
				else if (SwingConstants.BOTTOM == verticalAlignment)
					y += cell.height - d.height;
				c.setBounds(x, y, d.width, d.height);
			}
		}
	}
}
