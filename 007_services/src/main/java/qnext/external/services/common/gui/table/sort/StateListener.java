/*
 * Callback for progress values with a reset flag, and for a finish notice.
 */
package qnext.external.services.common.gui.table.sort;

public interface StateListener
{
   public void setProgress(int progress, boolean reset);

   public void finish();
}
