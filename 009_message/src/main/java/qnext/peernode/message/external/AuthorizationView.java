/*
 * Shows a single AuthorizationReceived for one ExternalClient in a frame, with a header and the
 * request's text. show stores both objects and fills the header and text area. The grant and
 * refuse buttons call answer, which passes the decision to the account and then hides the frame
 * and clears both fields. clientClosed does the same clearing when the account shown is the one
 * closing.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import qnext.services.api.SkinAPI;

/**
 * Shows one authorization request a contact sent, with its text, to grant or refuse. One view is
 * shared by all accounts (ToolEventHandler.authorizationView).
 */
public class AuthorizationView
{
	private final SkinAPI skin;
	private final JFrame frame;
	private final JLabel header = new JLabel();
	private final JTextArea text = new JTextArea(4, 24);
	/**
	 * Set by show and cleared by answer or clientClosed; answer sends nothing while either is
	 * null.
	 */
	private ExternalClient client = null;
	private AuthorizationReceived auth = null;

	public AuthorizationView(SkinAPI skin)
	{
		this.skin = skin;
		Skin s = skin.getSkin();
		frame = new JFrame(s.findStringTableEntry("protocol.auth.view.title"));
		// Read-only with line wrapping, so a long request text wraps instead of scrolling
		// sideways.
		text.setEditable(false);
		text.setLineWrap(true);
		JButton grant = new JButton(s.findStringTableEntry("protocol.auth.grant"));
		JButton refuse = new JButton(s.findStringTableEntry("protocol.auth.refuse"));
		grant.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) { answer(true); }
		});
		refuse.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) { answer(false); }
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(grant);
		buttons.add(refuse);
		frame.getContentPane().add(header, BorderLayout.NORTH);
		frame.getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		frame.getContentPane().add(buttons, BorderLayout.SOUTH);
		// Packed once to the 4-row by 24-column text area; the scroll pane takes any longer text.
		frame.pack();
	}

	public boolean isVisible()
	{
		return frame.isVisible();
	}

	public void show(ExternalClient client, AuthorizationReceived auth)
	{
		Skin.validateThread();
		this.client = client;
		// A second call to show replaces the request shown, without answering the first one.
		this.auth = auth;
		String str = skin.getSkin().findStringTableEntry("protocol.auth.view.header");
		str = Toolbox.replaceAll(str, "%1", auth.getUser());
		// With a header entry "%1 asks %2", user x and account name y, the header reads "x asks
		// y".
		header.setText(Toolbox.replaceAll(str, "%2", client.getClientName()));
		text.setText(auth.getMessage());
		frame.setVisible(true);
		frame.toFront();
	}

	/**
	 * An account that lost its connection can't answer: its request view closes.
	 */
	public void clientClosed(ExternalClient client)
	{
		// Compared by identity, so the view stays open when a different account closes.
		if (this.client == client)
			{
			frame.setVisible(false);
			this.client = null;
			auth = null;
			}
	}

	private void answer(boolean grant)
	{
		if (client != null && auth != null)
			client.answerAuthorization(auth, grant, grant ? client.getGroupHandler().getDefaultGroup() : null);
		// The frame hides even when nothing was sent, so either button closes the view.
		frame.setVisible(false);
		client = null;
		auth = null;
	}
}
