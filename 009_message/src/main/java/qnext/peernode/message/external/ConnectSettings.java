/*
 * Shows a modal OK/Cancel dialog filled from a ProtocolDescription. It repeats until the user
 * cancels or enters valid input. On valid input it returns description.copy() with the edited
 * server, port, resource and flags, and description itself is never assigned to. When editable is
 * false, every control is disabled and OK returns null, just as Cancel does.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.Skin;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits the connection settings of an account (server, port, resource and the secure and XMPP
 * flags). show gives the edited copy, or null when cancelled or not editable.
 */
public class ConnectSettings
{
	private ExternalClientManager manager;
	private JFrame frame;
	private ProtocolDescription description;
	/**
	 * When false, OK gives the same null as Cancel, so the dialog only displays the settings.
	 */
	private boolean editable;

	public ConnectSettings(ExternalClientManager manager, JFrame frame, ProtocolDescription description, boolean editable)
	{
		this.manager = manager;
		this.frame = frame;
		this.description = description;
		this.editable = editable;
	}

	public ProtocolDescription show()
	{
		Skin.validateThread();
		Skin skin = manager.getAPI().skin.getSkin();
		JTextField server = new JTextField(description.server, 20);
		// The port is shown as its decimal number and parsed back on OK.
		JTextField port = new JTextField(Integer.toString(description.port), 6);
		JTextField resource = new JTextField(description.resource, 20);
		JCheckBox secure = new JCheckBox(skin.findStringTableEntry("protocol.connect.secure"), description.useSecure);
		JCheckBox require = new JCheckBox(skin.findStringTableEntry("protocol.connect.require"), description.requireSecure);
		JCheckBox xmpp = new JCheckBox(skin.findStringTableEntry("protocol.connect.xmpp"), description.useXMPP);
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.add(new JLabel(skin.findStringTableEntry("protocol.connect.server")));
		panel.add(server);
		panel.add(new JLabel(skin.findStringTableEntry("protocol.connect.port")));
		panel.add(port);
		panel.add(new JLabel(skin.findStringTableEntry("protocol.connect.resource")));
		panel.add(resource);
		panel.add(secure);
		panel.add(require);
		panel.add(xmpp);
		server.setEnabled(editable);
		port.setEnabled(editable);
		resource.setEnabled(editable);
		secure.setEnabled(editable);
		require.setEnabled(editable);
		xmpp.setEnabled(editable);
		// OK with invalid input shows the same panel again, keeping what was typed. Cancel or
		// closing the dialog ends the loop.
		while (JOptionPane.showConfirmDialog(frame, panel, skin.findStringTableEntry("protocol.connect.title"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
			{
			if (!editable)
				return null;
			try
				{
				// A new copy is taken on every attempt, so a rejected attempt leaves nothing
				// behind.
				ProtocolDescription d = description.copy();
				d.server = server.getText().trim();
				// A port that is not a number, such as "80a", throws NumberFormatException, which
				// is caught below, and the dialog shows again.
				d.port = Integer.parseInt(port.getText().trim());
				d.resource = resource.getText().trim();
				d.useSecure = secure.isSelected();
				d.requireSecure = require.isSelected();
				d.useXMPP = xmpp.isSelected();
				// Accepts a non-empty trimmed server with a port from 1 to 65535; an empty
				// resource is allowed. Port 0, port 70000 or a blank server sends the dialog round
				// again.
				if (d.server.length() > 0 && d.port > 0 && d.port < 65536)
					return d;
				}
			catch (NumberFormatException e)
				{
				}
			// Focus goes to the port field even when the server was the field that failed.
			port.requestFocusInWindow();
			}
		// Reached only by Cancel or by closing the dialog.
		return null;
	}
}
