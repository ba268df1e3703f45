package qnext.services.api;

import com.zalrelix.dependent.NativeLink;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;

import qnext.client.user.ExternalPeerNode;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.ProtocolContainer;
import qnext.services.peernode.ClientSubscriber;

import sun.awt.shell.ShellFolder;

public final class IconAPI {
    private static ImageIcon smallFileIcon = null;
    private static ImageIcon largeFileIcon = null;
    private static ImageIcon smallFolderIcon = null;
    private static ImageIcon largeFolderIcon = null;

    public IconAPI() {
    }

    /**
     * large and folder pick the image. Each of the four skin images is loaded on first use
     * and cached in a static, so it is shared by all instances.
     */
    public ImageIcon getDefaultIcon(boolean large, boolean folder) {
        if (!large) {
            if (!folder) {
                if (smallFileIcon == null) {
                    smallFileIcon = Skin.findImage("Image.Generic.File.Small");
                }
                return smallFileIcon;
            }
            if (smallFolderIcon == null) {
                smallFolderIcon = Skin.findImage("Image.Generic.Folder.Small");
            }
            return smallFolderIcon;
        }
        if (!folder) {
            if (largeFileIcon == null) {
                largeFileIcon = Skin.findImage("Image.Generic.File.Large");
            }
            return largeFileIcon;
        }
        if (largeFolderIcon == null) {
            largeFolderIcon = Skin.findImage("Image.Generic.Folder.Large");
        }
        return largeFolderIcon;
    }

    /**
     * Uses NativeLink when Toolbox.getOS() returns 4, otherwise ShellFolder. A null icon or any
     * exception falls back to the generic skin image, so the result is never null unless the skin
     * lookup is.
     */
    public synchronized ImageIcon getFileIcon(File file, boolean large, boolean folder) {
        try {
            if (Toolbox.getOS() == 4) {
                ImageIcon imageIcon = NativeLink.getFileIcon(file, large);
                if (imageIcon != null) {
                    return imageIcon;
                }
            } else {
                Image image = ShellFolder.getShellFolder(file).getIcon(large);
                if (image != null) {
                    return new ImageIcon(image);
                }
            }
        }
        catch (Exception exception) {
        }
        return this.getDefaultIcon(large, folder);
    }

    public synchronized ImageIcon getFileIcon(String path, boolean large, boolean folder) {
        return this.getFileIcon(new File(path), large, folder);
    }

    /**
     * The protocol icon of a contact list node: an IM contact's or IM protocol's comes from its
     * protocol client, a Qnext contact's is the skin's "Protocol.Account.Qnext". Null for other
     * nodes.
     */
    public ImageIcon getProtocolIcon(PeerNode peerNode) {
        if (peerNode instanceof ExternalPeerNode) {
            return ((ExternalPeerNode)peerNode).getSubscriber().getClient().getProtocolIcon();
        }
        if (peerNode instanceof ProtocolContainer && ((ProtocolContainer)peerNode).getProtocol() instanceof ClientSubscriber) {
            return ((ClientSubscriber)((ProtocolContainer)peerNode).getProtocol()).getProtocolIcon();
        }
        if (peerNode != null && peerNode.isPeerClient()) {
            return Skin.findImage("Protocol.Account.Qnext");
        }
        return null;
    }

    /** The icon of a blocked user (a ban list entry): the skin's "Protocol.Account.Blocked". */
    public ImageIcon getBanIcon() {
        return Skin.findImage("Protocol.Account.Blocked");
    }

    /**
     * The icon of an e-mail account's protocol (EmailAccountDialog.getProtocolName: 1 gmail, 2 msn,
     * 3 aol, 4 dotMac, 5 yahoo): the skin's "Protocol.Email." and the name; null for another id.
     */
    public ImageIcon getProtocolIcon(int protocolId) {
        String name = qnext.client.email.EmailAccountDialog.getProtocolName(protocolId);
        return name.equals("?") ? null : Skin.findImage("Protocol.Email." + name);
    }

    /**
     * The state icon of a contact list node: an IM contact's comes from its subscriber, a Qnext
     * contact's is the skin's "Protocol.Account." and its state (Online, or 1 to 5 Away, NA, DND,
     * Busy, BRB as the status menu sets it; Closed while off line), with ".Large" for the large
     * one where the skin has it. Null for other nodes.
     */
    public ImageIcon getStateIcon(PeerNode peerNode, boolean large) {
        if (peerNode instanceof ExternalPeerNode) {
            return ((ExternalPeerNode)peerNode).getStateIcon();
        }
        if (peerNode == null || !peerNode.isPeerClient()) {
            return null;
        }
        int state = ((PeerNodeClient)peerNode).getState();
        String key = "Protocol.Account." + (!peerNode.isOnline() ? "Closed" : state > 0 && state < STATES.length ? STATES[state] : "Online");
        ImageIcon icon = large ? Skin.findImage(key + ".Large") : null;
        return icon != null ? icon : Skin.findImage(key);
    }

    private static final String[] STATES = { "Online", "Away", "NA", "DND", "Busy", "BRB" };
}
