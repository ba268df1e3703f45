/*
 * Runs the account log-on window. It lists the stored accounts, takes a password and logs on to
 * the server on a worker thread. parseAction dispatches the skin's actions: "ok" starts a
 * LogonThread, and create, retrieve and remove open helper dialogs and refresh the list.
 * LogonThread picks the account from the combo box and calls logon, which sends the login request
 * and lets LogoutOptionsDialog resolve a -2029 reply. On success logon stores the session ids,
 * moves the account's data, loads configuration and zones, and redirects local peers. Hiding the
 * window reports logonSucceeded to the launcher, so that flag must be set before the window is
 * hidden.
 */
package qnext.client.account;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePassword;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinApplication;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import qnext.client.AppProperties;
import qnext.client.internal.LoginResponse;
import qnext.client.internal.PulseResponse;
import qnext.client.internal.ServerResponse;
import qnext.client.server.ClientContext;
import qnext.client.user.AddressUtil;
import qnext.client.user.HostPort;
import qnext.client.user.PeerTree;
import qnext.client.user.UserAccount;

public final class LogonDialog implements ApplicationCallback
{
	private SkinApplication window = null;
	private ClientContext client;
	
	private InstanceComboBox accountBox = null;
	private InstancePassword passwordField = null;
	private InstanceButton logonButton = null;
	private InstanceCheckBox rememberBox = null;
	
	/**
	 * Set on the UI thread when a logon starts and cleared by the worker, so repeated "ok" actions
	 * cannot start a second LogonThread.
	 */
	private volatile boolean logonInProgress = false;
	private boolean logonSucceeded = false;
	
	private StatusControl statusControl = null;
	private LogoutOptionsDialog signoutDialog;
	
    public LogonDialog(ClientContext client)
    {
    	Skin.validateThread();
    	this.client = client;
    	
		try
		{
			buildWindow();
		}
		catch (Exception ex) { ex.printStackTrace(); }
		
		// Every hide reports the current logonSucceeded to the launcher, whether it follows a
		// successful logon or the user closing the window.
		window.addSkinFrameListener(new SkinFrameAdapter()
		{
			public boolean windowHide()
			{
				client.launcher.logonCheckComplete(logonSucceeded);
				return true;
			}
		} );
    }


    /*** EXTERNAL INTERFACE ***/

    /**
     * Show the logon window
     */
    public void showWindow()
    {
    	Skin.validateThread();
    	
		if (window!=null)
		{
			// "remember" shows whether the current account (a remembered one after load) is remembered.
			if (rememberBox!=null) rememberBox.setSelected(client.accounts().getActiveAccount().isRemembered());
	    	window.setVisible(true);
	    	window.toFront();
		}
    }
    
    /**
     * Have we logged on?
     */
    public boolean isLoggedOn()
    {
    	return(logonSucceeded);
    }
    
    /**
     * Reset logon succeeded
     */
    protected void setLogonSucceeded(boolean logonSucceeded)
    {
    	this.logonSucceeded=logonSucceeded;
    }
    
    /**
     * Set the new login/password
     */
    protected void selectAccount(UserAccount a)
    {
    	Skin.validateThread();
    	
    	// The account is added before the list is rebuilt, so populateAccounts(null) includes it
    	// and selects the default account.
    	client.accounts().addAccount(a);
    	populateAccounts(null);
    	if (passwordField!=null) passwordField.setText("");
        
    }
    
    /**
     * Update accounts
     */
    protected void updateAccounts(UserAccount a)
    {
    	Skin.validateThread();
    	
    	// Rebuilds the list with a given account preselected by id and empties the password field,
    	// as selectAccount does.
    	populateAccounts(a);
    	if (passwordField!=null) passwordField.setText("");
        
    }
    
    /*** UI EVENTS ***/
    
    /**
     * Respond to user events
     */
    public void parseAction(InstanceQuery q, String[] parsedValue, int parsedIndex)
    {
    	Skin.validateThread();
    	
    	if (parsedIndex>2)
    	{
        	if (parsedValue[2].equalsIgnoreCase("ok"))
        	{
        		if (!logonInProgress) 
        		{
        			// The flag is set and the button disabled here on the UI thread before the
        			// worker starts, and LogonThread's finally block undoes both.
        			logonInProgress=true;
        			logonButton.setEnabled(false);
        			LogonThread logon = new LogonThread();
        			logon.start();
        		}
        	}
        	else if (parsedValue[2].equalsIgnoreCase("create"))
        	{
        		CreateAccountWizard wizard = new CreateAccountWizard(client, window.getFrame(), this );
        		wizard.show();
        	}
        	else if (parsedValue[2].equalsIgnoreCase("retrieve"))
        	{
        		AccountPicker picker = new AccountPicker(client, window);
        		picker.open();
        		// If nothing was picked the list is left as it was.
        		if (picker.getSelectedAccount() != null) populateAccounts(picker.getSelectedAccount());
        	}
        	else if (parsedValue[2].equalsIgnoreCase("remove"))
        	{
        		UserAccount a = null;
        		// The combo index is one below the account index because the list starts at
        		// account 1. No selection (-1) gives 0, which leaves a null.
        		int i = accountBox.getSelectedIndex()+1;
        		if (i>=1) a = client.accounts().getAccount(i);
        		AccountRemover remover = new AccountRemover(client, window);
        		remover.open();
        		// Reselects the previously selected account by id. If that account is gone, no
        		// entry is explicitly selected.
        		populateAccounts(a);
        	}
    		
    	}

    }

    
    /*** UI INTERNALS ***/
    
    public static String describeAccount(UserAccount a)
    {
        return(a.getName() + " - " + a.getId());
    }
    
    /**
     * Populate list of accounts
     */
    private void populateAccounts(UserAccount a)
    {
    	int i;
    	String s;
    	Skin.validateThread();
    	
    	if (accountBox!=null)
    	{
    		accountBox.removeAllItems();
	    
    		// Account 0 is never listed, so list entries map to accounts 1 and up, and callers add
    		// one to the combo index.
    		for (i=1; i<client.accounts().getAccountCount(); i++)
    		{
    			s=describeAccount(client.accounts().getAccount(i));
    			accountBox.addItem(s);
    			// With no account given, the default account id picks the selection; otherwise the
    			// given account's id does.
    			if (a == null)
    			{
    				if( client.accounts().getDefaultAccountId() == client.accounts().getAccount(i).getId())
	    			accountBox.setSelectedItem(s);
    			}
    			else
    			{
    				if( a.getId() == client.accounts().getAccount(i).getId())
    	    			accountBox.setSelectedItem(s);
    			}
    			    
    		}
    	}
    }
    
	/**
	 * Build the application window
	 * @throws Exception
	 */
	private void buildWindow() throws Exception
	{
		window=new SkinApplication();
 		window.initializeSkin(client.skin, this, "ACCOUNT_LOGON", true, true);
		
		/////////////////////////////////////////////////
		// Set icon
		/////////////////////////////////////////////////
		URL iconURL=getClass().getResource("/qnext/resources/xml/main.png");
		Image img = Toolkit.getDefaultToolkit().createImage(iconURL);
	    window.setIconImage(img);
	    int id = client.nativeSupport.getWindowHandle(window.getTitle());
	    client.nativeSupport.setControlMenu(id,true,false);
		/////////////////////////////////////////////////
		// Find combo boxes
		/////////////////////////////////////////////////
	    accountBox = (InstanceComboBox)window.getSkinContentPane().findComponent("LOGON.accounts", InstanceComboBox.class);
		/////////////////////////////////////////////////
		// Find password box
		/////////////////////////////////////////////////
		passwordField=(InstancePassword)window.getSkinContentPane().findComponent("LOGON.password", InstancePassword.class);

		logonButton=(InstanceButton)window.getSkinContentPane().findComponent("LOGON.logon", InstanceButton.class);
		rememberBox=(InstanceCheckBox)window.getSkinContentPane().findComponent("LOGON.remember", InstanceCheckBox.class);
		// Starts checked, and showWindow later overwrites it from the active account's remembered
		// flag.
		rememberBox.setSelected(true);
	    
    	/////////////////////////////////////////////////
    	// Set focus to password
    	/////////////////////////////////////////////////
		passwordField.requestFocusInWindow();
		
	    populateAccounts(null);
		/////////////////////////////////////////////////
		// Look up a reference to the status label
		/////////////////////////////////////////////////
		InstanceLabel statusLabel = (InstanceLabel)window.getSkinContentPane().findComponent("LOGON.status", InstanceLabel.class);
		statusControl = new StatusControl(statusLabel);
		
		/////////////////////////////////////////////////
		// Register error status
		/////////////////////////////////////////////////
		Color errorColor = client.skin.resolveColor("Status.Error.Color", new Color(128,0,0));
		statusControl.registerIdentity(2, "error", errorColor);
	}
    
	/**
	 * Set status
	 */
	protected void showStatus(String message, boolean isError)
	{
		// Errors clear the plain status and appear as a timed message in the identity-2 error
		// colour. Other messages replace the status directly. Both kinds are also passed on as the
		// launcher's splash message.
		if (isError)
		{
			statusControl.setStatus("");
			statusControl.setTimedStatus(2, message);
		}
		else
		{
			statusControl.setStatus(message);
		}
		
		client.launcher.setSplashMessage(message);
	}
	

	/**
	 * Parses localUsers as colon-separated uids and drops our own. For example, "12:34:56" with
	 * local uid 34 gives [12, 56]. It then asks the server about those peers and resets any
	 * returned peer, other than ourselves and with clientType 0, whose tunnelling need differs
	 * from ours. Any Throwable, including a number that fails to parse, is printed and ends the
	 * method, so the logon still completes.
	 */
	private void redirectPeers(String localUsers)
	{
		try
		{
			ArrayList<Integer> UIDArray = new ArrayList<Integer>();
			StringTokenizer localUsersData = new StringTokenizer(localUsers, ":");
			int localUsersCount = localUsersData.countTokens();

			for (int i = 0; i < localUsersCount; i++) 
			{
				int UID = Integer.parseInt(localUsersData.nextToken());
				if(UID != client.getLocalUid()) UIDArray.add(UID);
			}
			
			// No server call is made when the list held only our own uid or nothing.
			if(UIDArray.size() > 0)
			{
				ServerResponse peerList = this.client.server.userRedirect(UIDArray);
				PulseResponse pr = (PulseResponse) peerList.getServerData();
				for (int i = 0; i < pr.peers.length; i++) 
				{
					if(pr.peers[i].UID == client.getLocalUid()) continue;
					if(pr.peers[i].clientType != 0) continue;
					
					String ipList = pr.peers[i].ipList;
					String[] addresses = AddressUtil.splitAddresses(ipList, false);
					// Only the second entry of the split address list is used as the peer's TCP
					// address.
					HostPort tcpAddress = new HostPort(addresses[1]);
					// Reset the peer when its tunnelling need differs from ours
					boolean needsTunnel = !client.isDirectConnection();
					// Example: on a direct connection needsTunnel is false. A peer with no direct
					// address and TCP port 443 gives useTunnel true, so the two differ and the
					// peer is reset.
					boolean useTunnel = !AddressUtil.hasDirectAddress(ipList) && tcpAddress.getPort() == 443;
					if (needsTunnel != useTunnel)
					{
						client.getPeerManager().resetPeerConnection(pr.peers[i].UID, null, false);
					}
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
	}

	protected String getFacebookPassword()
	{
		return AppProperties.getProperty("facebook_password", "");
	}
	
	
	/*** LOGON ***/
	public int logon(final UserAccount a, String password, boolean showStatus)
	{
		// In Facebook mode the stored property replaces the typed password, and that value is
		// later saved on the account.
		if(ClientContext.isFacebookMode())
			password = getFacebookPassword();
		
		if (showStatus) showStatus(client.skin.findStringTableEntry( "logon.Authenticating"),false); 
		ArrayList pcu = new ArrayList<>();
		ServerResponse successResponse = client.server.accountLogin(a.getId(), password, client.getClientInfo(), pcu, client.getNetworkSettings().getLoginMode(), true);
		
		// A -2029 reply is handled only when showStatus is true. The options dialog runs on the UI
		// thread through invokeAndWait, which blocks this worker until the dialog is disposed. Its
		// re-login reply, if there is one, then replaces the original.
		if ((showStatus)&&(successResponse.getErrorCode()==-2029))
		{
			final String passwordFinal=password;
			Toolbox.invokeAndWait(new Runnable()
			{
				public void run()
				{
					signoutDialog = new LogoutOptionsDialog(client, window ,a.getId(), passwordFinal);
					signoutDialog.showDialog();
					signoutDialog.disposeDialog();
				}
			});
			
			successResponse=signoutDialog.resolveResponse(successResponse);
		}
		
		LoginResponse lr = (LoginResponse) successResponse.getServerData();
	    // Success needs code 1 and both sessionID and privateID above zero, so code 1 with a zero
	    // id still counts as failure.
	    boolean success = successResponse.getErrorCode() == 1?true:false;
	    if(success) success = lr.sessionID > 0 && lr.privateID > 0 ? true : false;
	    if(success)
	    {
	    	/////////////////////////////////////////////////////////////
	    	// Update account session data
	    	/////////////////////////////////////////////////////////////
	    	int oldAct = client.accounts().activateAccount(a);
	    	
	    	a.setSessionId(lr.sessionID);
	    	a.setPrivateId(lr.privateID);
			a.setLoggedIn(true);
			a.setPassword(password);
	    	
	    	
			// Moves the account's folder from the old data directory to the current one. The old
			// copy is deleted only when copyDirectory reports success.
			if( FileTools.copyDirectory(client.getOldDataDirectory(), ClientContext.getDataDirectory(), Integer.toString(a.getId()) ))
			{
				FileTools.deleteDirectory(new File(client.getOldDataDirectory() + Integer.toString(a.getId()) ));
			}
	    	
	    	/////////////////////////////////////////////////////////////
	    	// Store values and configuration data
	    	/////////////////////////////////////////////////////////////
			client.accounts().releaseAccount(oldAct);
	    	client.getConfiguration().onLoginUserData(lr.values);
	    	client.getConfiguration().applyConfiguration(lr.configurationData);
	    	// The account's own node, which holds the zones it shares (as for any contact)
	    	PeerTree tree = a.getPeerTree();
	    	// The account's own node is added only if absent, so repeated logons do not duplicate
	    	// it.
	    	if (tree.findNodeByUid(a.getId()) == null)
	    		tree.addChild(tree.getPeersNode(), tree.createPeerNode(a.getUsername(), a.getId(), 0x16, true));
	    	try
	    	{
	    		// A failed zone load is printed and the logon continues.
	    		client.getZoneController().load();
	    	}
	    	catch (java.io.IOException e)
	    	{
	    		e.printStackTrace();
	    	}
	    	
	    	
	    	this.redirectPeers(lr.localUsers);
		
			/////////////////////////////////////////////////////////////
			// Mark always on top setting
			/////////////////////////////////////////////////////////////
			if (rememberBox!=null) a.setRemembered(rememberBox.isSelected());
			else a.setRemembered(true);
			client.launcher.setNativeAlwaysOnTop(a.isRemembered());
			
			/////////////////////////////////////////////////////////////
			// Clear password
			/////////////////////////////////////////////////////////////
			new SWOP(4, passwordField, "", true).go();
			
			client.getPeerManager().resetConnections(false);
			a.getAccountData().load();

	    }
	    else
	    {
			if (showStatus)
			{
				// A -2029 reply that remains after resolveResponse clears the status instead of
				// showing an error string.
				if (successResponse.getErrorCode()!=-2029)
				{
					showStatus(successResponse.getErrorString(), true);
				}
				else showStatus("", false);
	    	}
	    }
		// Returns the raw server code, or 0 when code 1 came without valid ids; LogonThread treats 1 as success.
		return(!success && successResponse.getErrorCode()==1 ? 0 : successResponse.getErrorCode());
	}
	
	
	/*** LOGON THREAD ***/
	private class LogonThread extends Thread
	{
		private LogonThread()
		{
			super();
			this.setName("Logon worker thread");
		}
		
		public void run()
		{
			int index;
			UserAccount a;
			try
			{
				/////////////////////////////////////////////////
				// Validate password
				/////////////////////////////////////////////////
	        	String password = new String(passwordField.getPassword());
	        	// An empty password returns silently, and the finally block still re-enables the
	        	// button.
	        	if(password.length() == 0) return;
	        	
	        	/////////////////////////////////////////////////
	        	// Find which account to log in as
	        	/////////////////////////////////////////////////
            	index=accountBox.getSelectedIndex()+1;
	        	// A combo index of -1 (nothing selected) becomes 0 and is rejected with a status
	        	// message.
	        	if (index<1)
	        	{
	        		statusControl.setStatus(client.skin.findStringTableEntry("logon.No_account_has_been"));
	        		return;
	        	}
            	a=client.accounts().getAccount(index);
            	
            	/////////////////////////////////////////////////
            	// Try logon
            	/////////////////////////////////////////////////
            	if (logon(a, password, true)==1)
            	{
            		// Set before the hide request, so the windowHide listener reports success to
            		// the launcher.
            		logonSucceeded=true;
					showStatus("", false);
					new SWOP(18, window, Boolean.FALSE, true).go();
            	}
			}
			finally
			{
            	/////////////////////////////////////////////////
            	// Re-enable button
            	/////////////////////////////////////////////////
            	// Cleared first, before the button re-enable is issued.
            	logonInProgress=false;
				new SWOP(2, logonButton, Boolean.TRUE, true).go();
			}
		}
	}

}
