package com.zalrelix.skin;

import java.io.InputStream;

/**
 * Reads a skin extension (a description on the class path) into a skin, so the windows it
 * describes can be built.
 */
public class SkinParser {

   private final Skin skin;
   private final String resource;
   private final String base;

   /**
    * @param resource the description's class-path name
    * @param base the class-path folder of its images
    */
   public SkinParser(Skin skin, String resource, String base) {
      this.skin = skin;
      this.resource = resource;
      this.base = base.endsWith("/") ? base : base + "/";
   }

   public String getResource() {
      return resource;
   }

   /**
    * Adds the description to the skin.
    */
   public void parse() throws SkinException {
      InputStream in = SkinParser.class.getClassLoader().getResourceAsStream(resource.startsWith("/") ? resource.substring(1) : resource);
      if (in == null) {
         throw new SkinException("Skin extension not found: " + resource);
      }
      try {
         skin.merge(in,base);
      } finally {
         try {
            in.close();
         } catch (Exception exc) {
            // ignore
         }
      }
   }

}
