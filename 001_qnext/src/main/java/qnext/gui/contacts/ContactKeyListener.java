package qnext.gui.contacts;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Hands the keys of the contact tree to its key handler, except while a row is being edited: the
 * keys then belong to the edit (Delete must not remove the contact being renamed).
 */
public class ContactKeyListener implements KeyListener
{
  private ContactTree tree;
  private KeyListener handler;

  public ContactKeyListener(ContactTree tree, KeyListener handler)
  {
    this.tree = tree;
    this.handler = handler;
  }

  public void keyPressed(KeyEvent e)
  {
    if(!tree.isEditing())
      handler.keyPressed(e);
  }

  public void keyReleased(KeyEvent e)
  {
    if(!tree.isEditing())
      handler.keyReleased(e);
  }

  public void keyTyped(KeyEvent e)
  {
    if(!tree.isEditing())
      handler.keyTyped(e);
  }
}
