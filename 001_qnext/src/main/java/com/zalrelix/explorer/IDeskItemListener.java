package com.zalrelix.explorer;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Receives what the user does with a desktop item: activating (double click, Enter or its menu
 * entry), context clicks, keys, deleting and renaming.
 */
public interface IDeskItemListener
{
  void deskItemActivate(DeskItemView item);

  void deskItemActivated(DeskItemView item, MouseEvent e);

  void deskItemContext(DeskItemView item, MouseEvent e);

  void deskItemKeyPressed(DeskItemView item, KeyEvent e);

  void deskItemKeyReleased(DeskItemView item, KeyEvent e);

  void deskItemKeyTyped(DeskItemView item, KeyEvent e);

  void deskItemDelete(DeskItemView item);

  /** The user asked to rename the item (F2); the view goes into editing. */
  void deskItemRename(DeskItemView item);

  /** The user finished editing the item's text. */
  void deskItemRenamed(DeskItemView item, String text);
}
