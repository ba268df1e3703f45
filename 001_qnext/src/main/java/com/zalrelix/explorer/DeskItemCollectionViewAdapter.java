/*
 * Listens on the focusable collection view and forwards each key event to the currently selected
 * item, when that item has a listener. After the raw event is forwarded, a typed Enter or Delete
 * character adds an activate or delete call, and the F2 key adds a rename call. A mouse press on
 * the view background clears the selection in every group.
 */
package com.zalrelix.explorer;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class DeskItemCollectionViewAdapter
  extends MouseAdapter implements KeyListener
{
  private DeskItemCollectionView view;

  protected DeskItemCollectionViewAdapter(DeskItemCollectionView hView)
  {
    view = hView;

    view.addMouseListener(this);

    view.addKeyListener(this);
  }

  public void keyTyped(KeyEvent e)
  {
    DeskItemView iView = view.getSelection();

    if(iView != null && iView.getItem().getListener() != null)
    {
      iView.getItem().getListener().deskItemKeyTyped(iView, e);

      // keyTyped sees characters, so these tests compare against the character values of the key
      // constants: newline 10 and DEL 127.
      if(e.getKeyChar() == KeyEvent.VK_ENTER)
        iView.getItem().getListener().deskItemActivate(iView);
      else if(e.getKeyChar() == KeyEvent.VK_DELETE)
      {
        iView.getItem().getListener().deskItemDelete(iView);
      }
    }
  }

  public void keyPressed(KeyEvent e)
  {
    DeskItemView iView = view.getSelection();

    if(iView != null && iView.getItem().getListener() != null)
    {
      iView.getItem().getListener().deskItemKeyPressed(iView, e);

      if(e.getKeyCode() == KeyEvent.VK_F2)
      {
        iView.getItem().getListener().deskItemRename(iView);
      }
    }
  }

  public void keyReleased(KeyEvent e)
  {
    DeskItemView iView = view.getSelection();

    if(iView != null && iView.getItem().getListener() != null)
    {
      iView.getItem().getListener().deskItemKeyReleased(iView, e);
    }
  }

  public void mousePressed(MouseEvent e)
  {
    view.clearSelection(null);
  }

}
