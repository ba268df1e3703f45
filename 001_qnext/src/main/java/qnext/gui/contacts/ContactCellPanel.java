package qnext.gui.contacts;

import com.zalrelix.skin.Skin;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The panel one contact row is drawn with. It serves as renderer and, with a text field swapped
 * in, as editor; it tracks the row under the mouse, gives the text and tooltip of tree items, and
 * paints the focus frame of its row after the row itself.
 */
public abstract class ContactCellPanel extends JPanel
{
  /** The text shown for a contact that is online without a message */
  protected String onlineText = "";

  private Skin skin = null;
  private JTree tree = null;
  private boolean editing = false;
  private DefaultMutableTreeNode hoverNode = null;
  private DefaultMutableTreeNode paintNode = null;
  private int paintRow = -1;
  private boolean paintSelected = false;

  protected void setSkin(Skin skin)
  {
    this.skin = skin;
  }

  protected Skin getSkin()
  {
    return skin;
  }

  /**
   * The tree the panel draws rows of next, and whether it is drawn as the editor.
   */
  protected void attachTree(JTree tree, boolean editing)
  {
    this.tree = tree;
    this.editing = editing;
    setFont(tree.getFont());
    setComponentOrientation(tree.getComponentOrientation());
  }

  protected JTree getAttachedTree()
  {
    return tree;
  }

  protected boolean isEditing()
  {
    return editing;
  }

  /**
   * Configures the panel for one row of the tree.
   */
  public Component getRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row)
  {
    attachTree(tree, false);
    paintNode = (DefaultMutableTreeNode)value;
    paintRow = row;
    paintSelected = selected;
    // each row has a size of its own
    clearPreferredSize();
    return configureRenderer(paintNode, selected, expanded, leaf);
  }

  /**
   * The editor of a row: the row drawn with the editor in place of the edited label.
   */
  public Component getEditor(JTree tree, DefaultMutableTreeNode node, boolean selected, boolean expanded, Component editor)
  {
    paintNode = null;
    paintRow = -1;
    Component component = getEditorComponent(node, selected, expanded, editor);
    editing = true;
    return component;
  }

  /**
   * The text a tree item is labelled with (the item of a tree node is its user object).
   */
  public String getText(Object item)
  {
    if(item instanceof DefaultMutableTreeNode)
      item = ((DefaultMutableTreeNode)item).getUserObject();
    return (item == null)?null:item.toString();
  }

  public String getTooltip(Object item)
  {
    if(item instanceof DefaultMutableTreeNode)
      item = ((DefaultMutableTreeNode)item).getUserObject();
    return buildTooltip(item);
  }

  /**
   * The mouse moved over the row of the node; its widgets follow the mouse.
   */
  public void trackMouse(DefaultMutableTreeNode node, TreePath path, MouseEvent me, boolean leaf)
  {
    if(hoverNode != node)
      resetWidget();
    hoverNode = node;
    positionWidget(node, path, me, leaf);
  }

  /**
   * The mouse left the rows: no widget follows it.
   */
  public void clearHover()
  {
    if(hoverNode != null)
    {
      hoverNode = null;
      resetWidget();
    }
  }

  public void paint(Graphics g)
  {
    super.paint(g);
    if((paintNode != null) && (paintRow >= 0) && !editing)
    {
      Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());
      paintFocus(g, paintNode, r, r, paintRow, paintSelected);
    }
  }

  protected abstract Component configureRenderer(DefaultMutableTreeNode node, boolean selected, boolean expanded, boolean leaf);

  protected abstract Component getEditorComponent(DefaultMutableTreeNode node, boolean isSelected, boolean expanded, Component editor);

  protected abstract void positionWidget(DefaultMutableTreeNode node, TreePath path, MouseEvent me, boolean leaf);

  protected abstract void resetWidget();

  protected abstract void refreshExpander(boolean refresh);

  protected abstract boolean handleZoneClick(DefaultMutableTreeNode node, TreePath path, MouseEvent me, boolean expand);

  protected abstract String buildTooltip(Object item);

  protected abstract void clearPreferredSize();

  protected abstract void paintFocus(Graphics g, DefaultMutableTreeNode node, Rectangle r, Rectangle computedBounds, int row, boolean selected);
}
