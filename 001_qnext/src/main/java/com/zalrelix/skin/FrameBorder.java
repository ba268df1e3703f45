package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Insets;

/**
 * A border the skin declares by name: its widths on each side and its colour (none for an empty
 * border).
 */
public class FrameBorder {

   private final String name;
   private final Insets insets;
   private final Color color;

   public FrameBorder(String name, Insets insets, Color color) {
      this.name = name;
      this.insets = insets;
      this.color = color;
   }

   public String getName() {
      return name;
   }

   public Insets getInsets() {
      return (Insets)insets.clone();
   }

   public Color getColor() {
      return color;
   }

}
