/*
 * One frame mirrors the authorization lists of a single ExternalClient in two list models. show or
 * select chooses the account, and updateReceivedClient copies its received and sent lists into the
 * models. The grant and refuse buttons call answer, which passes the selected received request to
 * the account and refills the lists. clientClosed hides the frame when the account shown is the
 * one that closed. The models hold copies, so they change only when updateReceivedClient runs
 * again.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import qnext.services.api.PeerMenuAPI;

/**
 * The authorization window of one account at a time: the requests received from contacts, to
 * grant or refuse, and the requests this account sent that have no answer yet. One window is
 * shared by all accounts (ToolEventHandler.authorization).
 */
public class Authorization
{
	private final PeerMenuAPI api;
	private final JFrame frame;
	private final JLabel title = new JLabel();
	/**
	 * These models hold copies taken by updateReceivedClient and don't follow later changes to the
	 * account's lists.
	 */
	private final DefaultListModel received = new DefaultListModel();
	private final DefaultListModel sent = new DefaultListModel();
	/**
	 * Kept as a field because answer reads its selection; the sent list offers no actions.
	 */
	private final JList receivedList = new JList(received);
	/**
	 * Null until show or select runs, and again after clientClosed; answer does nothing while it
	 * is null.
	 */
	private ExternalClient client = null;

	public Authorization(PeerMenuAPI api)
	{
		this.api = api;
		Skin skin = api.skin.getSkin();
		frame = new JFrame(skin.findStringTableEntry("protocol.auth.title"));
		JButton grant = new JButton(skin.findStringTableEntry("protocol.auth.grant"));
		JButton refuse = new JButton(skin.findStringTableEntry("protocol.auth.refuse"));
		grant.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) { answer(true); }
		});
		refuse.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) { answer(false); }
		});
		JPanel lists = new JPanel(new GridLayout(0, 1));
		JPanel top = new JPanel(new BorderLayout());
		top.add(new JLabel(skin.findStringTableEntry("protocol.auth.received")), BorderLayout.NORTH);
		top.add(new JScrollPane(receivedList), BorderLayout.CENTER);
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(new JLabel(skin.findStringTableEntry("protocol.auth.sent")), BorderLayout.NORTH);
		bottom.add(new JScrollPane(new JList(sent)), BorderLayout.CENTER);
		lists.add(top);
		lists.add(bottom);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(grant);
		buttons.add(refuse);
		frame.getContentPane().add(title, BorderLayout.NORTH);
		frame.getContentPane().add(lists, BorderLayout.CENTER);
		frame.getContentPane().add(buttons, BorderLayout.SOUTH);
		// The size is fixed here once, not packed, so filling the lists never resizes the frame.
		frame.setSize(320, 360);
	}

	public ExternalClient getClient()
	{
		return client;
	}

	public boolean isVisible()
	{
		return frame.isVisible();
	}

	/**
	 * Shows the window for the account.
	 */
	public void show(ExternalClient client)
	{
		Skin.validateThread();
		// Unlike select, show replaces the account shown even if it still has unanswered requests.
		this.client = client;
		updateReceivedClient();
		frame.setVisible(true);
		frame.toFront();
	}

	/**
	 * Switches to the account, unless the account shown still has requests to answer.
	 */
	public void select(ExternalClient client)
	{
		// Suppose account A is shown with two requests still listed: select(B) keeps A shown. Once
		// A's received list is empty, or nothing is shown, B takes its place.
		if (this.client == null || this.client.authorizationReceivedList.isEmpty())
			{
			this.client = client;
			updateReceivedClient();
			}
	}

	/**
	 * Fills the lists from the account shown.
	 */
	public void updateReceivedClient()
	{
		// Both lists are cleared first, so a null account leaves them empty while the title keeps
		// its earlier text.
		received.clear();
		sent.clear();
		if (client == null)
			return;
		title.setText(Toolbox.replaceAll(api.skin.getSkin().findStringTableEntry("protocol.auth.account"), "%1", client.getClientName()));
		// toArray takes a snapshot, and the model is filled from that snapshot.
		Object[] rec = client.authorizationReceivedList.toArray();
		for (int i = 0; i < rec.length; i++)
			received.addElement(rec[i]);
		Object[] out = client.authorizationSentList.toArray();
		for (int i = 0; i < out.length; i++)
			sent.addElement(out[i]);
	}

	/**
	 * An account that lost its connection can't answer: its window closes.
	 */
	public void clientClosed(ExternalClient client)
	{
		// Compared by identity, so another account closing leaves the frame alone.
		if (this.client == client)
			{
			frame.setVisible(false);
			this.client = null;
			}
	}

	private void answer(boolean grant)
	{
		Object selected = receivedList.getSelectedValue();
		// Without a selected request, or without an account, nothing is sent; the instanceof test
		// also rejects a null selection.
		if (client == null || !(selected instanceof AuthorizationReceived))
			return;
		AuthorizationReceived auth = (AuthorizationReceived)selected;
		// A grant passes the account's default group, and a refusal passes null.
		client.answerAuthorization(auth, grant, grant ? client.getGroupHandler().getDefaultGroup() : null);
		// The lists are refilled from the account so they show whatever the answer changed.
		updateReceivedClient();
	}
}
