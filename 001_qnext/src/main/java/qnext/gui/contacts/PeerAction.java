package qnext.gui.contacts;

import qnext.client.user.BanEntry;
import qnext.client.user.ExternalNode;
import qnext.client.user.PeerNode;

/**
 * An action on a node dropped in the contact tree: the node, and the group it was dropped on (to
 * move or copy it there).
 */
public class PeerAction extends NodeActionTask
{
  public PeerAction(ContactTree tree, PeerNode node, BanEntry ban, PeerNode target, ExternalNode external, int method)
  {
    super(tree, target, node, ban, external, method);
  }
}
