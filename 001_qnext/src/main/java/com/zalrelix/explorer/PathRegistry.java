package com.zalrelix.explorer;

import java.util.ArrayList;

/**
 * The paths the explorer can show. Setting a path hands it to the owner registered for it.
 */
public class PathRegistry
{
  private final ArrayList items = new ArrayList();

  /**
   * Registers the path; a path registered before is replaced.
   */
  public synchronized void add(PathItem item)
  {
    remove(item.getPath());
    items.add(item);
  }

  public synchronized void remove(String[] path)
  {
    for(int i = items.size() - 1; i >= 0; i--)
      if(((PathItem)items.get(i)).matches(path))
        items.remove(i);
  }

  public synchronized PathItem find(String[] path)
  {
    for(int i = 0; i < items.size(); i++)
    {
      PathItem item = (PathItem)items.get(i);
      if(item.matches(path))
        return item;
    }
    return null;
  }

  /**
   * Shows the path through its owner. False when no owner is registered for it.
   */
  public boolean set(String[] path)
  {
    PathItem item = find(path);
    if(item == null || item.getListener() == null)
      return false;
    item.getListener().setChainID(item.getID());
    return true;
  }
}
