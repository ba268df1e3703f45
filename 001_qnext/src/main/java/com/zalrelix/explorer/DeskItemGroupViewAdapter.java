/*
 * When the empty area of a group panel is pressed, clears the selection in the other groups
 * through the collection view, then in this one, because the collection call skips its caller.
 */
package com.zalrelix.explorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class DeskItemGroupViewAdapter extends MouseAdapter
{
  private DeskItemGroupView groupView;

/******************************************************************************/
/*** Construction            **********************************************/
/******************************************************************************/

  protected DeskItemGroupViewAdapter(DeskItemGroupView gView)
  {
    groupView = gView;

    gView.addMouseListener(this);
  }

  public void mousePressed(MouseEvent e)
  {
    groupView.clearCollectionSelection();
    groupView.clearSelection();
  }


}
