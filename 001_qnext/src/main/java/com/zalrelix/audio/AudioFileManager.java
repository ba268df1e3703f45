package com.zalrelix.audio;

import java.net.URL;
import java.util.Hashtable;

/**
 * The sound files a skin names (its "sound" entries), by the name the client plays them by:
 * "Online Hilite", "Instant Message", "notify"...
 */
public class AudioFileManager {

   private final Hashtable files = new Hashtable();

   /**
    * Names the file of a sound; a later entry of the same name (an extension of the skin) wins.
    */
   public void put(String name, URL file) {
      if (name != null && file != null) {
         files.put(name,file);
      }
   }

   /**
    * The file of the sound, or null when the skin has none of that name.
    */
   public URL find(String name) {
      return name == null ? null : (URL)files.get(name);
   }

}
