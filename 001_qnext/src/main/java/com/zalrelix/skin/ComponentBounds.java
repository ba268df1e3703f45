package com.zalrelix.skin;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Where a component sits in its parent, as expressions over the parent's size: a number,
 * "width" and "height" (also "Parent.Width" and "Parent.Height") of the parent, and
 * "tag{this}.x", ".y", ".width" and ".height" of the component's own bounds, combined with
 * + - * / (* and / first), e.g. "width-16", "height/2" or "Parent.Width -2*tag{this}.x".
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
      // A second pass lets each value use the others of the first (tag{this}.height in y).
      Rectangle r = new Rectangle();
      for (int pass = 0; pass < 2; pass++) {
         r = new Rectangle(evaluate(x,parent,r),evaluate(y,parent,r),evaluate(width,parent,r),evaluate(height,parent,r));
      }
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

   /**
    * The value of the expression: sums of products, evaluated from left to right.
    */
   static int evaluate(String expression, Dimension parent, Rectangle self) {
      String e = expression.replace(" ","");
      int result = 0;
      int term = 0;
      char sumOp = '+';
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
         int value = valueOf(e.substring(start,i),parent,self);
         switch (op) {
            case '*': term *= value; break;
            case '/': term = value == 0 ? 0 : term / value; break;
            default: term = value; break;
         }
         op = i < e.length() ? e.charAt(i++) : '+';
         if (op == '+' || op == '-') {
            result += sumOp == '-' ? -term : term;
            sumOp = op;
         }
      }
      return result;
   }

   private static int valueOf(String token, Dimension parent, Rectangle self) {
      String t = token.toLowerCase();
      if (t.equals("width") || t.equals("parent.width")) {
         return parent.width;
      }
      if (t.equals("height") || t.equals("parent.height")) {
         return parent.height;
      }
      if (t.equals("tag{this}.x")) {
         return self.x;
      }
      if (t.equals("tag{this}.y")) {
         return self.y;
      }
      if (t.equals("tag{this}.width")) {
         return self.width;
      }
      if (t.equals("tag{this}.height")) {
         return self.height;
      }
      try {
         return Integer.parseInt(t);
      } catch (NumberFormatException exc) {
         return 0;
      }
   }

   @Override
   public String toString() {
      return x + "," + y + "," + width + "," + height;
   }

}
