/*
 * A panel for one DeskItemGroup: child 0 is a DeskItemLabel header, and each later child is a
 * DeskItemView for the group item one position lower. A single-selection ListSelectionModel
 * indexed by child position holds which item is selected, and its change events repaint the
 * affected item views. The panel asks its parent collection view to clear other groups and end
 * editing. It also tracks which item the mouse is over, for DeskItemAdapter.
 */
package com.zalrelix.explorer;

import com.zalrelix.skin.Skin;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DeskItemGroupView extends JPanel
  implements ListSelectionListener
{
  /**
   * Passed to both the grid layout and every item view, so cell spacing and item width agree.
   */
  private int cellWidth = 94;

  private Skin skin;
  private DeskItemCollectionView parent;
  private DeskItemGroup group;
  private DeskItemView rolloverItem = null;
  private ListSelectionModel selectionModel =
                         new DefaultListSelectionModel();

/******************************************************************************/
/*** Construction            **********************************************/
/******************************************************************************/

  protected DeskItemGroupView(Skin skinner, DeskItemCollectionView parent, DeskItemGroup grp)
  {
    skin = skinner;

    this.parent = parent;

    group = grp;

    selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    selectionModel.addListSelectionListener(this);

    setLayout(new DeskItemGroupLayout(cellWidth));

    setOpaque(false);

    new DeskItemGroupViewAdapter(this);
  }

  protected void propagateSelection(DeskItemView view)
  {
    parent.setSelection(view);
  }

  protected Skin getSkin()
  {
    return skin;
  }

  protected void clearSelection()
  {
    selectionModel.clearSelection();
  }

  protected void clearCollectionSelection()
  {
    parent.clearSelection(this);
  }

  public void valueChanged(ListSelectionEvent e)
  {
    // Starting at 1 skips the header label at child 0. Example: moving the selection from child 3
    // to child 1 fires first 1 and last 3, so children 1 through 3 update.
    int min = Math.max(1, e.getFirstIndex());
    int max = e.getLastIndex();
    DeskItemView iView = null;

    for(int i = min; i <= max; i++)
    {
      iView = (DeskItemView)getComponent(i);

      iView.selectionChanged();

      iView.repaint();
    }
  }

  public DeskItemGroup getGroup()
  {
    return group;
  }

  public ListSelectionModel getSelectionModel()
  {
    return selectionModel;
  }

  // Component 0 is the group label, so item views start at index 1.
  protected int getItemIndex(DeskItemView item)
  {
    if(item != null)
    {
      DeskItem dItem = item.getItem();

      // An item not in the group gives indexOf -1, so the result 0 lands on the header, and
      // isItemSelected treats that as unselected.
      return group.indexOf(dItem) + 1;
    }
    else
      return -1;
  }

  protected boolean isItemSelected(DeskItemView item)
  {
    int index = getItemIndex(item);

    if(index < 1) return false;

    return selectionModel.isSelectedIndex(index);
  }

  protected DeskItemView getSelectedItem()
  {
    for(int i = 1; i < getComponentCount(); i++)
    {
      DeskItemView iView = (DeskItemView)getComponent(i);

      if(isItemSelected(iView))
        return iView;
    }

    return null;
  }

  public DeskItemView getDeskItemView(DeskItem item)
  {
    for(int i = 1; i < getComponentCount(); i++)
    {
      DeskItemView iView = (DeskItemView)getComponent(i);

      if(iView.getItem() == item) return iView;
    }

    return null;
  }

  public void setSelected(DeskItemView item, boolean enable)
  {
    // Does nothing when the item is already in the requested state or is not in this group.
    if(isItemSelected(item) != enable)
    {
      int index = getItemIndex(item);

      if(index < 1) return;

      if(enable)
        selectionModel.addSelectionInterval(index, index);
      else
        selectionModel.removeSelectionInterval(index, index);
    }
  }

  public DeskItemView getRolloverItem()
  {
    return rolloverItem;
  }

  protected void setRolloverItem(DeskItemView item)
  {
    // Clears the rollover flag on the previous item before setting it on the new one, and null
    // just clears it.
    if(item != rolloverItem)
    {
      if(rolloverItem != null)
        rolloverItem.setRollover(false);

      rolloverItem = item;

      if(rolloverItem != null)
        rolloverItem.setRollover(true);
    }
  }

  protected void buildContent()
  {
    removeAll();

    // The label must be added first so item views line up with getItemIndex, where child i holds
    // group item i - 1.
    DeskItemLabel label = new DeskItemLabel(skin, group.getMenuText(), group.isWrap(), group.isShowIcon());

    add(label);

    label.build();

    DeskItem[] items = group.toArray();

    for(int i = 0; i < items.length; i++)
    {
      DeskItemView view = new DeskItemView(skin, this, items[i], cellWidth);

      add(view);

      view.build();
    }

  }

}
