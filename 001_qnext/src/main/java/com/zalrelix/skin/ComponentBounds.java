package com.zalrelix.skin;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Where a component sits in its parent, as expressions over the parent's size: a number, or
 * "width" and "height" (of the parent) combined with + - * /, e.g. "width-16" or "height/2".
 * Evaluated from left to right.
 */
public class ComponentBounds {

   private String x = "0";
   private String y = "0";
   private String width = "width";
   private String height = "height";
   private boolean adjustZeroWidth = false;
   private boolean adjustZeroHeight = false;

   public ComponentBounds() {
   }

   public ComponentBounds(String x, String y, String width, String height) {
      setX(x);
      setY(y);
      setWidth(width);
      setHeight(height);
   }

   public void setX(String x) {
      this.x = x == null || x.length() == 0 ? "0" : x;
   }

   public void setY(String y) {
      this.y = y == null || y.length() == 0 ? "0" : y;
   }

   public void setWidth(String width) {
      this.width = width == null || width.length() == 0 ? "width" : width;
   }

   public void setHeight(String height) {
      this.height = height == null || height.length() == 0 ? "height" : height;
   }

   /**
    * A width that comes out as 0 takes the component's preferred width instead.
    */
   public void setAdjustZeroWidth(boolean adjust) {
      adjustZeroWidth = adjust;
   }

   public void setAdjustZeroHeight(boolean adjust) {
      adjustZeroHeight = adjust;
   }

   /**
    * The bounds inside a parent of the given size, for a component of the given preferred size.
    */
   public Rectangle resolve(Dimension parent, Dimension preferred) {
      Rectangle r = new Rectangle(evaluate(x,parent),evaluate(y,parent),evaluate(width,parent),evaluate(height,parent));
      if (r.width <= 0 && adjustZeroWidth && preferred != null) {
         r.width = preferred.width;
      }
      if (r.height <= 0 && adjustZeroHeight && preferred != null) {
         r.height = preferred.height;
      }
      r.width = Math.max(0,r.width);
      r.height = Math.max(0,r.height);
      return r;
   }

   static int evaluate(String expression, Dimension parent) {
      String e = expression.replace(" ","");
      int result = 0;
      char op = '+';
      int i = 0;
      while (i < e.length()) {
         int start = i;
         if (e.charAt(i) == '-' && start == 0) {
            i++;
         }
         while (i < e.length() && "+-*/".indexOf(e.charAt(i)) < 0) {
            i++;
         }
         String token = e.substring(start,i);
         int value;
         if (token.equalsIgnoreCase("width")) {
            value = parent.width;
         } else if (token.equalsIgnoreCase("height")) {
            value = parent.height;
         } else {
            try {
               value = Integer.parseInt(token);
            } catch (NumberFormatException exc) {
               value = 0;
            }
         }
         switch (op) {
            case '+': result += value; break;
            case '-': result -= value; break;
            case '*': result *= value; break;
            case '/': result = value == 0 ? 0 : result / value; break;
         }
         if (i < e.length()) {
            op = e.charAt(i);
            i++;
         }
      }
      return result;
   }

   @Override
   public String toString() {
      return x + "," + y + "," + width + "," + height;
   }

}
