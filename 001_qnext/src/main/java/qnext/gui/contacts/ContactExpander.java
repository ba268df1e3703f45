package qnext.gui.contacts;

import com.zalrelix.skin.InstanceLabel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.user.ExternalNode;
import qnext.client.user.PeerNode;

/**
 * The first line of a contact's row: the contact's name (the template label), then the zones the
 * contact shares as a line of names while the row is collapsed (expanded, they are rows of their
 * own). The zone name under the mouse is underlined; a click on it opens the zone.
 */
public class ContactExpander extends JComponent
{
  private static final int GAP = 8;

  private PeerHandler handler;
  private InstanceLabel template;
  private ExternalNode[] zones = new ExternalNode[0];
  private DefaultMutableTreeNode hoverNode = null;
  private int hoverIndex = -1;

  public ContactExpander(PeerHandler handler, InstanceLabel template)
  {
    this.handler = handler;
    this.template = template;
    setOpaque(false);
    setLayout(new BorderLayout());
    add(template, BorderLayout.WEST);
  }

  /**
   * The zones the row of the node shows in line: its zone rows while it is collapsed.
   */
  private ExternalNode[] findZones(DefaultMutableTreeNode node)
  {
    ArrayList list = new ArrayList();
    if(!handler.getTree().isExpanded(new TreePath(node.getPath())))
    {
      for(int i = 0; i < node.getChildCount(); i++)
      {
        Object child = ((DefaultMutableTreeNode)node.getChildAt(i)).getUserObject();
        if(child instanceof ExternalNode)
          list.add(child);
      }
    }
    return (ExternalNode[])list.toArray(new ExternalNode[list.size()]);
  }

  /**
   * Shows the zones of the node's row and returns how many there are: 0 when the row shows none.
   */
  public int getZoneState(DefaultMutableTreeNode node, PeerNode peerNode)
  {
    zones = findZones(node);
    setFont(template.getFont());
    setForeground(template.getForeground());
    revalidate();
    return zones.length;
  }

  private int[] layoutZones(ExternalNode[] list)
  {
    FontMetrics metrics = getFontMetrics(template.getFont());
    int[] right = new int[list.length];
    int x = template.getPreferredSize().width + GAP;
    for(int i = 0; i < list.length; i++)
    {
      x += metrics.stringWidth(list[i].getZoneName());
      right[i] = x;
      x += GAP;
    }
    return right;
  }

  public Dimension getPreferredSize()
  {
    Dimension size = super.getPreferredSize();
    if(zones.length == 0)
      return size;
    int[] right = layoutZones(zones);
    return new Dimension(right[right.length - 1], Math.max(size.height, getFontMetrics(template.getFont()).getHeight()));
  }

  /**
   * The mouse is at x, y relative to this component in the row of the node.
   */
  public void trackMouse(DefaultMutableTreeNode node, Rectangle row, int offset, int x, int y)
  {
    ExternalNode[] list = findZones(node);
    int[] right = layoutZones(list);
    hoverNode = node;
    hoverIndex = -1;
    if(y >= 0 && y < getFontMetrics(template.getFont()).getHeight())
    {
      for(int i = 0; i < list.length && hoverIndex < 0; i++)
      {
        if(x >= right[i] - getFontMetrics(template.getFont()).stringWidth(list[i].getZoneName()) && x < right[i])
          hoverIndex = i;
      }
    }
  }

  public void reset()
  {
    hoverNode = null;
    hoverIndex = -1;
  }

  public void refresh()
  {
    revalidate();
    repaint();
  }

  private ExternalNode getHoverZone()
  {
    if(hoverNode == null || hoverIndex < 0)
      return null;
    ExternalNode[] list = findZones(hoverNode);
    return hoverIndex < list.length?list[hoverIndex]:null;
  }

  /**
   * Opens the zone under the mouse in the row of the node; false when there is none.
   */
  public boolean handleClick(DefaultMutableTreeNode node, MouseEvent me)
  {
    ExternalNode zone = (node == hoverNode)?getHoverZone():null;
    if(zone == null)
      return false;
    handler.getTree().openChat(zone);
    return true;
  }

  public String getToolTipText()
  {
    ExternalNode zone = getHoverZone();
    return (zone == null)?null:zone.getZoneName();
  }

  protected void paintComponent(Graphics g)
  {
    if(zones.length == 0)
      return;
    int[] right = layoutZones(zones);
    FontMetrics metrics = g.getFontMetrics(template.getFont());
    g.setFont(template.getFont());
    g.setColor(template.getForeground());
    for(int i = 0; i < zones.length; i++)
    {
      int left = right[i] - metrics.stringWidth(zones[i].getZoneName());
      g.drawString(zones[i].getZoneName(), left, metrics.getAscent());
      if(zones[i] == getHoverZone())
        g.drawLine(left, metrics.getAscent() + 1, right[i], metrics.getAscent() + 1);
    }
  }
}
