package com.zalrelix.sax;

import java.util.Vector;

/**
 * Base of the tag-indexed SAX readers. Parser keeps here the path of the open elements, each as
 * its index in the reader's tag table (-1 for a tag not in the table), and hands the text of each
 * element to characters when the element closes.
 */
public abstract class SAXHandler
{
   private final Vector path = new Vector();

   /**
    * Text of the element that is closing; tokenPath tells which element it is.
    */
   public abstract void characters(String content);

   /**
    * True when the open elements, from the document element down, are exactly these tag indexes.
    */
   protected boolean tokenPath(int[] tokens)
   {
      if (tokens.length != path.size())
         return false;
      for (int i = 0; i < tokens.length; i++)
      {
         if (((Integer)path.get(i)).intValue() != tokens[i])
            return false;
      }
      return true;
   }

   final void pushToken(int token)
   {
      path.add(Integer.valueOf(token));
   }

   final void popToken()
   {
      if (path.size() > 0)
         path.remove(path.size() - 1);
   }

   final void clearTokens()
   {
      path.removeAllElements();
   }
}
