/*
 * Base for table comparators that carry an integer order setting and a direction flag, defaulting
 * to 0 and ascending; subclasses implement compare and may read both.
 */
package qnext.external.services.common.gui.table.sort;

import java.util.Comparator;

public abstract class OrderedComparator implements Comparator
{
   protected int order = 0;
   protected boolean ascending = true;

   public void setOrder(int order)
   {
      this.order = order;
   }

   public int getOrder()
   {
      return order;
   }

   public void setAscending(boolean ascending)
   {
      this.ascending = ascending;
   }

   public boolean isAscending()
   {
      return ascending;
   }

   public abstract int compare(Object o1, Object o2);
}
