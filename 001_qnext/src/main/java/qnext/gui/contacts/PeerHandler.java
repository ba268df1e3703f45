package qnext.gui.contacts;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.border.Border;

import qnext.client.server.ClientContext;
import qnext.client.user.PeerNode;

/**
 * What a contact cell needs from the tree it is drawn in: the client, the tree, the row border and
 * size, and the decoration of icons and tooltips.
 */
public interface PeerHandler
{
  public ClientContext getContext();

  public ContactTree getTree();

  /**
   * The border around a row; leaf rows (contacts) and branch rows (groups) differ.
   */
  public Border getCellBorder(boolean leaf);

  public boolean isTooltipEnabled();

  /**
   * The size of a row, from the size its cell asks for.
   */
  public Dimension adjustSize(Dimension preferred);

  /**
   * Marks the icon of a contact, for example with its waiting events.
   */
  public void decorateIcon(PeerNode node, JLabel label);

  public String formatTooltip(String text);
}
