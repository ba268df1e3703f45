package com.zalrelix.explorer.chain;

import java.awt.event.MouseEvent;

/**
 * Receives clicks on the items of a path chain, by the item's id.
 */
public interface IChainItemListener
{
  void chainItemSelected(int id, MouseEvent event);

  void chainItemContext(int id, MouseEvent event);
}
