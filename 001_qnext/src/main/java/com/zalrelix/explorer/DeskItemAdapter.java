/*
 * Connects one DeskItemView to its group's selection and to the item's listener. The constructor
 * registers this adapter as the view's mouse listener. A press updates the group's
 * ListSelectionModel and clears the selection in other groups, and a double click activates the
 * item. A popup trigger either shows a one-entry skin menu or passes the event to the listener's
 * context callback. Enter and exit events keep the group's rollover item current, and
 * mouseReleased checks it before showing a menu.
 */
package com.zalrelix.explorer;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.MenuHost;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

public class DeskItemAdapter
  implements MouseListener, ActionListener
{
  private static String OPEN_KEY = "DeskItemOpen";

  private DeskItemGroupView groupView;
  private DeskItemView itemView;


  protected DeskItemAdapter(DeskItemGroupView grpView, DeskItemView iView)
  {
    groupView = grpView;

    itemView = iView;

    itemView.addMouseListener(this);
  }

  /**
   * Fired by the popup menu item built in createMenuItem, which registers this adapter as its
   * action listener.
   */
  public void actionPerformed(ActionEvent e)
  {
    itemView.getItem().getListener().deskItemActivate(itemView);
  }

  private InstanceMenuItem createMenuItem(SkinPopupMenu popup, String name,
                                          int index, DeskItemView viewObject)
  {
    InstanceMenuItem item = null;

    item = groupView.getSkin().skinMenu.constructMenuItem(null, name, this,
                                                          popup, index);

    // Stores the clicked view on the menu item under OPEN_KEY.
    item.putClientProperty(OPEN_KEY, viewObject);

    return item;
  }

  private SkinPopupMenu createPopupMenu(DeskItemView itemView)
  {
    SkinPopupMenu popup = new SkinPopupMenu();

    // The first and only entry is built at position 1.
    int index = 1;

    groupView.getSkin().skinMenu.initializePopup(popup);

    popup.add(createMenuItem(popup, itemView.getItem().getMenuText(),
                             index++, itemView));

    return popup;
  }

  private void showContextMenu(MouseEvent e)
  {
    // Without menu text, the listener handles the context action itself and receives the raw mouse
    // event.
    if(itemView.getItem().getMenuText() == null)
      itemView.getItem().getListener().deskItemContext(itemView, e);
    else
    {
      // Any exception while building or showing the menu is printed and dropped, so that click
      // then shows nothing.
      try
      {
        SkinPopupMenu popup = createPopupMenu(itemView);

        if(popup != null)
        {
          if(e.getComponent().isVisible())
          {
            MenuHost mh = new MenuHost((JComponent)e.getComponent(), popup);

            popup.show(e.getComponent(), e.getX(), e.getY());
          }
        }
      }
      catch(Exception ex)
      { ex.printStackTrace();}
    }
  }

  public void mouseClicked(MouseEvent e)
  {
    
  }

  public void mousePressed(MouseEvent e)
  {
    boolean ctrl = false;

    int index = groupView.getItemIndex(itemView);

    groupView.getSelectionModel().setAnchorSelectionIndex(index);
    groupView.clearCollectionSelection();

    // ctrl ends up true only when Ctrl is held and the item is already selected, and that case
    // deselects. Every other press selects the item, which in the group's single-selection mode
    // replaces any earlier choice.
    if((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK)
      ctrl = groupView.getSelectionModel().isSelectedIndex(index);

    if(ctrl)
      groupView.getSelectionModel().removeSelectionInterval(index, index);
    else
      groupView.getSelectionModel().addSelectionInterval(index, index);

    // Popup triggers are checked here and in mouseReleased because platforms differ on which of
    // the two events carries the trigger.
    if(e.isPopupTrigger())
    {
      if(itemView.getItem().getListener() != null)
        showContextMenu(e);
    }
    else
    {
      // A Ctrl click that deselected the item never activates it.
      if((!ctrl) && (e.getClickCount() == 2) && (itemView.getItem().getListener() != null))
        itemView.getItem().getListener().deskItemActivated(itemView, e);
    }
  }

  public void mouseReleased(MouseEvent e)
  {
    // On release, the menu opens only if the pointer is still over this item.
    if(groupView.getRolloverItem() == itemView)
    {
      if(e.isPopupTrigger())
      {
        if(itemView.getItem().getListener() != null)
          showContextMenu(e);
      }
    }
  }

  public void mouseEntered(MouseEvent e)
  {
    groupView.setRolloverItem(itemView);
  }

  public void mouseExited(MouseEvent e)
  {
    groupView.setRolloverItem(null);
  }

}
