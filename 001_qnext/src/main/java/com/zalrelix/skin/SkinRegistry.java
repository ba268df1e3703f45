package com.zalrelix.skin;

import java.io.InputStream;

/**
 * Adds to a skin what the application and its plug-ins bring: string tables and the windows of
 * registered frames.
 */
public class SkinRegistry {

   private final Skin skin;

   public SkinRegistry(Skin skin) {
      this.skin = skin;
   }

   public Skin getSkin() {
      return skin;
   }

   /**
    * Adds the shipped string table of that name to the skin's.
    */
   public void loadLanguage(String name) {
      skin.addStrings(new SkinLanguage().loadLanguage(name,null));
   }

   /**
    * Adds the windows and templates a registered frame describes.
    */
   public void load(SkinRegisteredFrame frame) throws Exception {
      InputStream in = frame.openDescription();
      try {
         skin.merge(in,frame.getArchive() + "/" + frame.getBase());
      } finally {
         in.close();
      }
   }

}
