package com.zalrelix.explorer.chain;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;

import javax.swing.JComponent;

import com.zalrelix.skin.Skin;

/**
 * A path shown as a row: the home button and the root, then each appended item after a
 * separator. When the row does not fit, the first items after the root give way to the menu
 * button, which lists them (getHiddenItems).
 */
public class Chain
{
  private final Skin skin;
  private final ChainItemButton home;
  private final ChainItemString root;
  private final ChainItemImage separator;
  private final ChainItemButton menu;
  private final ArrayList items = new ArrayList();

  public Chain(Skin skin, ChainItemButton home, ChainItemString root, ChainItemImage separator, ChainItemButton menu)
  {
    this.skin = skin;
    this.home = home;
    this.root = root;
    this.separator = separator;
    this.menu = menu;
  }

  public synchronized void append(ChainItemString item)
  {
    items.add(item);
  }

  /**
   * Forgets the appended items and empties the container.
   */
  public synchronized void clear(Container container)
  {
    items.clear();
    container.removeAll();
  }

  /**
   * Fills the container with the chain's components.
   */
  public synchronized void build(Container container)
  {
    container.removeAll();
    container.setLayout(new ChainLayout());
    container.add(home.realize(skin));
    container.add(root.realize(skin));
    container.add(menu.realize(skin));
    for(int i = 0; i < items.size(); i++)
    {
      container.add(separator.realize(skin));
      container.add(((ChainItem)items.get(i)).realize(skin));
    }
    container.validate();
  }

  /**
   * The items the layout left out of the container for lack of room, in order.
   */
  public ChainItem[] getHiddenItems(Container container)
  {
    ArrayList hidden = new ArrayList();
    for(int i = 3; i < container.getComponentCount(); i++)
    {
      Component c = container.getComponent(i);
      Object item = c instanceof JComponent ? ((JComponent)c).getClientProperty(ChainItem.class) : null;
      if(!c.isVisible() && item instanceof ChainItemString)
        hidden.add(item);
    }
    return (ChainItem[])hidden.toArray(new ChainItem[hidden.size()]);
  }

  /**
   * Lays the row out from the left. Components 0 and 1 (home and root) always show, 2 (the menu
   * button) only when items are hidden; the items after it are pairs of separator and item, the
   * earliest pairs hidden first.
   */
  private static class ChainLayout implements LayoutManager
  {
    public void addLayoutComponent(String name, Component comp) {}

    public void removeLayoutComponent(Component comp) {}

    public Dimension preferredLayoutSize(Container parent)
    {
      Insets in = parent.getInsets();
      int w = 0, h = 0;
      for(int i = 0; i < parent.getComponentCount(); i++)
      {
        if(i == 2) continue;
        Dimension d = parent.getComponent(i).getPreferredSize();
        w += d.width;
        h = Math.max(h, d.height);
      }
      return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
    }

    public Dimension minimumLayoutSize(Container parent)
    {
      return new Dimension(0, 0);
    }

    public void layoutContainer(Container parent)
    {
      int count = parent.getComponentCount();
      if(count < 3) return;
      Insets in = parent.getInsets();
      int available = parent.getWidth() - in.left - in.right;
      int height = parent.getHeight() - in.top - in.bottom;
      int needed = 0;
      for(int i = 0; i < count; i++)
        if(i != 2) needed += parent.getComponent(i).getPreferredSize().width;
      int firstShown = 3;
      if(needed > available)
      {
        needed += parent.getComponent(2).getPreferredSize().width;
        // Hide separator and item pairs from the front, keeping the last item
        while(needed > available && firstShown + 2 < count)
        {
          needed -= parent.getComponent(firstShown).getPreferredSize().width;
          needed -= parent.getComponent(firstShown + 1).getPreferredSize().width;
          firstShown += 2;
        }
      }
      int x = in.left;
      for(int i = 0; i < count; i++)
      {
        Component c = parent.getComponent(i);
        boolean show = i < 2 || (i == 2 && firstShown > 3) || i >= firstShown;
        c.setVisible(show);
        if(!show) continue;
        int w = c.getPreferredSize().width;
        c.setBounds(x, in.top, w, height);
        x += w;
      }
    }
  }
}
