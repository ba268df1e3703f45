package com.zalrelix.skin;

import java.awt.Color;

import javax.swing.Icon;

/**
 * How the header of one table column shows: its text, whether it can be clicked (and is
 * underlined on rollover), its colour, its icon and its left and right insets.
 */
public class SkinTableColumnDescription {

   private final String text;
   private final boolean clickable;
   private final boolean rolloverUnderline;
   private final Color color;
   private final Icon icon;
   private final int insetLeft;
   private final int insetRight;

   public SkinTableColumnDescription(String text, boolean clickable, boolean rolloverUnderline, Color color, Icon icon, int insetLeft, int insetRight) {
      this.text = text;
      this.clickable = clickable;
      this.rolloverUnderline = rolloverUnderline;
      this.color = color;
      this.icon = icon;
      this.insetLeft = insetLeft;
      this.insetRight = insetRight;
   }

   public String getText() {
      return text;
   }

   public Color getColor() {
      return color;
   }

   public Icon getIcon() {
      return icon;
   }

   public int getInsetLeft() {
      return insetLeft;
   }

   public int getInsetRight() {
      return insetRight;
   }

}
