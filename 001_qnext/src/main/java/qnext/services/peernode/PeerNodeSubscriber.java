/*
 * Contract for a contact supplied by an external protocol: names, identifiers, state and icons,
 * tooltip, block flag and owning ClientSubscriber; PeerNodeWrapper.getState reports its getState
 * for external clients.
 */
package qnext.services.peernode;

import javax.swing.ImageIcon;

import qnext.gui.contacts.PeerDescription;

public interface PeerNodeSubscriber {
    String getDisplayName();

    boolean isOnline();

    boolean isKnown();

    ImageIcon getStateIcon();

    String getStateString();

    String getToolTip();

    ClientSubscriber getClient();

    String getIdentifier();

    String getUniqueIdentifier();

    int getState();

    PeerDescription getDescription();

    boolean isBlocked();
}
