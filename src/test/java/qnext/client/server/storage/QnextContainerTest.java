/*
 * Checks getChanges on two QnextContainer snapshots of one account's contact tree. The first is
 * taken before a friend joins a group and the second after it.
 */
package qnext.client.server.storage;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import qnext.client.user.PeerNode;
import qnext.client.user.PeerTree;
import qnext.client.user.UserAccount;

public class QnextContainerTest
{
    /** A friend added to a group of the contact list is a change the sync sends to the server. */
    @Test
    public void anAddedFriendIsAChangeOfItsGroup() throws Exception
    {
        UserAccount user = new UserAccount(null);
        PeerTree tree = user.getPeerTree();
        PeerNode general = new PeerNode(tree, "General", -103, 6);
        tree.addChild(tree.getFriendsNode(), general);
        // The group is added before this snapshot, so the only difference between the two
        // snapshots is the friend.
        QnextContainer before = new QnextContainer(user);
        tree.addChild(general, tree.createPeerNode("bob", 1004, 22, true));
        QnextContainer after = new QnextContainer(user);

        // The newer contacts go first. Element 0 holds the added nodes, and element 1 must stay
        // empty.
        ArrayList changes = after.getChanges(after.getContacts(), before.getContacts());
        Node[] added = (Node[])changes.get(0);
        assertEquals(1, added.length);
        assertEquals(1004, added[0].getUID());
        // The added node keeps its group as its parent.
        assertEquals("General", added[0].getParent().getName());
        assertEquals(0, ((Node[])changes.get(1)).length);
    }
}
