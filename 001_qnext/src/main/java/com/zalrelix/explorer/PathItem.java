package com.zalrelix.explorer;

/**
 * A path of the explorer (its names from the top down), the id its owner gave it, and the owner
 * that shows it.
 */
public class PathItem
{
  private final IPathListener listener;
  private final int id;
  private final String[] path;

  public PathItem(IPathListener listener, int id, String[] path)
  {
    this.listener = listener;
    this.id = id;
    this.path = path;
  }

  public IPathListener getListener()
  {
    return listener;
  }

  public int getID()
  {
    return id;
  }

  public String[] getPath()
  {
    return path;
  }

  public boolean matches(String[] other)
  {
    return java.util.Arrays.equals(path, other);
  }
}
