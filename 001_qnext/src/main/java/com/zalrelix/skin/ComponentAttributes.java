/*
 * Holds the look a skin template gives its components: font and colours as typed fields, and any
 * other attribute as a string in a map. getChecksum folds all of these into one CRC32 value, so a
 * caller can compare two values to notice a change.
 */
package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;
import java.util.zip.CRC32;

/**
 * The look a template gives its components: font, colours and any other named attribute.
 */
public class ComponentAttributes {

   private final Hashtable attributes = new Hashtable();
   private Font font = null;
   private Color foreground = null;
   private Color background = null;

   public Font getFont() {
      return font;
   }

   public void setFont(Font font) {
      this.font = font;
   }

   public Color getForeground() {
      return foreground;
   }

   public void setForeground(Color foreground) {
      this.foreground = foreground;
   }

   public Color getBackground() {
      return background;
   }

   public void setBackground(Color background) {
      this.background = background;
   }

   public String getAttribute(String name) {
      return (String)attributes.get(name);
   }

   public void setAttribute(String name, String value) {
      // Hashtable does not accept null values, so null here means the attribute is removed.
      if (value == null) {
         attributes.remove(name);
      } else {
         attributes.put(name,value);
      }
   }

   /**
    * A value that changes whenever an attribute does, so users can tell when to refresh.
    */
   public long getChecksum() {
      CRC32 crc = new CRC32();
      // Copying into a TreeMap orders the keys, so equal contents give the same string and
      // checksum whatever the Hashtable's own order.
      java.util.TreeMap sorted = new java.util.TreeMap(attributes);
      crc.update(sorted.toString().getBytes());
      // String.valueOf writes a missing font or colour as "null", so the update works when they
      // are unset.
      crc.update(String.valueOf(font).getBytes());
      crc.update(String.valueOf(foreground).getBytes());
      crc.update(String.valueOf(background).getBytes());
      return crc.getValue();
   }

}
