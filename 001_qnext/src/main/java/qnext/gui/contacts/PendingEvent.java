package qnext.gui.contacts;

import javax.swing.event.TreeModelEvent;

/**
 * A tree model event held back while the model is being changed, with its kind: 0 nodes changed,
 * 1 structure changed, 2 nodes inserted, 3 nodes removed.
 */
public class PendingEvent
{
   public final TreeModelEvent event;
   public final int kind;

   public PendingEvent(TreeModelEvent event, int kind)
   {
      this.event = event;
      this.kind = kind;
   }
}
