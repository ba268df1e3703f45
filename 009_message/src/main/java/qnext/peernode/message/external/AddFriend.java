package qnext.peernode.message.external;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import qnext.services.peernode.PeerNodeWrapper;

/**
 * Asks for a contact to add to an account: its screen name, the group and the text sent with the
 * authorization request.
 */
public class AddFriend
{
	private ExternalClientManager parent;
	private JFrame frame;

	public AddFriend(ExternalClientManager parent, JFrame frame)
	{
		this.parent = parent;
		this.frame = frame;
	}

	/**
	 * The group names of the account, the given one (or the default group) first; the default group
	 * under its skin string, as the group menus show it.
	 */
	String[] getGroups(ExternalClient client, String group)
	{
		PeerNodeWrapper[] list = client.getNode().getChildren();
		String first = (group != null) ? group : client.getGroupHandler().getDefaultGroup();
		java.util.ArrayList<String> names = new java.util.ArrayList<String>();
		if (first != null)
			names.add(first);
		for (int i = 0; i < list.length; i++)
			if (list[i].isGroup() && !list[i].getName().equals(first))
				names.add(list[i].getName());
		String root = parent.getAPI().skin.getSkin().findStringTableEntry("group.node.root");
		names.replaceAll(name -> client.isDefaultGroup(name) ? root : name);
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Shows the dialog for the account; a confirmed name is added to the chosen group with an
	 * authorization request.
	 */
	public void show(ExternalClient client, String group)
	{
		Skin.validateThread();
		if (client == null || client.getNode() == null)
			return;
		Skin skin = parent.getAPI().skin.getSkin();
		JTextField name = new JTextField(20);
		JComboBox group_box = new JComboBox(getGroups(client, group));
		group_box.setEditable(true);
		JTextField message = new JTextField(skin.findStringTableEntry("protocol.add.request"), 20);
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.add(new JLabel(Toolbox.replaceAll(skin.findStringTableEntry("protocol.add.name"), "%1", client.getProtocolName())));
		panel.add(name);
		panel.add(new JLabel(skin.findStringTableEntry("protocol.add.group")));
		panel.add(group_box);
		if (client.hasUserAdd())
			{
			panel.add(new JLabel(skin.findStringTableEntry("protocol.add.message")));
			panel.add(message);
			}
		String title = Toolbox.replaceAll(skin.findStringTableEntry("protocol.add.title"), "%1", client.getDisplayName());
		while (JOptionPane.showConfirmDialog(frame != null ? frame : parent.getAPI().skin.getFrame(0), panel, title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
			{
			String user = name.getText().trim();
			if (user.length() > 0)
				{
				Object chosen = group_box.getSelectedItem();
				if (skin.findStringTableEntry("group.node.root").equals(chosen))
					chosen = null; // the default group, where an add without a group goes
				client.addContact(user, chosen != null && chosen.toString().trim().length() > 0 ? chosen.toString().trim() : null, message.getText(), true);
				return;
				}
			name.requestFocusInWindow();
			}
	}
}
