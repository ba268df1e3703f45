package com.zalrelix.skin;

/**
 * The shape of a window that is not a rectangle, as a polygon whose points are given in
 * fractions of the window's size (0 to 1).
 */
public class SkinRegion {

   private final double[][] points;

   /**
    * @param points {x,y} pairs in fractions of the width and height
    */
   public SkinRegion(double[][] points) {
      this.points = points;
   }

   /**
    * Reads "x,y x,y ..." in fractions.
    */
   public static SkinRegion parse(String text) {
      String[] pairs = text.trim().split("\\s+");
      double[][] points = new double[pairs.length][2];
      for (int i = 0; i < pairs.length; i++) {
         String[] xy = pairs[i].split(",");
         points[i][0] = Double.parseDouble(xy[0]);
         points[i][1] = Double.parseDouble(xy[1]);
      }
      return new SkinRegion(points);
   }

   /**
    * The polygon's points in pixels for a window of that size, as {x,y} pairs.
    */
   public int[][] calculate(int width, int height) {
      int[][] coords = new int[points.length][2];
      for (int i = 0; i < points.length; i++) {
         coords[i][0] = (int)Math.round(points[i][0] * width);
         coords[i][1] = (int)Math.round(points[i][1] * height);
      }
      return coords;
   }

}
