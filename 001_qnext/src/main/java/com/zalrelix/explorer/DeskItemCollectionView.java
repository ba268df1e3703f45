/*
 * A scrollable panel that shows one DeskItemGroupView per group of a DeskItemCollection, laid out
 * by DeskItemCollectionLayout. build() replaces the children from a snapshot of the collection,
 * and the lookups cast each child back to DeskItemGroupView. Selection lives in each group's
 * selection model: getSelection scans the groups and clearSelection clears them. The selection
 * field only tracks which item view to tell to end editing when the selection changes.
 */
package com.zalrelix.explorer;

import com.zalrelix.skin.Skin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class DeskItemCollectionView extends JPanel
  implements Scrollable
{
  private Insets insets = new Insets(8, 8, 8, 8);

  private Skin skin;
  private DeskItemCollection collection;
  private DeskItemView selection = null;

/******************************************************************************/
/*** Construction            **********************************************/
/******************************************************************************/

  protected DeskItemCollectionView(Skin skinner, DeskItemCollection container)
  {
    skin = skinner;

    collection = container;

    setLayout(new DeskItemCollectionLayout());

    setOpaque(false);

    setFocusable(true);

    new DeskItemCollectionViewAdapter(this);
  }

  /**
   * Ends editing on the previously selected view before replacing it. Passing null just ends that
   * editing.
   */
  protected void setSelection(DeskItemView view)
  {
    if(selection != null)
      selection.endEditing();

    selection = view;
  }

  public Dimension getPreferredScrollableViewportSize()
  {
    return new Dimension(4096, 4096);
  }

  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
  {
    return 15;
  }

  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
  {
    // A block scroll moves one full visible page along the given axis.
    return (orientation == SwingConstants.VERTICAL) ? visibleRect.height : visibleRect.width;
  }

  /**
   * The width follows the viewport, while the height may exceed it and scroll vertically.
   */
  public boolean getScrollableTracksViewportWidth()
  {
    return true;
  }

  public boolean getScrollableTracksViewportHeight()
  {
    return false;
  }

  public Insets getInsets()
  {
    return insets;
  }

  public DeskItemCollection getCollection()
  {
    return collection;
  }

  public DeskItemGroupView getGroupView(DeskItemGroup group)
  {
    int count = getComponentCount();

    for(int i = 0; i < count; i++)
    {
      Component component = getComponent(i);

      if(component != null)
      {
        DeskItemGroupView groupView = (DeskItemGroupView)component;

        if(groupView.getGroup() == group)
          return groupView;
      }
    }

    return null;
  }

  public DeskItemView getSelection()
  {
    // Returns the selected item of the first group that has one, in child order, or null if none
    // does.
    int count = getComponentCount();

    for(int i = 0; i < count; i++)
    {
      Component comp = getComponent(i);

      if(comp != null)
      {
        DeskItemView view = ((DeskItemGroupView)comp).getSelectedItem();

        if(view != null)
          return view;
      }
    }

    return null;
  }

  /**
   * Clears every group except host, and null clears all groups. The stored selection is reset
   * first so any edit in progress ends.
   */
  public void clearSelection(DeskItemGroupView host)
  {
    int count = 0;

    setSelection(null);

    count = getComponentCount();

    for(int i = 0; i < count; i++)
    {
      Component comp = getComponent(i);

      if((comp != null) && (comp != host))
        ((DeskItemGroupView)comp).clearSelection();
    }
  }

  public synchronized void build()
  {
    removeAll();

    DeskItemGroup[] groups = collection.toArray();

    for(int i = 0; i < groups.length; i++)
    {
      DeskItemGroupView view = new DeskItemGroupView(skin, this, groups[i]);

      add(view);

      // Each group view then creates its own header label and item views.
      view.buildContent();
    }

  }


}
