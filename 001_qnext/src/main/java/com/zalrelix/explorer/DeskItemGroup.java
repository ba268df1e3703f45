/*
 * A named, numbered list of DeskItem objects kept in a synchronized list, plus header options that
 * DeskItemGroupView reads when it builds its label: menu text, wrap and showIcon. The owning
 * collection sets the back-reference through setCollection. Item order matters, because the group
 * view creates item views in toArray order and maps them back through indexOf.
 */
package com.zalrelix.explorer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeskItemGroup
{
  private String name;
  private int id;
  private final List items = Collections.synchronizedList(new ArrayList());
  private DeskItemCollection collection;
  /**
   * Stays null unless the five-argument constructor supplies it, and the header label then shows
   * empty text.
   */
  private String menuText = null;
  private boolean wrap = false, showIcon = false;

  public DeskItemGroup(String name, int id)
  {
    this.name = name;

    this.id = id;
  }

  public DeskItemGroup(String name, int id, String menuText, boolean wrap, boolean showIcon)
  {
    this.name = name;

    this.id = id;

    this.menuText = menuText;

    this.wrap = wrap;

    this.showIcon = showIcon;
  }

  protected String getMenuText()
  {
    return menuText;
  }

  protected boolean isWrap()
  {
    return wrap;
  }

  protected boolean isShowIcon()
  {
    return showIcon;
  }

  protected void setCollection(DeskItemCollection collect)
  {
    collection = collect;
  }

  public String getName()
  {
    return name;
  }

  public int indexOf(DeskItem item)
  {
    // DeskItem does not override equals, so this matches the same object and returns -1 for an
    // item not in the group.
    return items.indexOf(item);
  }

  public int getID()
  {
    return id;
  }

  public int size()
  {
    return items.size();
  }

  public boolean add(DeskItem item)
  {
    return items.add(item);
  }

  public boolean remove(DeskItem item)
  {
    return items.remove(item);
  }

  public DeskItem get(int index)
  {
    return (DeskItem)items.get(index);
  }

  public DeskItem[] toArray()
  {
    DeskItem[] itemArray = null;

    // Holding the list lock keeps the array size and the copied contents in step.
    synchronized(items)
    {
      itemArray = new DeskItem[items.size()];

      items.toArray(itemArray);
    }

    return itemArray;
  }


}
