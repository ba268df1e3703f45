/*
 * Stacks a container's visible children in one column, each as wide as the container's inner width
 * and as high as its preferred height at that width, with a fixed gap between neighbours. Each
 * method sets a child's width before asking for its preferred height, so a height that depends on
 * width is measured correctly.
 */
package com.zalrelix.explorer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the group views of a collection from top to bottom, each as wide as the collection and
 * as high as it asks for at that width.
 */
public class DeskItemCollectionLayout implements LayoutManager
{
  private static final int GROUP_GAP = 8;

  public void addLayoutComponent(String name, Component comp)
  {
  }

  public void removeLayoutComponent(Component comp)
  {
  }

  public Dimension preferredLayoutSize(Container parent)
  {
    Insets insets = parent.getInsets();
    int width = parent.getWidth() - insets.left - insets.right;
    int height = 0;
    for(int i = 0; i < parent.getComponentCount(); i++)
    {
      Component c = parent.getComponent(i);
      if(!c.isVisible()) continue;
      // The width is skipped while the container is not yet sized and the inner width is zero or
      // less.
      if(width > 0) c.setSize(width, c.getHeight());
      // The gap goes in only once the total is above zero, so heights 40 and 30 give 40 + 8 + 30 =
      // 78.
      height += c.getPreferredSize().height + (height > 0 ? GROUP_GAP : 0);
    }
    return new Dimension(Math.max(width, 0) + insets.left + insets.right, height + insets.top + insets.bottom);
  }

  public Dimension minimumLayoutSize(Container parent)
  {
    return new Dimension(0, 0);
  }

  public void layoutContainer(Container parent)
  {
    synchronized(parent.getTreeLock())
    {
      Insets insets = parent.getInsets();
      int width = parent.getWidth() - insets.left - insets.right;
      int y = insets.top;
      for(int i = 0; i < parent.getComponentCount(); i++)
      {
        Component c = parent.getComponent(i);
        if(!c.isVisible()) continue;
        c.setSize(width, c.getHeight());
        int height = c.getPreferredSize().height;
        c.setBounds(insets.left, y, width, height);
        y += height + GROUP_GAP;
      }
    }
  }
}
