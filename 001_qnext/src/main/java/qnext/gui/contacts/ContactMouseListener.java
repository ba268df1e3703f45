package qnext.gui.contacts;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The first mouse listener of the contact tree: a left press on a row's own widgets (a zone name,
 * the zone control, the margin) is handled by the row's cell and consumed together with its
 * release and click, so the tree neither selects nor toggles for it.
 */
public class ContactMouseListener extends MouseAdapter
{
  private ContactTree tree;
  private boolean consuming = false;

  public ContactMouseListener(ContactTree tree)
  {
    this.tree = tree;
  }

  public void mousePressed(MouseEvent e)
  {
    consuming = false;
    if(!ContactTree.isLeftClick(e))
      return;
    TreePath path = tree.getPathForLocation(e.getX(), e.getY());
    if(path == null)
      return;
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
    ContactCellPanel cell = ((ContactRenderer)tree.getCellRenderer()).textProvider;
    if(cell.handleZoneClick(node, path, e, true))
    {
      consuming = true;
      e.consume();
    }
  }

  public void mouseReleased(MouseEvent e)
  {
    if(consuming)
      e.consume();
  }

  public void mouseClicked(MouseEvent e)
  {
    if(consuming)
      e.consume();
  }
}
