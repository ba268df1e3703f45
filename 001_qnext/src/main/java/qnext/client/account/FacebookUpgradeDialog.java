/*
 * Asks the user for a new password twice in a skinned dialog and keeps it only once both entries
 * pass the checks. The constructor builds the window and looks up the password, confirm and status
 * controls, and showDialog then displays it. When the skin reports an "ok" action, parseAction
 * reads both fields and validatePasswords asks findPasswordError for the first failing rule, which
 * is shown as a timed error. Only a passing pair is stored for getPassword, and that pair also
 * hides the dialog.
 */
package qnext.client.account;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePassword;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JFrame;

import qnext.client.server.ClientContext;

public final class FacebookUpgradeDialog implements ApplicationCallback
{
	private SkinDialog dialog = null;
	private ClientContext client;
	
	private InstancePassword passwordField = null;
	private InstancePassword confirmField = null;
	
	private StatusControl statusControl = null;
	/**
	 * Stays null until a pair passes validation, so a caller reading getPassword after the dialog
	 * was closed another way gets null.
	 */
	private String password = null;

    public FacebookUpgradeDialog(ClientContext client)
    {
    	Skin.validateThread();

    	this.client=client;
    	
		try
		{
			// An exception raised before the SkinDialog is created leaves dialog null, and
			// showDialog checks for that.
			buildDialog();
		}
		catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Show the dialog window
     */
    public void showDialog()
    {
    	Skin.validateThread();
    	
		if (dialog!=null)
		{
	    	dialog.setVisible(true);
	    	dialog.toFront();
		}
    }
    
    public String getPassword() { return password; }
    
    /**
     * Respond to user events
     */
    public void parseAction(InstanceQuery q, String[] parsedValue, int parsedIndex)
    {
    	Skin.validateThread();
    	String password = null;
    	String confirm = null;
    	
    	// The action name is in parsedValue[2], so parses with three or fewer entries are ignored.
    	if (parsedIndex>2)
    	{
    		if(parsedValue[2].equalsIgnoreCase("ok"))
        	{
    			// Both fields are read fresh on each "ok", so a failed attempt can be corrected
    			// and resubmitted without reopening the dialog.
    			password = new String(passwordField.getPassword());
    			confirm  = new String(confirmField.getPassword());
    			if(validatePasswords(password, confirm))
    			{
    				this.password = password;
    				dialog.setVisible(false);
    			}
        	}
    	}
    }
    
    
    /*** UI INTERNALS ***/
    
	/**
	 * Build the application window
	 * @throws Exception
	 */
	private void buildDialog() throws Exception
	{
		JFrame pframe = client.getMainFrame();
		KeyboardFocusManager kbm = KeyboardFocusManager.getCurrentKeyboardFocusManager();;
		Window w = kbm.getActiveWindow();
		// The dialog is parented to the active window when that is a JFrame, and to the client's
		// main frame otherwise.
		if(w instanceof JFrame) pframe = (JFrame) w;
		
		dialog=new SkinDialog(client.skin,this, pframe, "FACEBOOK_UPGRADE", true,null);
		int id = client.nativeSupport.getWindowHandle(dialog.getTitle());
	    client.nativeSupport.setControlMenu(id,true,false);
		
		/////////////////////////////////////////////////
		// Find password box
		/////////////////////////////////////////////////
		passwordField=(InstancePassword)dialog.getSkinContentPane().findComponent("FACEBOOK_UPGRADE.password", InstancePassword.class);
		confirmField =(InstancePassword)dialog.getSkinContentPane().findComponent("FACEBOOK_UPGRADE.confirm",  InstancePassword.class);
	    
    	/////////////////////////////////////////////////
    	// Set focus to password
    	/////////////////////////////////////////////////
		passwordField.requestFocusInWindow();

		/////////////////////////////////////////////////
		// Look up a reference to the status label
		/////////////////////////////////////////////////
		InstanceLabel statusLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("FACEBOOK_UPGRADE.status", InstanceLabel.class);
		statusControl = new StatusControl(statusLabel);
		
		/////////////////////////////////////////////////
		// Register error status
		/////////////////////////////////////////////////
		Color errorColor = client.skin.resolveColor("Status.Error.Color", new Color(128,0,0));
		// Identity 2 is the error style that showTimedMessage posts with.
		statusControl.registerIdentity(2, "error", errorColor);
	}
	
    
	/**
	 * Set status
	 */
	public void showTimedMessage(String message)
	{
		if(statusControl != null)
		{
			// The plain status is cleared first, so only the timed error, in the colour registered
			// as identity 2, remains visible.
			statusControl.setStatus("");
			statusControl.setTimedStatus(2, message);
		}
	}

	/**
	 * Set status to message
	 */
	protected void showMessage(String message)
	{
		if(statusControl != null)
		{
			statusControl.setStatus(message);
		}
	}
	
	protected boolean validatePasswords(String password, String confirm)
	{
		String errorMessage = findPasswordError(password, confirm);
		if(errorMessage != null)
		{
			this.showTimedMessage(errorMessage);
			return false;
		}
		return true;
	}
	
	private String findPasswordError(String password, String confirm)
	{
		// The rules are checked in order: password length, then confirm length, then equality.
		// Only the first failure is reported. Lengths from 6 to 32 inclusive pass. For a
		// 5-character password the string-table text has %1 replaced by 6 and %2 by 32.
		if ((password.length()<6)||(password.length()>32))
		{
			return Toolbox.replaceAll(Toolbox.replaceAll(client.skin.findStringTableEntry("create.Password_length"),"%1",Integer.toString(6)),"%2", Integer.toString(32));
		}
		else if ((confirm.length()<6)||(confirm.length()>32))
		{
			return Toolbox.replaceAll(Toolbox.replaceAll(client.skin.findStringTableEntry("create.Confirm_length"),"%1",Integer.toString(6)),"%2", Integer.toString(32));
		}
		else if (!password.equals(confirm))
		{
			return client.skin.findStringTableEntry("create.Password_and_Confirmation");
		}
		// A null result means both entries are valid, and validatePasswords returns true.
		return null;
	}
}
