/*
 * Holds three plain int positions, a start, a current and an end, with getters, setters and a copy
 * constructor; no method checks their order, so current may lie outside start to end.
 */
package qnext.external.services.sphoto.pyramid;

public class IndexRange
{
   public IndexRange()
   {
       start = 0;
       current = 0;
       end = 0;
   }
   
   public IndexRange(int aStart, int aCurrent, int aEnd)
   {
       start = aStart;
       current = aCurrent;
       end = aEnd;
   }
   
   /**
    * Copies the three values at construction, so later setter calls on src do not change this
    * range.
    */
   public IndexRange(IndexRange src)
   {
       start = src.getStart();
       current = src.getCurrent();
       end = src.getEnd();
   }

   public int getStart()
   {
       return start;
   }

   public void setStart(int s)
   {
       start = s;
   }

   public int getCurrent()
   {
       return current;
   }

   public void setCurrent(int c)
   {
       current = c;
   }

   public int getEnd()
   {
       return end;
   }

   public void setEnd(int e)
   {
       end = e;
   }
   
   @Override
   public String toString()
   {
       return "start = " + start + " current = " + current + " end = " + end;
   }
   
   private int start;
   private int current;
   private int end;
   
}
