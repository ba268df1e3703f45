/*
 * A LayoutManager2 that does its only placement in invalidateLayout, and only when the container
 * holds exactly three components and the table header has a positive height. Component 1 becomes a
 * header strip across the full inner width at the top. Component 2 fills the space below, one
 * pixel narrower, overlapping the strip by one pixel. Component 0 is never positioned. Size
 * queries return null, alignments return 0, and the add, remove and layoutContainer methods do
 * nothing, so placement changes only when the container's layout is invalidated.
 */
package qnext.external.services.file.qclient.viewIcons;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.io.Serializable;

import javax.swing.table.JTableHeader;

public class ViewIconsLayout implements LayoutManager2, Serializable {

   private JTableHeader tableHeader;

   public ViewIconsLayout(JTableHeader tableHeader) {
      this.tableHeader = tableHeader;
   }

   public void addLayoutComponent(String name, Component comp) {
   }

   public void removeLayoutComponent(Component comp) {
   }

   public Dimension preferredLayoutSize(Container parent) {
      return null;
   }

   public Dimension minimumLayoutSize(Container parent) {
      return null;
   }

   public void layoutContainer(Container parent) {

   }

   public void addLayoutComponent(Component comp, Object constraints) {
   }

   public Dimension maximumLayoutSize(Container target) {
      return null;
   }

   public float getLayoutAlignmentX(Container target) {
      return 0.0f;
   }

   public float getLayoutAlignmentY(Container target) {
      return 0.0f;
   }

   public void invalidateLayout(Container target) {
      int h;

      // Get the insets
      Insets insets = target.getInsets();

      // Get the number of Components in this container
      int ncomponents = target.getComponentCount();

      // Get the size
      Dimension targetSize = target.getSize();

      targetSize.width -= (insets.left + insets.right);
      targetSize.height -= (insets.top + insets.bottom);

      // Only lay out when exactly three components are present
      if(ncomponents != 3)
         return;

      if(tableHeader.getHeight() > 0) {

         // Example: a header 20 high gives a 22-pixel strip. In a 400 by 300 inner area, the lower
         // component is 399 by 279 at insets.top + 21, reaching the bottom exactly.
         h = tableHeader.getHeight() + 2;

         // Get the header
         Component headerComponent = target.getComponent(1);
         headerComponent.setSize(targetSize.width, h);
         headerComponent.setLocation(insets.left, insets.top);

         // Now position the third component below the header, spanning the rest of the height
         Component panelComponent = target.getComponent(2);

         panelComponent.setSize(targetSize.width - 1, targetSize.height - h + 1);
         panelComponent.setLocation(insets.left, insets.top + h - 1);
      }
   }
}
