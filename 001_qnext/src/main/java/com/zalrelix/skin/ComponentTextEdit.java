package com.zalrelix.skin;

import java.awt.Color;

/**
 * The template of an editable text area, with the background it shows while disabled.
 */
public class ComponentTextEdit extends ComponentTemplate {

   private Color disabledBackground = null;

   public ComponentTextEdit(String name, String type) {
      super(name,type);
   }

   public void setDisabledBackground(Color color) {
      disabledBackground = color;
   }

}
