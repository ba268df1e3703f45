/*
 * Reads a skin's template or component element into a template object. create picks the subclass
 * from the type attribute, copies the listed values of a base template named in "template", then
 * copies every attribute of the element itself. With a skin given, it also turns font and colour
 * texts into objects. apply later gives a component that look, and getPadding reads the "padding"
 * attribute.
 */
package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * What a skin says a kind of component looks like: its type and attributes (text, tool tip,
 * image, font, colours, action), read from a &lt;template&gt; or &lt;component&gt; element.
 */
public class ComponentTemplate {

   private final String name;
   private final String type;
   private final ComponentAttributes attributes = new ComponentAttributes();

   public ComponentTemplate(String name, String type) {
      this.name = name;
      // A null type becomes "panel", so getType never returns null.
      this.type = type == null ? "panel" : type;
   }

   static ComponentTemplate create(Skin skin, Element e) {
      String type = e.getAttribute("type");
      String name = e.getAttribute("name");
      ComponentTemplate template;
      // tree, tab and the three text types get subclasses with extra readers; any other type
      // becomes a plain template.
      if (type.equals("tree")) {
         template = new ComponentTree(name);
      } else if (type.equals("tab")) {
         template = new ComponentTab(name);
      } else if (type.equals("textedit") || type.equals("textpane") || type.equals("textfield")) {
         template = new ComponentTextEdit(name,type);
      } else {
         // DOM getAttribute returns an empty string for an absent attribute, so an element without
         // a type becomes "panel".
         template = new ComponentTemplate(name,type.length() == 0 ? "panel" : type);
      }
      String base = e.getAttribute("template");
      // Inheriting first lets the element's own attributes below overwrite the values taken from
      // the base.
      if (base.length() > 0 && skin != null) {
         template.inherit(skin.findTemplate(base));
      }
      org.w3c.dom.NamedNodeMap map = e.getAttributes();
      for (int i = 0; i < map.getLength(); i++) {
         // Every attribute is stored as it stands, including name, type and template.
         template.attributes.setAttribute(map.item(i).getNodeName(),map.item(i).getNodeValue());
      }
      if (skin != null) {
         // Font.decode reads texts such as "Arial-BOLD-12". Without a font attribute, the font
         // inherited from the base stays.
         String font = template.attributes.getAttribute("font");
         if (font != null) {
            template.attributes.setFont(Font.decode(font));
         }
         if (template.attributes.getAttribute("foreground") != null) {
            // Colour texts go through the skin's resolveColor, so without a skin no colour objects
            // are made.
            template.attributes.setForeground(skin.resolveColor(template.attributes.getAttribute("foreground"),null));
         }
         if (template.attributes.getAttribute("background") != null) {
            template.attributes.setBackground(skin.resolveColor(template.attributes.getAttribute("background"),null));
         }
      }
      return template;
   }

   private void inherit(ComponentTemplate base) {
      ComponentAttributes from = base.getAttributes();
      attributes.setFont(from.getFont());
      attributes.setForeground(from.getForeground());
      attributes.setBackground(from.getBackground());
      // Only these string attributes are inherited. The base's font and colours come across as
      // objects, but padding and other keys do not.
      String[] keys = { "text", "tooltip", "image", "action", "opaque", "border", "align" };
      for (int i = 0; i < keys.length; i++) {
         if (from.getAttribute(keys[i]) != null) {
            attributes.setAttribute(keys[i],from.getAttribute(keys[i]));
         }
      }
   }

   public String getName() {
      return name;
   }

   public String getType() {
      return type;
   }

   public ComponentAttributes getAttributes() {
      return attributes;
   }

   public String getAttribute(String key) {
      return attributes.getAttribute(key);
   }

   /**
    * Gives the component the template's font, colours, text of the string table and tool tip.
    */
   public void apply(Skin skin, JComponent component) {
      if (attributes.getFont() != null) {
         component.setFont(attributes.getFont());
      }
      if (attributes.getForeground() != null) {
         component.setForeground(attributes.getForeground());
      }
      Color background = attributes.getBackground();
      if (background != null) {
         component.setBackground(background);
         // Setting a background makes the component opaque, because an opaque component is needed
         // for the colour to show. An "opaque" attribute, checked next, overrides this.
         component.setOpaque(true);
      }
      String opaque = attributes.getAttribute("opaque");
      if (opaque != null) {
         // Boolean.valueOf gives true only for "true" in any case, so any other value makes the
         // component transparent.
         component.setOpaque(Boolean.valueOf(opaque).booleanValue());
      }
      String tooltip = attributes.getAttribute("tooltip");
      if (tooltip != null && skin != null) {
         // The tooltip attribute is a string table key, and the text shown is that entry's value.
         component.setToolTipText(skin.findStringTableEntry(tooltip));
      }
   }

   /**
    * The space the template keeps around its content.
    */
   public Insets getPadding() {
      String padding = attributes.getAttribute("padding");
      if (padding == null) {
         return new Insets(0,0,0,0);
      }
      // The values are taken in the order top, left, bottom, right.
      String[] p = padding.split(",");
      int[] v = new int[4];
      for (int i = 0; i < 4; i++) {
         try {
            // A side past the last value reuses the last one: "4" gives 4,4,4,4 and "2,6" gives
            // 2,6,6,6. A value that is not a number gives 0.
            v[i] = Integer.parseInt(p[Math.min(i,p.length - 1)].trim());
         } catch (NumberFormatException exc) {
            v[i] = 0;
         }
      }
      return new Insets(v[0],v[1],v[2],v[3]);
   }

}
