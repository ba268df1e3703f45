/*
 * Renders audience list entries. The help placeholder is shown as its own component. Peer,
 * external and email clients get their state icon, the user tree's tooltip and a subtitle from
 * getSubtitle. Other nodes get the group icon and text for UID -105, UID -106 or groups, made by
 * filling %1, %2 and %3 into skin string-table templates loaded once in the constructor. Any other
 * entry keeps the default text from DefaultListCellRenderer.
 */
package qnext.client.explorer.shares;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

import qnext.client.email.EmailAccountDialog;
import qnext.client.server.ClientContext;
import qnext.client.user.EmailClientNode;
import qnext.client.user.ExternalPeerNode;
import qnext.client.user.MailAccount;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.ProtocolContainer;
import qnext.services.peernode.ClientSubscriber;

public class AudienceDisplay extends DefaultListCellRenderer
{
    // Class Members
    //
    
    private ImageIcon nodeIcon = null;
    private ImageIcon groupIcon = null;
    /**
     * Label templates read once from the skin string table; %1, %2 and %3 are filled in per node
     * during rendering.
     */
    private String qnextLabel;
    private String qnextAllLabel;
    private String friendLabel;
    private String groupLabel;
    private String groupQnextLabel;
    private String emailLabel;
    private String imLabel;
    private ClientContext client;
    private AudienceHelp help;

    // Class Constructor
    //

    protected AudienceDisplay(ClientContext client, AudienceHelp help)
    {
        this.client = client;
        this.help = help;
        nodeIcon = Skin.findImage("Image.Share.Node");
        groupIcon = Skin.findImage("Image.Share.Group");
        qnextLabel = client.skin.findStringTableEntry("manage.qcast.audience.qnext");
        qnextAllLabel = client.skin.findStringTableEntry("manage.qcast.audience.qnext.all");
        friendLabel = client.skin.findStringTableEntry("manage.qcast.audience.friend");
        groupLabel = client.skin.findStringTableEntry("manage.qcast.audience.group");
        groupQnextLabel = client.skin.findStringTableEntry("manage.qcast.audience.group.qnext");
        emailLabel = client.skin.findStringTableEntry("manage.qcast.audience.email");
        imLabel = client.skin.findStringTableEntry("manage.qcast.audience.im");
    }

    // Class Methods
    //

    protected String getSubtitle(PeerNode node)
    {
        // Returns null for node types it does not handle, so the caller keeps the default text. A
        // client fills %1 with its name and %2 with its UID. An external node fills %1 with its
        // name, %2 with its protocol name and %3 with its client's display name.
        String ret = null;
        if(node instanceof PeerNodeClient)
            ret = Toolbox.replaceAll(Toolbox.replaceAll(qnextLabel, "%1", node.getName()),
                                     "%2",
                                     node.getUID() + "");
        else if(node instanceof ExternalPeerNode) {
            ExternalPeerNode xnode = (ExternalPeerNode) node;
            String tmp = Toolbox.replaceAll(imLabel, "%1", node.getName());
            tmp = Toolbox.replaceAll(tmp, "%2", xnode.getSubscriber().getClient().getProtocolName());
            ret = Toolbox.replaceAll(tmp, "%3", xnode.getSubscriber().getClient().getDisplayName());
        }
        else if(node instanceof EmailClientNode) {
            // When the name already equals the address, ignoring case, the name alone is shown, as
            // for nodes made by addEmail; otherwise %1 is the name and %2 the address.
            if(node.getName().equalsIgnoreCase(((EmailClientNode) node).getAddress()))
                ret = node.getName();
            else {
                ret = Toolbox.replaceAll(emailLabel, "%1", node.getName());
                ret = Toolbox.replaceAll(ret, "%2", ((EmailClientNode) node).getAddress());
            }
        }
        return ret;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // The help component is returned as is, so the selection and focus flags do not affect it.
        if(value instanceof AudienceHelp)
            return help.getComponent();

        // The superclass sets colors, font and toString text; the branches below override the text
        // and icon.
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        PeerNode node;
        String tip = null;
        String sub = null;
        // The specific client classes are tested before the general PeerNode branch, which would
        // otherwise catch them.
        if(value instanceof PeerNodeClient) {
            tip = client.mainWindow.getUserTree().getTooltip(value);
            label.setIcon(client.getIconManager().getStateIcon((PeerNode) value, false));
            sub = getSubtitle((PeerNode) value);
        }
        else if(value instanceof ExternalPeerNode) {
            tip = client.mainWindow.getUserTree().getTooltip(value);
            label.setIcon(client.getIconManager().getStateIcon((PeerNode) value, false));
            sub = getSubtitle((PeerNode) value);
        }
        else if(value instanceof EmailClientNode) {
            tip = client.mainWindow.getUserTree().getTooltip(value);
            label.setIcon(client.getIconManager().getStateIcon((PeerNode) value, false));
            sub = getSubtitle((PeerNode) value);
        }
        else if(value instanceof PeerNode) {
            node = (PeerNode) value;
            // The two special UIDs get fixed tooltip and label strings rather than templates.
            if(node.getUID() == -105) {
                tip = client.skin.findStringTableEntry("manage.qcast.audience.everyone.tip");
                label.setIcon(groupIcon);
                sub = qnextAllLabel;
            }
            else if(node.getUID() == -106) {
                tip = client.skin.findStringTableEntry("manage.qcast.audience.friend.tip");
                label.setIcon(groupIcon);
                sub = friendLabel;
            }
            else if(node.isGroup()) {
                tip = Toolbox.replaceAll(client.skin.findStringTableEntry("manage.qcast.audience.group.tip"),
                                         "%1",
                                         ((PeerNode) value).getName());
                label.setIcon(groupIcon);
                // Both default to empty, so a group with no container, or with an unhandled
                // container kind, gets empty text, not the default text.
                String uid = "";
                String tmp = "";
                if(node.getContainer() != null) {
                    if(node.getContainer().isExternalProtocol()) {
                        // For external protocol groups, %1 is the group name, %3 the protocol
                        // name, and %2 is filled below with the display name.
                        tmp = Toolbox.replaceAll(groupLabel, "%1", node.getName());
                        ClientSubscriber cs = (ClientSubscriber) ((ProtocolContainer) node.getContainer()).getSubscriber();
                        tmp = Toolbox.replaceAll(tmp, "%3", cs.getProtocolName());
                        uid = cs.getDisplayName();
                    }
                    else if(node.getContainer().isQnextProtocol()) {
                        tmp = Toolbox.replaceAll(groupQnextLabel, "%1", node.getName());
                        // For groups whose container isQnextProtocol, %2 becomes the local user's
                        // UID.
                        uid = Integer.toString(client.getUID());
                    }
                    else if(node.getContainer().isEmailContainer()) {
                        // For email groups, %3 is the mail protocol's name and %2 the mail
                        // account's name.
                        MailAccount mailacc = (MailAccount) node.getContainer();
                        tmp = Toolbox.replaceAll(groupLabel, "%1", node.getName());
                        tmp = Toolbox.replaceAll(tmp, "%3", EmailAccountDialog.getProtocolName(mailacc.getProtocol()));
                        uid = mailacc.getName();
                    }
                }
                // %2 is filled last, in one step, for each of the three container kinds.
                sub = Toolbox.replaceAll(tmp, "%2", uid);
            }
        }
        if(sub != null)
            label.setText(sub);
        // Set even when null, because the renderer component is reused and a tip from a previous
        // cell would otherwise stay.
        label.setToolTipText(tip);
        return label;
    }

}
