/*
 * Lays out a group view as a header on top and item cells in a grid below it. The column count
 * comes from the parent's inner width and the fixed cell width. Each row is as tall as the tallest
 * cell measured so far, plus a 16-pixel gap. preferredLayoutSize and layoutContainer run the same
 * row arithmetic, so the preferred height matches where the last row ends.
 */
package com.zalrelix.explorer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

public class DeskItemGroupLayout implements LayoutManager2
{
  private Dimension minimumSize = new Dimension(1, 1);
  private int verticalGap = 16;
  private int horizontalGap = 8;
  /**
   * The column stride is cellWidth plus horizontalGap, while the cells themselves keep their own
   * preferred size.
   */
  private int cellWidth;

  public DeskItemGroupLayout(int size)
  {
    cellWidth = size;
  }

  public void addLayoutComponent(String name, Component comp)
  {
  }

  public void removeLayoutComponent(Component comp)
  {
  }

  public Dimension preferredLayoutSize(Container parent)
  {
    // Before the parent has a width, no column count can be formed, so the 1x1 minimum is
    // returned.
    if(parent.getSize().getWidth() == 0)
      return minimumSize;

    Dimension size = parent.getSize();

    Insets insets = parent.getInsets();

    // Adding one gap to the width fits the last column without a trailing gap. Example: width 420
    // with 8-pixel insets on each side gives (404 + 8) / (94 + 8) = 4 columns for a cell width of
    // 94. At least one column is always used.
    int xCount = Math.max((size.width - (insets.left + insets.right) + horizontalGap)
                          / (cellWidth + horizontalGap), 1);

    int xPos = 0;

    int count = parent.getComponentCount();

    // The preferred width stays a fixed 20, and only the height is computed.
    Dimension prefSize = new Dimension(20, 0);

    int maxHeight = 0;

    if(count > 0)
    {
      Component header = parent.getComponent(0);

      Dimension headerSize = header.getPreferredSize();

      prefSize.height = headerSize.height + insets.top + insets.bottom;
    }

    for(int i = 1; i < count; i++)
    {
      Component component = parent.getComponent(i);

      Dimension compSize = component.getPreferredSize();

      maxHeight = Math.max(maxHeight, compSize.height);

      xPos++;

      // A row ends after xCount cells or at the last cell. maxHeight is not reset, so later rows
      // use the largest height seen so far.
      if((xPos == xCount) || (i == count - 1))
      {
        xPos = 0;

        prefSize.height += maxHeight + verticalGap;
      }
    }

    return prefSize;
  }

  public Dimension minimumLayoutSize(Container parent)
  {
    return minimumSize;
  }

  public void layoutContainer(Container parent)
  {
    synchronized (parent.getTreeLock())
    {
      Dimension size = parent.getSize();

      Insets insets = parent.getInsets();

      int width = (size.width - (insets.left + insets.right));

      int xCount = Math.max((width + horizontalGap)
                            / (cellWidth + horizontalGap), 1);

      int xPos = 0;

      int count = parent.getComponentCount();

      Dimension headerSize = new Dimension(1, 0);

      if(count > 0)
      {
        Component header = parent.getComponent(0);

        Dimension headerMin = header.getPreferredSize();

        headerSize.height = headerMin.height;

        // The header spans the full inner width at its preferred height.
        parent.getComponent(0).setBounds(insets.left, insets.top, width,
                                          headerMin.height);
      }

      int maxHeight = 0;

      for(int i = 1; i < count; i++)
      {
        Component component = parent.getComponent(i);

        Dimension compSize = component.getPreferredSize();

        maxHeight = Math.max(maxHeight, compSize.height);

        // Cells start below the header, and headerSize.height serves as the running y offset of
        // the current row.
        component.setBounds(insets.left + xPos * (cellWidth + horizontalGap),
                            insets.top + headerSize.height,
                            compSize.width, compSize.height);

        xPos++;

        if((xPos == xCount) || (i == count - 1))
        {
          xPos = 0;

          headerSize.height += maxHeight + verticalGap;
        }
      }
    }
  }

  public void addLayoutComponent(Component component, Object constraints)
  {
  }

  public Dimension maximumLayoutSize(Container target)
  {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  public float getLayoutAlignmentX(Container target)
  {
    return 0.5f;
  }

  public float getLayoutAlignmentY(Container target)
  {
    return 0.5f;
  }

  public void invalidateLayout(Container target)
  {

  }

}
