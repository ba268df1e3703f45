package qnext.gui.contacts;

/**
 * Names that users type for contacts, groups and shares, brought into the form they are kept in.
 */
public final class ContactNames
{
   private ContactNames()
   {
   }

   /**
    * The name without control characters, without leading and trailing white space, and with
    * every run of white space inside it made one space. Null gives "".
    */
   public static String normalize(String name)
   {
      if (name == null)
      {
         return "";
      }
      StringBuffer buffer = new StringBuffer();
      boolean space = false;
      for (int i = 0; i < name.length(); i++)
      {
         char c = name.charAt(i);
         if (Character.isWhitespace(c))
         {
            space = buffer.length() > 0;
         }
         else if (!Character.isISOControl(c))
         {
            if (space)
            {
               buffer.append(' ');
               space = false;
            }
            buffer.append(c);
         }
      }
      return buffer.toString();
   }
}
