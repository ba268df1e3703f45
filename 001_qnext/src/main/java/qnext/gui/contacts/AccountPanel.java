/*
 * Binds the skin's account area of the main window to the logged-in user. The constructor looks up
 * named skin components, styles the account-name hyperlink and hands that label and the status
 * icon to an AccountStatusHandler, which status changes and popup menus go through.
 * scheduleRefresh and scheduleAvatarRefresh queue the visible updates through Toolbox.invokeLater,
 * rebuilding the name text, icon tooltip, combo items and avatar from the current UserAccount. The
 * status combo and avatar panel are built only when the skin provides their containers, so later
 * methods null-check those fields.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.ImageIcon;

import qnext.client.server.ClientContext;
import qnext.client.user.UserAccount;

public final class AccountPanel
{
	private InstanceLabel accountNameLabel;
	private InstanceToolIcon statusIcon;
	/**
	 * Indexed by the user's status, 0 to 5; status 0 is drawn from protocolIcons instead.
	 */
	private ImageIcon [] statusIcons = new ImageIcon[6];
	/**
	 * Indexed by session.getConnection().getConnectionType() when the status is 0, so that type
	 * must lie in 0..3.
	 */
	private ImageIcon [] protocolIcons = new ImageIcon[4];
	/**
	 * Stays null when the skin has no "MAIN.account.status.text" combo.
	 */
	private StatusComboBoxHandler statusCombo = null;
	/**
	 * Stays null when the skin has no avatar container, and scheduleAvatarRefresh then does
	 * nothing.
	 */
	private AvatarPanel avatarPanel = null;
	private AccountStatusHandler statusHandler = null;
	private ContactSearch statusPanel;
	private ListHeaderPanel listHeader;
	private ClientContext session;

	public AccountPanel(ClientContext user, SkinWindow window )
	{
		session = user;

		// The handler is created first so the label and icon found below can be attached to it.
		statusHandler = new AccountStatusHandler(user);
		
		accountNameLabel = (InstanceLabel)window.findComponent("MAIN.account.name",InstanceLabel.class);
		accountNameLabel.setUnderlineNormalHyperlink(false);
		// Slots are normal, rollover and pushed, in that order, and each falls back to black when
		// the skin defines no colour.
		Color [] colors = new Color[3];
		colors[0] = user.skin.resolveColor("MLD.MAIN.ACCOUNT.NAME.NORMAL",Color.BLACK);
		colors[1] = user.skin.resolveColor("MLD.MAIN.ACCOUNT.NAME.ROLLOVER",Color.BLACK);
		colors[2] = user.skin.resolveColor("MLD.MAIN.ACCOUNT.NAME.PUSHED",Color.BLACK);
		accountNameLabel.setHyperlinkColors(colors);
		accountNameLabel.setJustification(0);
		statusIcon = (InstanceToolIcon)window.findComponent("MAIN.account.status",InstanceToolIcon.class);
		
		statusHandler.attachLabel(accountNameLabel);
		statusHandler.attachIcon(statusIcon);

		// icons shown while available, indexed by connection type
		protocolIcons[0] = Skin.findImage("Protocol.Account.Online");
		protocolIcons[1] = Skin.findImage("Protocol.Account.Open");
		protocolIcons[2] = Skin.findImage("Protocol.Account.Proxy");
		protocolIcons[3] = Skin.findImage("Protocol.Account.Closed");
	
		// icons indexed by account status
		statusIcons[0] = null;
		statusIcons[1] = Skin.findImage("Protocol.Account.Away");
		statusIcons[2] = Skin.findImage("Protocol.Account.NA");
		statusIcons[3] = Skin.findImage("Protocol.Account.DND");
		statusIcons[4] = Skin.findImage("Protocol.Account.Busy");
		statusIcons[5] = Skin.findImage("Protocol.Account.BRB");
		
		statusPanel = new ContactSearch(user,window);
		listHeader = new ListHeaderPanel(user,window);
		// No reference to this SearchPanel is kept.
		new SearchPanel(user,window);
		InstanceComboBox comboBox = 
			(InstanceComboBox)window.findComponent("MAIN.account.status.text",InstanceComboBox.class);
		if (comboBox!=null)
		{	
			statusCombo = new StatusComboBoxHandler(user,comboBox);
		}
		
		InstancePanel avatarContainer = 
			(InstancePanel)window.findComponent("MAIN.account.avatar",InstancePanel.class);
		if (avatarContainer!=null)
		{	
			InstanceLabel emptyLabel = user.skin.utility.createTemplateLabel("MAIN.friends.template.avatar.message");
			avatarPanel = new AvatarPanel( 
				null,user.skin,user.skin.findConstantInteger("MLD.MAIN.AVATAR.BORDER.WIDTH",2),true);
			avatarPanel.setInteractive(true);
			avatarPanel.setEmptyLabel(emptyLabel);
			avatarPanel.setToolTipText(user.skin.findStringTableEntry("contact.avatar.help"));
			avatarPanel.setAvatarListener(new AvatarMouseListener(user));
			avatarContainer.setLayout(new BorderLayout());
			avatarContainer.add(avatarPanel,BorderLayout.CENTER);
			// The drop target is set on the container, not on avatarPanel itself.
			avatarContainer.setDropTarget(new AvatarDropHandler(user));
		}			
	}
	/** The header the contact list shows above its rows (null when the skin has none) */
	public javax.swing.JComponent getHeaderComponent()
	{
		return listHeader.getComponent();
	}

	public ContactSearch getStatusPanel()
	{
		return statusPanel;
	}

	public SkinPopupMenu createPopupMenu(ContactTree tree,boolean options)
	{
		return statusHandler.createPopupMenu(tree,options);
	}
		
	public void refreshAccount()
	{
		if (session.getAccountManager().isLoggedIn() && statusHandler!=null)
		{
			statusHandler.refresh();
		}
	}

	public void setStatusIndex(int state)
	{
		if (session.getAccountManager().isLoggedIn())
		{
			statusHandler.setStatus(state);
		}
	}
	
	/** Starts the edit of the status message in the combo; false when the skin has no combo */
	boolean editStatusMessage()
	{
		if (statusCombo!=null)
			statusCombo.beginEdit();
		return statusCombo!=null;
	}

	public void updateStatusCombo()
	{
		if (statusCombo!=null)
			statusCombo.commitPending();
	}
		
	/**
	 * Status 1 to 5 maps to its short label key. Any other status yields the "available" label
	 * only when available is true, and null otherwise. For example, status 0 with available false
	 * returns null, so getAccountLabelText appends no status part.
	 */
	private String getShortStatusLabel(boolean available)
	{
		UserAccount user = session.getAccountManager().getCurrentUser();
		String status = null;
		switch (user.getStatus())
		{
			case 1:
				status = session.skin.findStringTableEntry("account.labels.short.away");
				break;
			case 2:
				status = session.skin.findStringTableEntry("account.labels.short.na");
				break;
			case 3:
				status = session.skin.findStringTableEntry("account.labels.short.dnd");
				break;
			case 4:
				status = session.skin.findStringTableEntry("account.labels.short.busy");
				break;
			case 5:
				status = session.skin.findStringTableEntry("account.labels.short.brb");
				break;
			default:
				if (available)
					status = session.skin.findStringTableEntry("account.labels.short.available");
				break;
		}
		return status;
	}
	
	public String getAccountLabelText()
	{
		UserAccount user = session.getAccountManager().getCurrentUser();
		// Fills "%1" with the user name and "%2" with the numeric user id; for id 42 the "%2"
		// placeholder becomes "42".
		String accountName = Toolbox.replaceAll( 
			Toolbox.replaceAll(session.skin.findStringTableEntry("main.account.name"),"%1",user.getName()),
			"%2",
			Integer.toString(session.getAccountManager().getUserId()));
		// Passing false means an available user gets no status suffix.
		String status = getShortStatusLabel(false);
		if ( status!=null)
		{
			String statusPart = Toolbox.replaceAll(
				session.skin.findStringTableEntry("account.labels.short.template"),
				"%1",
				status);
			accountName =accountName+statusPart;
		}	
		// The name, plus any status suffix, is wrapped in the skin's hyperlink template.
		return Toolbox.replaceAll(
			session.skin.findStringTableEntry("main.account.name.hyper"),
			"%1",
			accountName);
	}

	private void updateStatusIcon()
	{
		UserAccount user = session.getAccountManager().getCurrentUser();
		String message = user.getStatusMessage();
		// An empty status message is replaced by the skin's "no status" text before it goes into
		// the tooltip; getStatusMessage must not return null.
		if (message.length() == 0 )
			message = session.skin.findStringTableEntry("main.account.state.tooltip.nostatus");
		if (statusIcon!=null)
		{		
			String tipText = session.skin.findStringTableEntry("main.account.state.tooltip");
			tipText = Toolbox.replaceAll(tipText,"%1",getShortStatusLabel(true));
			tipText = Toolbox.replaceAll(tipText,"%2",message);
			statusIcon.getBaseComponent().setToolTipText(tipText);
			// Status 0 shows the connection-type icon. Any other status indexes statusIcons
			// directly, so status 3 shows the DND image.
			if (user.getStatus()==0)
				statusIcon.setIcon(protocolIcons[session.getConnection().getConnectionType()]);
			else
				statusIcon.setIcon(statusIcons[user.getStatus()]);
		}
	}

	public void scheduleRefresh()
	{
		// The runnable reads the account state when it runs, not when it is scheduled.
		Toolbox.invokeLater( new Runnable() { 
			public void run()
			{
				updateStatusIcon();
				if (accountNameLabel!=null)
					accountNameLabel.setText(getAccountLabelText());
				if (statusCombo!=null)
					statusCombo.refreshStatusItems();	
			}});
	}
	
	public void scheduleAvatarRefresh()
	{
		Toolbox.invokeLater( new Runnable() { 
			public void run()
			{
				// The lookup runs before the avatarPanel check, keyed by the user id as a string.
				PeerDescription user = 
					PeerDescriptionLookup.get(Integer.toString(session.getAccountManager().getUserId()));
				if (avatarPanel==null)
					return;
				// An animated avatar takes precedence over the still one.
				if (user.avatar_animation!=null)
					avatarPanel.setAvatar(user.avatar_animation);
				else	
					avatarPanel.setAvatar(user.avatar);
				avatarPanel.repaint();
			}});
	}
}
