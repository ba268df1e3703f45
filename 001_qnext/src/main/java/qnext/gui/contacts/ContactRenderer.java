package qnext.gui.contacts;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import qnext.client.server.ClientContext;
import qnext.client.user.NodeEvent;
import qnext.client.user.PeerNode;

/**
 * The renderer of the contact tree. Every row is drawn by one contact cell (the text provider,
 * which also gives the text and tooltips of the tree's items); rows are as wide as the tree.
 */
public class ContactRenderer implements TreeCellRenderer, PeerHandler
{
  private ContactTree tree;
  private int level = 0;

  /** The cell the rows are drawn with; made again by initialize, so it follows skin changes */
  public ContactCellPanel textProvider;

  public ContactRenderer(ContactTree tree)
  {
    this.tree = tree;
    this.textProvider = new ContactCellRenderer(this);
  }

  /**
   * Builds the cell again from the current skin.
   */
  public void initialize()
  {
    textProvider = new ContactCellRenderer(this);
  }

  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
  {
    level = ((DefaultMutableTreeNode)value).getLevel();
    return textProvider.getRendererComponent(tree, value, selected, expanded, leaf, row);
  }

  public ClientContext getContext()
  {
    return tree.getClient();
  }

  public ContactTree getTree()
  {
    return tree;
  }

  public Border getCellBorder(boolean leaf)
  {
    return leaf?BorderFactory.createEmptyBorder(1, 0, 1, 2):BorderFactory.createEmptyBorder(2, 0, 2, 2);
  }

  public boolean isTooltipEnabled()
  {
    return tree.getParameters().isMainContactList();
  }

  /**
   * Stretches the row of the last rendered node to the visible width of the tree, less the
   * indent of its level.
   */
  public Dimension adjustSize(Dimension preferred)
  {
    int indent = 0;
    if(tree.getUI() instanceof BasicTreeUI)
    {
      BasicTreeUI ui = (BasicTreeUI)tree.getUI();
      int depth = level - (tree.isRootVisible()?0:1) + (tree.getShowsRootHandles()?1:0);
      indent = Math.max(depth, 0) * (ui.getLeftChildIndent() + ui.getRightChildIndent());
    }
    Insets insets = tree.getInsets();
    int width = tree.getVisibleRect().width - insets.left - insets.right - indent;
    return new Dimension(Math.max(preferred.width, width), preferred.height);
  }

  /**
   * A contact with waiting events shows the picture of its first event that has one.
   */
  public void decorateIcon(PeerNode node, JLabel label)
  {
    for(int i = 0; i < node.event.size(); i++)
    {
      NodeEvent event = node.event.get(i);
      if((event != null) && (event.getImage() != null))
      {
        label.setIcon(event.getImage());
        return;
      }
    }
  }

  /**
   * Tooltips are shown as HTML, one line of the text per line.
   */
  public String formatTooltip(String text)
  {
    if(text == null || text.length() == 0)
      return text;
    if(text.regionMatches(true, 0, "<html>", 0, 6))
      return text;
    return "<html>" + text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\n", "<br>") + "</html>";
  }
}
