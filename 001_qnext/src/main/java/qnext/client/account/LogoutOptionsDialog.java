/*
 * Resolves a login refused with -2029 by offering to sign the other session out and log in again.
 * LogonDialog creates this dialog on the UI thread, shows it, disposes it and then reads
 * resolveResponse. An "ok" action while the sign-out button is enabled disables both buttons and
 * starts SignoutThread. That thread retries shutdownSelf and, once that succeeds, retries
 * accountLogin, each within timeoutMillis. After a successful re-login signedOut is set and the
 * dialog is hidden, and the buttons are re-enabled however the worker ends.
 */
package qnext.client.account;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.skin.StatusControl;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JFrame;

import qnext.client.internal.ServerResponse;
import qnext.client.server.ClientContext;

public class LogoutOptionsDialog implements ApplicationCallback
{
	/**
	 * Time limit for each retry loop in SignoutThread. With 1.5-second pauses and fast server
	 * calls, this allows at most ten attempts per loop.
	 */
	private static final int timeoutMillis = 15000;
	
	private ClientContext client = null;
	private SkinDialog dialog = null;
	private ServerResponse loginResponse;
	
	private int accountId;
	/**
	 * LogonDialog passes the account password here, and both shutdownSelf and the re-login send
	 * it.
	 */
	private String sessionKey;
	
	private StatusControl statusControl = null;
	private InstanceButton signoutButton;
	private InstanceButton cancelButton;

	/**
	 * Set only after a re-login with code 1, which lets the hide go ahead even though the buttons
	 * may still be disabled.
	 */
	private boolean signedOut = false;
	
    public LogoutOptionsDialog(ClientContext client, JFrame mainWindow,int accountId, String sessionKey)
    {
    	this.client = client;
    	this.accountId = accountId;
    	this.sessionKey = sessionKey;

		try
		{
			buildDialog(mainWindow);
		}
		catch (Exception ex) { ex.printStackTrace(); }
		
		dialog.addSkinFrameListener(new SkinFrameAdapter()
		{
			public boolean windowHide()
			{
				// Returns false only while the worker has the buttons disabled and no re-login has
				// succeeded yet.
				return (signedOut || signoutButton.isEnabled());
			}
		} );

	}
    
	protected ServerResponse resolveResponse(ServerResponse originalResponse)
    {
    	// Returns the worker's last login reply even if that reply failed. The original response
    	// comes back only when no re-login was attempted, for example after Cancel or a sign-out
    	// timeout.
    	ServerResponse result=loginResponse;
    	if (result==null) result=originalResponse;
    	return(result);
    }
    
    protected void showDialog()
    {
    	if (dialog!=null) dialog.setVisible(true);
    	
    }
    
    protected void disposeDialog()
    {
    	if (dialog!=null) dialog.dispose();
    }
	/**
	 * Build the Dialog window
	 * @param mainWindow the parent window
	 * @throws Exception
	 */
	void buildDialog(JFrame mainWindow) throws Exception
	{
		dialog=new SkinDialog(client.skin,this, mainWindow,"LOGOPTIONS",true,null);
		
		/////////////////////////////////////////////////
		// Find dialog buttons
		/////////////////////////////////////////////////
		signoutButton=(InstanceButton)dialog.getSkinContentPane().findComponent("LOGOPTIONS.signout", InstanceButton.class);
		cancelButton =(InstanceButton)dialog.getSkinContentPane().findComponent("Cancel", InstanceButton.class);
		/////////////////////////////////////////////////
		// Look up a reference to the status label
		/////////////////////////////////////////////////
		InstanceLabel statusLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
		statusControl = new StatusControl(statusLabel);
		
		/////////////////////////////////////////////////
		// Register error status
		/////////////////////////////////////////////////
		Color errorColor = client.skin.resolveColor("Status.Error.Color", new Color(128,0,0));
		statusControl.registerIdentity(2, "error", errorColor);
		
	}

	private void setButtonsEnabled(boolean enabled)
	{
		new SWOP(2, signoutButton, Boolean.valueOf(enabled), true).go();
		new SWOP(2, cancelButton, Boolean.valueOf(enabled), true).go();
	}
	/**
	 * Respond to user events
	 */
	public void parseAction(InstanceQuery q, String[] parsedValue, int parsedIndex)
	{
		if (parsedIndex>2)
		{
	    	// The enabled check stops a second worker from starting while one is still running.
	    	if ((parsedValue[2].equalsIgnoreCase("ok"))&&(signoutButton.isEnabled()))
	    	{
	    		setButtonsEnabled(false);
	    		SignoutThread signout = new SignoutThread();
	    		signout.start();
	    	}
	    	// Cancel leaves the dialog as its close box does, back to the log-on window
	    	else if (parsedValue[2].equalsIgnoreCase("cancel")) dialog.setVisible(false);
		}

	}
	
	private void showStatus(String message, boolean isError)
	{
		if (isError)
		{
			statusControl.setStatus("");
			statusControl.setTimedStatus(2, message);
		}
		else
		{
			statusControl.setStatus(message);
		}
	}
	
	
	private class SignoutThread extends Thread
	{
		private SignoutThread()
		{
			super();
			this.setName("Signout worker thread");
		}
		
		public void run()
		{
			ServerResponse r;
			boolean doneSignout=false;
			boolean doneLogin=false;
			
			try
			{
				// Holding this thread's own monitor is what allows this.wait(1500) to serve as a
				// 1.5-second pause before each attempt.
				synchronized(this)
				{
	            	showStatus(client.skin.findStringTableEntry( "logoptions.1"), false);

	            	long start=System.currentTimeMillis();
	            	while ((System.currentTimeMillis()-start)<timeoutMillis)
	            	{
		        		try { this.wait(1500); } catch (InterruptedException intex) { }
		            	// Retried until the reply code is 1 or 15 seconds have passed since the
		            	// loop began.
		            	r=client.server.shutdownSelf(accountId, sessionKey);
		            	if (r.getErrorCode()==1)
		            	{
		            		doneSignout=true;
		            		break;
		            	}
	            	}
	            	
	            	if (doneSignout==true)
	            	{
	                	showStatus("",false);
	            		
	                	showStatus(client.skin.findStringTableEntry( "logoptions.3"), false);

	                	start=System.currentTimeMillis();
	            		while ((System.currentTimeMillis()-start)<timeoutMillis)
	            		{
	            			try { this.wait(1500); } catch (InterruptedException intex) { }
	                		
	            			// Every attempt overwrites loginResponse, so after a timeout it holds
	            			// the last failed reply for resolveResponse.
	            			loginResponse=client.server.accountLogin(accountId, sessionKey, client.getClientInfo(), new ArrayList<>(), client.getNetworkSettings().getLoginMode(), true);
	                		if (loginResponse.getErrorCode()==1)
	                		{
	    	                	doneLogin=true;
	    	                	break;
	                		}
	               		}

	            		if (doneLogin==true)
	            		{
    	                	showStatus("",false);
	            			signedOut=true;
			    			new SWOP(0, dialog, Boolean.FALSE, true).go();
	            		}
		            	else showStatus(client.skin.findStringTableEntry( "logoptions.4"), true);
	            	}
	            	else showStatus(client.skin.findStringTableEntry( "logoptions.2"), true);
				}
			}
			finally
			{
				// Runs however the worker ends, so the buttons come back even after an exception.
				setButtonsEnabled(true);
			}
		}
		
	}
	
}
