package com.zalrelix.skin;

/**
 * The template of a tree: besides the common attributes, its row height and indent.
 */
public class ComponentTree extends ComponentTemplate {

   public ComponentTree(String name) {
      super(name,"tree");
   }

   public int getRowHeight() {
      return intAttribute("rowheight",0);
   }

   public int getIndent() {
      return intAttribute("indent",16);
   }

   private int intAttribute(String key, int def) {
      String value = getAttribute(key);
      try {
         return value == null ? def : Integer.parseInt(value.trim());
      } catch (NumberFormatException exc) {
         return def;
      }
   }

}
