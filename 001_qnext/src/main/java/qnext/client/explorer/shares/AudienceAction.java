package qnext.client.explorer.shares;

import qnext.client.user.PeerNode;

/**
 * One change the user made to a share's audience: the node, and 1 to include it or 0 to exclude
 * it.
 */
final class AudienceAction {

    private final PeerNode node;
    private final int action;

    AudienceAction(PeerNode node, int action)
    {
        this.node = node;
        this.action = action;
    }

    PeerNode getNode()
    {
        return node;
    }

    int getAction()
    {
        return action;
    }
}
