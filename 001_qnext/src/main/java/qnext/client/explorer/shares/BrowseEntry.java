/*
 * Pairs one external node with the desk item that displays it, built from the node's icon and
 * title, with the user tree's label text as tooltip.
 */
package qnext.client.explorer.shares;

import com.zalrelix.explorer.DeskItem;
import com.zalrelix.explorer.IDeskItemListener;

import qnext.client.server.ClientContext;
import qnext.client.user.ExternalNode;

public final class BrowseEntry {

    private ExternalNode zone;
    private DeskItem deskItem;

    protected BrowseEntry(ClientContext server, ExternalNode ext, int id, IDeskItemListener listener) {
        zone = ext;
        initDeskItem(server, id, listener);
    }

    /**
     * An exception while building the item is printed and swallowed, which leaves deskItem null.
     */
    private void initDeskItem(ClientContext server, int id, IDeskItemListener listener) {
        try {
            String tooltip = server.mainWindow.getUserTree().getLabelText(zone);
            deskItem = new DeskItem(id, zone.getIcon(), zone.getTitle(), listener, tooltip);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ExternalNode getZone() {
        return (zone);
    }

    protected DeskItem getDeskItem() {
        return (deskItem);
    }
}
