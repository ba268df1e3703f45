/*
 * Builds a contact card by creating the skin dialog "CONTACT.PROPERTIES", taking its named child
 * components by lookup, then moving its "Container" panel into this panel and disposing the
 * dialog. The ContactHoverPopup in the same package calls showNode with a tree node. Only nodes
 * whose user object is a PeerNode reporting isPeerClient go on to showPeer, which fills the text
 * fields, enables icons and sets the avatar. Any exception thrown while building the layout is
 * printed, not rethrown.
 */
package qnext.gui.contacts.tooltip;

import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.SkinDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.server.ClientContext;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.gui.contacts.AvatarPanel;
import qnext.gui.contacts.ContactTree;
import qnext.gui.contacts.PeerDescription;
import qnext.gui.contacts.PeerDescriptionLookup;

/**
 * The preferred size comes from the skin dialog's content pane, so the popup placement code sizes
 * itself from the skin layout.
 */
public class ContactPropertiesPanel extends JPanel {
    private ClientContext client;
    private InstanceToolIcon messageIcon, fileIcon, audioIcon, videoIcon, 
            gamesIcon, helpdeskIcon;
    private InstanceTextField nameField, statusField, emailField;  
    private ContactTree contactList;

    /**
     * Used when the lookup has no entry for a contact, so the email and avatar reads below always
     * have a description object to read.
     */
    private PeerDescription defaultDescription = new PeerDescription();

    private AvatarPanel avatarPanel;

    public ContactPropertiesPanel(ClientContext client, 
            ContactTree contactList) {
        this.client = client;
        this.contactList = contactList;
        try {
            buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void showPeer(PeerNodeClient peerClient) {
        // The lookup key is the UID as a decimal string, so UID 42 is looked up as "42".
        PeerDescription peerDescription = 
            PeerDescriptionLookup.get(Integer.toString(peerClient.getUID()));
        if (peerDescription == null) {
            peerDescription = defaultDescription;
        }
        nameField.setText(peerClient.getName());
        statusField.setText(contactList.getStatusText(peerClient));
        emailField.setText(peerDescription.email);
        
        boolean isOnline = peerClient.isOnline();
        // Messaging stays enabled for offline contacts, while the other five actions are enabled
        // only when the contact is online.
        messageIcon.setEnabled(true);
        fileIcon.setEnabled(isOnline);
        audioIcon.setEnabled(isOnline);
        videoIcon.setEnabled(isOnline);
        gamesIcon.setEnabled(isOnline);
        helpdeskIcon.setEnabled(isOnline);
        
        // Avatar order: the animation if present, else the static avatar, else default avatar 1
        // from the lookup.
        avatarPanel.setAvatar(
            (peerDescription.avatar_animation != null ? peerDescription.avatar_animation : 
                (peerDescription.avatar != null ? peerDescription.avatar 
                        : PeerDescriptionLookup.getDefaultAvatar(1))));
    }
    
    // from outside
    protected void showNode(DefaultMutableTreeNode node) {
        Object obj = node.getUserObject();
        // Other user objects, and peers that are not clients, change nothing, so the panel keeps
        // the last contact it showed.
        if (obj instanceof PeerNode) {
            PeerNode peerNode = (PeerNode) obj;
            if (peerNode.isPeerClient()) {
                // The cast relies on isPeerClient being true only for PeerNodeClient instances.
                showPeer((PeerNodeClient) peerNode);
            }
        }
    }
    
    private void buildLayout() throws Exception {
        // The dialog is never shown; it only serves as the source of the skinned components taken
        // below.
        final SkinDialog tooltipDialog = 
            new SkinDialog(client.parentFrame, null, null, "CONTACT.PROPERTIES", 
                    false, null);

        messageIcon =                 
            (InstanceToolIcon) tooltipDialog.getSkinContentPane().
                findComponent("CONTACT.PROPERTIES.message", InstanceToolIcon.class);
        fileIcon =                 
            (InstanceToolIcon) tooltipDialog.getSkinContentPane().
                findComponent("CONTACT.PROPERTIES.file", InstanceToolIcon.class);
        audioIcon =                 
            (InstanceToolIcon) tooltipDialog.getSkinContentPane().
                findComponent("CONTACT.PROPERTIES.audio", InstanceToolIcon.class);
        videoIcon =                 
            (InstanceToolIcon) tooltipDialog.getSkinContentPane().
                findComponent("CONTACT.PROPERTIES.video", InstanceToolIcon.class);
        gamesIcon =                 
            (InstanceToolIcon) tooltipDialog.getSkinContentPane().
                findComponent("CONTACT.PROPERTIES.games", InstanceToolIcon.class);
        helpdeskIcon =                 
            (InstanceToolIcon) tooltipDialog.getSkinContentPane().
                findComponent("CONTACT.PROPERTIES.helpdesk", InstanceToolIcon.class);
        
        InstancePanel avatarPlaceholder =                 
            (InstancePanel) tooltipDialog.getSkinContentPane().
                findComponent("CONTACT.PROPERTIES.avatar", InstancePanel.class);
        // A BorderLayout lets the AvatarPanel, added at CENTER, fill the whole skin placeholder.
        avatarPlaceholder.setLayout(new BorderLayout());
        avatarPanel = new AvatarPanel(null, client.parentFrame, 0, false);
        avatarPlaceholder.add(avatarPanel, BorderLayout.CENTER);
        
        nameField =                 
            (InstanceTextField) tooltipDialog.getSkinContentPane().
                findComponent("CONTACT.PROPERTIES.name", InstanceTextField.class);
        statusField =                 
            (InstanceTextField) tooltipDialog.getSkinContentPane().
                findComponent("CONTACT.PROPERTIES.status", InstanceTextField.class);
        emailField =                 
            (InstanceTextField) tooltipDialog.getSkinContentPane().
                findComponent("CONTACT.PROPERTIES.email", InstanceTextField.class);

        // The size is read from the dialog's content pane before the container is moved out of it.
        Dimension contentPaneSize = tooltipDialog.getSkinContentPane().getSize();
        
        // detach container from skin and use it as tooltip component
        InstancePanel ipp = (InstancePanel) tooltipDialog.getSkinContentPane().
            findComponent("Container", InstancePanel.class);
        // Detaching moves the skinned container out of the dialog's hierarchy so it belongs to
        // this panel and stays usable after the dialog is disposed.
        ipp.getParent().remove(ipp);
        
        setLayout(new BorderLayout());
        add(ipp, BorderLayout.CENTER);
        setPreferredSize(contentPaneSize);
        
        // The fields set above keep their references to components now inside this panel, so
        // disposing the dialog does not leave them empty.
        tooltipDialog.dispose();
    }
    
}
