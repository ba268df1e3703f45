package com.zalrelix.sax;

/**
 * Text to and from XML character data: xmlEncode escapes the five XML special characters, and
 * xmlDecode turns those entities and numeric character references back into text.
 */
public final class Utility
{
   private Utility()
   {
   }

   /**
    * Escapes &amp;, &lt;, &gt;, &quot; and &apos;. Null stays null.
    */
   public static String xmlEncode(String text)
   {
      if (text == null)
         return null;
      StringBuilder sb = new StringBuilder(text.length() + 16);
      for (int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         switch (c)
         {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }

   /**
    * The reverse of xmlEncode; also reads &amp;#NN; and &amp;#xHH; references. An unknown or
    * unterminated entity is kept as it stands. Null stays null.
    */
   public static String xmlDecode(String text)
   {
      if (text == null)
         return null;
      StringBuilder sb = new StringBuilder(text.length());
      int i = 0;
      while (i < text.length())
      {
         char c = text.charAt(i);
         int end = (c == '&') ? text.indexOf(';', i) : -1;
         if (end < 0)
         {
            sb.append(c);
            i++;
            continue;
         }
         String entity = text.substring(i + 1, end);
         String value = null;
         if (entity.equals("amp")) value = "&";
         else if (entity.equals("lt")) value = "<";
         else if (entity.equals("gt")) value = ">";
         else if (entity.equals("quot")) value = "\"";
         else if (entity.equals("apos")) value = "'";
         else if (entity.startsWith("#"))
         {
            try
            {
               int code = (entity.startsWith("#x") || entity.startsWith("#X"))
                  ? Integer.parseInt(entity.substring(2), 16)
                  : Integer.parseInt(entity.substring(1));
               value = new String(Character.toChars(code));
            }
            catch (RuntimeException e)
            {
               value = null;
            }
         }
         if (value == null)
         {
            sb.append(c);
            i++;
         }
         else
         {
            sb.append(value);
            i = end + 1;
         }
      }
      return sb.toString();
   }
}
