/*
 * Keeps an ordered, synchronized list of DeskItemGroup objects under a name, plus an optional
 * content listener. Adding or removing a group also sets or clears that group's back-reference to
 * this collection. getView builds a new DeskItemCollectionView over it, and that view reads the
 * groups through toArray.
 */
package com.zalrelix.explorer;

import com.zalrelix.skin.Skin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeskItemCollection
{
  private String name;
  private final List items = Collections.synchronizedList(new ArrayList());
  private IDeskItemContentListener listener;

/******************************************************************************/
/*** Constructors            **********************************************/
/******************************************************************************/

  public DeskItemCollection(String name)
  {
    this.name = name;
  }

  public DeskItemCollection(String name, IDeskItemContentListener listener)
  {
    this(name);

    this.listener = listener;
  }

  public IDeskItemContentListener getListener()
  {
    return listener;
  }

  public String getName()
  {
    return name;
  }

  public int size()
  {
    return items.size();
  }

  public void clear()
  {
    // Locks the list so no group is added or removed while each back-reference is cleared.
    synchronized(items)
    {
      for(int i = 0; i < items.size(); i++)
        ((DeskItemGroup)items.get(i)).setCollection(null);
    }

    items.clear();
  }

  public boolean add(DeskItemGroup group)
  {
    group.setCollection(this);

    return items.add(group);
  }

  public boolean remove(DeskItemGroup group)
  {
    group.setCollection(null);

    return items.remove(group);
  }

  public DeskItemGroup get(int index)
  {
    return (DeskItemGroup)items.get(index);
  }

  public DeskItemGroup[] toArray()
  {
    DeskItemGroup[] groups = null;

    synchronized(items)
    {
      // Allocation and copy happen under one lock, so the array size matches the list contents.
      groups = new DeskItemGroup[items.size()];

      items.toArray(groups);
    }

    return groups;
  }

  public DeskItemCollectionView getView(Skin skin)
  {
    // Each call returns a fresh view, which shows no groups until its build() runs.
    DeskItemCollectionView host = new DeskItemCollectionView(skin, this);

    return host;
  }




}
