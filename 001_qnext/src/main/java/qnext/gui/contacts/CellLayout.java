package qnext.gui.contacts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the components of a contact cell out over the whole cell, one over the other. The cell
 * asks no width of its own (its text is cut at the cell's edge instead of widening the tree), only
 * the height of its tallest component.
 */
public class CellLayout implements LayoutManager
{
  public void addLayoutComponent(String name, Component comp)
  {
  }

  public void removeLayoutComponent(Component comp)
  {
  }

  private Dimension layoutSize(Container parent, boolean minimum)
  {
    Insets insets = parent.getInsets();
    int height = 0;
    for (int i = 0; i < parent.getComponentCount(); i++)
    {
      Component c = parent.getComponent(i);
      if (c.isVisible())
      {
        Dimension d = minimum ? c.getMinimumSize() : c.getPreferredSize();
        height = Math.max(height, d.height);
      }
    }
    return new Dimension(insets.left + insets.right, height + insets.top + insets.bottom);
  }

  public Dimension preferredLayoutSize(Container parent)
  {
    return layoutSize(parent, false);
  }

  public Dimension minimumLayoutSize(Container parent)
  {
    return layoutSize(parent, true);
  }

  public void layoutContainer(Container parent)
  {
    Insets insets = parent.getInsets();
    int width = Math.max(0, parent.getWidth() - insets.left - insets.right);
    int height = Math.max(0, parent.getHeight() - insets.top - insets.bottom);
    for (int i = 0; i < parent.getComponentCount(); i++)
    {
      parent.getComponent(i).setBounds(insets.left, insets.top, width, height);
    }
  }
}
