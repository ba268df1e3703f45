package com.zalrelix.explorer;

/**
 * Owns registered paths of the explorer: told to show the content of the path of that id.
 */
public interface IPathListener
{
  void setChainID(int id);
}
