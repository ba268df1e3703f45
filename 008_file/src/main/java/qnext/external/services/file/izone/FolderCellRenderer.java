/*
 * Renders the single-column folder table. DefaultTableCellRenderer works out the
 * selection-dependent border, font and colours, and these are then copied onto the JLabel supplied
 * as the cell value, which is the component returned for painting.
 */
package qnext.external.services.file.izone;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

final class FolderCellRenderer extends DefaultTableCellRenderer {
  public FolderCellRenderer() {    
    super();
  }
   
  public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {  
    // Opacity follows selection, so unselected cells are transparent and only a selected cell
    // paints its background.
    Component valueComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    ((JComponent)valueComponent).setOpaque(isSelected);    

    // the model supplies ready-made labels; give them the renderer's look
    if(value instanceof JLabel) {
      JLabel l = (JLabel)value;
      l.setBorder(((JComponent)valueComponent).getBorder());
      l.setFont(valueComponent.getFont());
      l.setBackground(valueComponent.getBackground());
      l.setForeground(valueComponent.getForeground());
      l.setOpaque(valueComponent.isOpaque());
      return l;
    }
    return valueComponent;
  }
}
