package com.zalrelix.skin;

/**
 * A variant of a skin (other colours or art) that the user may choose.
 */
public class Subskin {

   private final String id;
   private final String name;

   public Subskin(String id, String name) {
      this.id = id;
      this.name = name;
   }

   public String getID() {
      return id;
   }

   public String getName() {
      return name;
   }

}
