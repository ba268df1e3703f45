package qnext.client.explorer.shares;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;

import qnext.client.server.ClientContext;

/**
 * The single entry an empty audience list shows: how contacts are added to the share (the same
 * text as the help of the contacts header), in the list's colours and wrapped to its width.
 */
final class AudienceHelp {

    private final JList list;
    private final JLabel label = new JLabel();
    private final String text;

    AudienceHelp(ClientContext client, JList list)
    {
        this.list = list;
        text = client.skin.findStringTableEntry("live.zone.option.shares.edit.contacts.tooltip");
        label.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        label.setOpaque(false);
    }

    Component getComponent()
    {
        int width = Math.max(list.getWidth() - 8, 1);
        label.setFont(list.getFont());
        label.setForeground(list.getForeground());
        label.setText("<html><div style=\"width:" + width + "px\">" + (text == null ? "" : text) + "</div></html>");
        return label;
    }
}
