package qnext.client;

import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.QnextPermission;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import qnext.client.server.ClientContext;

/**
 * Special properties class for holding a cache of the configuration from the file qnext.properties.
 * Can be updated from this system as well.
 * </p><p>
 *
 */
public class AppProperties
{
   /**
    * Properties hash table of properties
    */
   private static Properties properties = new Properties();
   
   /**
    * Name of the file to load and resave
    */
   private static String fileName;

   /**
    * Loads in the preferences from the properties file.
    */
   protected static void loadFile(String name)
   {
      // Any failure, including a missing file, is ignored and leaves the cache as it was. fileName
      // is set first so reload uses it even then.
      try{
         fileName = name;
         Properties temp = new Properties();
         FileInputStream in = new FileInputStream(name);
         try{
            temp.load(in);
         }finally{
            in.close();
         }
         // Merged into the cache rather than replacing it; reload clears the cache first.
         properties.putAll(temp);
      }catch(Throwable ta){}
   }
   
   /**
    * Reloads the configuration from the file.
    */
   private static void reload()
   {
      properties.clear();
      loadFile(fileName);
   }
   
   /**
    * Matches the Properties equivelent that takes the default value
    */
   public static String getProperty(String key, String def)
   {
      // With a security manager installed, reads need permission on qnext.properties in the config
      // directory.
      if(System.getSecurityManager() != null)
      {
         QnextPermission fp1 = new QnextPermission(ClientContext.getConfigDirectory() + "qnext.properties");
         System.getSecurityManager().checkPermission(fp1);
      }
      return properties.getProperty(key, def);
   }
   
   /**
    * Updates the properties in the named file with the seach key, and map key
    * </p><p>
    * @param properties - String [][], first hold the key to search for, and the second
    *                   hold the value to set.  If the second is null, then the entire
    *                   line containing the key is commented out, if present.
    */
   public static boolean updateProperties(String file, String properties[][])
   {
      try
      {
         byte temp[] = FileTools.readFile(file);
         // A file that reads as null is treated as empty, so every non-null pair is appended.
         String line = temp == null ? "" : new String(temp, "utf-8");
         StringBuffer buff = new StringBuffer();
         // Delimiters are returned as tokens, so line breaks are copied back unchanged and each
         // line is one token.
         StringTokenizer tokens = new StringTokenizer(line, "\r\n", true);
         while(tokens.hasMoreTokens())
         {
            String tok = tokens.nextToken();
            boolean found = false;
            int index = tok.indexOf("=");
            // index > 0 skips lines that start with '='.
            if(index > 0 && index < tok.length())
            {
               String key = tok.substring(0, index).trim();
               // Commented lines are never matched and are copied as they are.
               if(key.startsWith(";") || key.startsWith("#"))
                  ;
               else
                  for(int i = 0 ; i < properties.length ; i++)
                  {
                     // The file key is lowercased before comparing, so a search key must be
                     // lowercase to match.
                     if(properties[i][0] != null && properties[i][0].equals(key.toLowerCase()))
                     {
                        if(properties[i][1] == null)
                        {
                           // The key is not cleared here, so a null value comments out every line
                           // holding that key.
                           buff.append("# " + tok);
                           found = true;
                           break;
                        }
                        else
                        {
                           buff.append(properties[i][0] + "=" + properties[i][1]); //NO Trim
                           // Clearing the key marks it as written. Later lines with the same key
                           // are then kept unchanged, and the pair is not appended at the end.
                           properties[i][0] = null;
                           found = true;
                           break;
                        }
                     }
                  }
            }
            if(!found) buff.append(tok);
         }
         // Keys not found in the file are appended on their own lines. Pairs with a null value are
         // never appended.
         for(int i = 0 ; i < properties.length ; i++)
         {
            if(properties[i][0] != null && properties[i][1] != null)
               buff.append("\n" + properties[i][0] + "=" + properties[i][1] + "\n");
         }
         boolean ret = FileTools.writeFile(file, buff.toString().getBytes("utf-8"));
         // The cache is reloaded from the file even when the write failed.
         reload();
         return ret;
      }catch(Throwable ta){return false;}
   }
}
