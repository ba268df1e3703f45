package qnext.gui.contacts;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.user.ExternalNode;
import qnext.client.user.PeerNodeClient;

/**
 * The control in a contact's row that expands or collapses the zones the contact shares: a plus
 * or minus with the number of zones. It shows only on contacts that share zones while zones are
 * shown.
 */
public class ZoneControl extends JComponent
{
  private int count = 0;
  private boolean expanded = false;

  public ZoneControl()
  {
    setOpaque(false);
  }

  public void update(PeerHandler handler, DefaultMutableTreeNode node, boolean expanded)
  {
    this.expanded = expanded;
    count = 0;
    if((node.getUserObject() instanceof PeerNodeClient) && handler.getTree().getParameters().isShowZones())
    {
      for(int i = 0; i < node.getChildCount(); i++)
      {
        if(((DefaultMutableTreeNode)node.getChildAt(i)).getUserObject() instanceof ExternalNode)
          count++;
      }
    }
    setVisible(count > 0);
    revalidate();
  }

  private String getText()
  {
    return (expanded?"- ":"+ ") + count;
  }

  public Dimension getPreferredSize()
  {
    if(count == 0)
      return new Dimension(0, 0);
    FontMetrics metrics = getFontMetrics(getFont());
    return new Dimension(metrics.stringWidth(getText()) + 4, metrics.getHeight());
  }

  /**
   * True when x, y (relative to the row at r) falls on the control as it was last laid out.
   */
  public boolean isHit(Rectangle r, int x, int y)
  {
    if(!isVisible() || count == 0)
      return false;
    int left = 0;
    int top = 0;
    Component c = this;
    while(c != null && !(c instanceof ContactCellPanel))
    {
      left += c.getX();
      top += c.getY();
      c = c.getParent();
    }
    return (x >= left) && (x < left + getWidth()) && (y >= top) && (y < top + getHeight()) && (y < r.height);
  }

  protected void paintComponent(Graphics g)
  {
    if(count == 0)
      return;
    g.setFont(getFont());
    g.setColor(getForeground());
    g.drawString(getText(), 2, g.getFontMetrics().getAscent());
  }
}
