package qnext.services.peernode;

import java.awt.datatransfer.DataFlavor;

import qnext.client.server.ClientContext;

/**
 * The data of a contact dragged out of the contact list for plug-ins: the client it comes from
 * and the contact's uid. Its flavor is the one getDataFlavor gives.
 */
public final class PeerNodeDataFlavor {
    private static final DataFlavor FLAVOR = new DataFlavor(PeerNodeDataFlavor.class, "Qnext Contact Node");

    private final ClientContext context;
    private final int uid;

    public PeerNodeDataFlavor(ClientContext context, int uid) {
        this.context = context;
        this.uid = uid;
    }

    public static DataFlavor getDataFlavor() {
        return FLAVOR;
    }
}
