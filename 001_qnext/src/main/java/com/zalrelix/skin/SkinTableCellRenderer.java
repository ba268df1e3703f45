/*
 * Renders header cells. The base renderer builds the label with selection and focus turned off.
 * The description for the cell's model column then sets the text, icon, foreground and side
 * insets. A column without a description gets a plain label with no icon and 4-pixel padding.
 */
package com.zalrelix.skin;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws the column headers of a skin table from the description put for each column.
 */
public class SkinTableCellRenderer extends DefaultTableCellRenderer {

   private static final long serialVersionUID = 1L;

   /**
    * Keyed by the Integer model column index given to putDescription.
    */
   private final Hashtable descriptions = new Hashtable();

   public void putDescription(int column, SkinTableColumnDescription description) {
      descriptions.put(Integer.valueOf(column),description);
   }

   public SkinTableColumnDescription getDescription(int column) {
      return (SkinTableColumnDescription)descriptions.get(Integer.valueOf(column));
   }

   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
      // Passes false for selected and focused, so header cells never paint as selected.
      JLabel label = (JLabel)super.getTableCellRendererComponent(table,value,false,false,row,column);
      // Converting the view index to a model index keeps each description with its column after
      // the columns are dragged. Without a table, the index is used as it is.
      SkinTableColumnDescription d = getDescription(table == null ? column : table.convertColumnIndexToModel(column));
      label.setHorizontalTextPosition(SwingConstants.LEADING);
      if (d == null) {
         // The same label is reused for every cell, so an icon from an earlier column would
         // otherwise stay.
         label.setIcon(null);
         label.setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
         return label;
      }
      label.setText(d.getText());
      label.setIcon(d.getIcon());
      // Without a colour, the foreground is left as the base renderer set it.
      if (d.getColor() != null) {
         label.setForeground(d.getColor());
      }
      label.setBorder(BorderFactory.createEmptyBorder(0,d.getInsetLeft(),0,d.getInsetRight()));
      return label;
   }

}
