package com.zalrelix.explorer;

/**
 * Told when a collection of desktop items is shown on the desktop and taken off it again.
 */
public interface IDeskItemContentListener
{
  void contentAdded(DeskItemCollection collection);

  void contentRemoved(DeskItemCollection collection);
}
