/*
 * Arranges a DeskItemLabel's two children: the text label at the top left at its computed size,
 * and the image to its right filling the remaining width when showIcon is set. Layout acts only
 * when exactly two children are present, which matches what DeskItemLabel.build adds.
 */
package com.zalrelix.explorer;

import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

public class DeskItemLabelLayout implements LayoutManager2
{
  private static final int ICON_GAP = 8;
  private Dimension minimumSize = new Dimension(1, 1);
  private boolean showIcon;

  public DeskItemLabelLayout(boolean showIc)
  {
    showIcon = showIc;
  }

  public void addLayoutComponent(String name, Component comp)
  {
  }

  public void removeLayoutComponent(Component comp)
  {
  }

  public Dimension preferredLayoutSize(Container parent)
  {
    Insets insets = parent.getInsets();

    Dimension size = parent.getSize();

    int width = (size.width - (insets.left + insets.right));

    Dimension prefSize = null;

    // With the two expected children, the height is the label's height at this width plus the
    // insets. Otherwise the current size is reused, with the insets added to its height.
    if(parent.getComponentCount() == 2)
      prefSize = ((InstanceLabel)parent.getComponent(0)).calculateMinimumWidth(width);
    else
      prefSize = size;

    prefSize.height += insets.top + insets.bottom;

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
      Insets insets = parent.getInsets();

      if(parent.getComponentCount() == 2)
      {
        Dimension size = parent.getSize();

        int width = (size.width - (insets.left + insets.right));

        InstanceLabel label = (InstanceLabel)parent.getComponent(0);

        Dimension prefSize = label.calculateMinimumWidth(width);

        // The label is placed at 0,0 and is not offset by the insets.
        label.setBounds(0, 0, prefSize.width, prefSize.height);

        // When showIcon is false, the image gets zero bounds and stays hidden.
        if(showIcon)
        {
          InstanceImage image = (InstanceImage)parent.getComponent(1);

          // The image takes whatever width is left after the label and an 8-pixel gap. Example: an
          // inner width of 404 and a label width of 200 give 404 - 200 - 8 = 196.
          int iWidth = width - prefSize.width - ICON_GAP;

          // Centers the icon within the label's text area, excluding the 4 top and 12 bottom
          // border. Example: label 40 tall, icon 2 tall gives 4 + (40-16-2)/2 = 15.
          int iHeight = 4 + (prefSize.height - 16 - image.getIcon().getIconHeight()) / 2;
          
          parent.getComponent(1).setBounds(prefSize.width + ICON_GAP,
                                           iHeight,
                                           iWidth, image.getIcon().getIconHeight());

        }
        else
          parent.getComponent(1).setBounds(0, 0, 0, 0);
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
