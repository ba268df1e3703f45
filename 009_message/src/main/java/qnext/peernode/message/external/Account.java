/*
 * Runs the skinned dialog that creates a new external protocol account or edits an existing one. A
 * constructor takes either an existing client, copying its description, or a protocol and subtype
 * with a blank description. jbInit then finds the widgets and init fills them. parseAction handles
 * two buttons. The connection-settings button edits only the working copy in activeDescription. OK
 * disables the dialog and starts a ConnectThread, which validates in its constructor and applies
 * the changes and saves the configuration on its own thread. When verify is set, the thread
 * connects and waits for a listener callback before the dialog is re-enabled.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePassword;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;

import javax.swing.JFrame;

import qnext.services.api.PeerMenuAPI;

/**
 * External client account integration dialog.
 */
public class Account implements ApplicationCallback
{
	private InstanceLabel instanceTitle=null;
	private InstanceLabel instanceHelp=null;
	private InstanceTextField instanceUser=null;
	private InstancePassword instancePassword=null;
	private InstanceCheckBox instanceAuto=null;
	private InstanceCheckBox instanceReconnect=null;
	private InstanceQuery instanceOK=null;
	private InstanceQuery instanceConnectSettings=null;
	private StatusControl statusControl=null;
	/**
	 * Set on the UI thread by parseAction and cleared in ConnectThread's finally block, so a
	 * second OK or settings click is ignored while a connect runs.
	 */
	private volatile boolean connecting=false;
	private SkinDialog dialog=null;
	private PeerMenuAPI api=null;
	private ExternalClientManager manager=null;
	private ExternalClient client=null;
	private int protocol=0;
	private int subtype=0;
	/**
	 * When true, OK attempts a live connection and closes the dialog only once that connection
	 * succeeds.
	 */
	private boolean verify=true;
	/**
	 * Written by the ConnectThread constructor from validateCredentials and cleared by getClient
	 * when manager.add returns null; read by ConnectThread.run.
	 */
	private boolean valid;
	/**
	 * Working copy of the connection settings; ConnectSettings edits land here and reach a client
	 * only in getClient, so an existing client is untouched until OK.
	 */
	private ProtocolDescription activeDescription;

	public Account(ExternalClientManager manager,JFrame frame,ExternalClient client,boolean verify)
		{
		// Every UI-facing entry point calls validateThread first, so these must be called on the
		// skin's UI thread.
		Skin.validateThread();
		this.manager=manager;
		this.client=client;
		this.protocol=client.getProtocol();
		this.subtype=client.getSubProtocol();
		this.verify=verify;
		activeDescription=client.getDescription().copy();
		initialize(frame);
		}

	public Account(ExternalClientManager manager,JFrame frame,int protocol,int subtype,boolean verify)
		{
		Skin.validateThread();
		this.manager=manager;
		this.protocol=protocol;
		this.subtype=subtype;
		this.verify=verify;
		// A new account starts with empty username and password and both flags false.
		activeDescription=new ProtocolDescription(protocol,subtype,"","",false,false);
		initialize(frame);
		}

	private void initialize(JFrame frame)
		{
		this.api=manager.getAPI();
		// Exceptions from jbInit are printed and dropped, which can leave dialog null; show checks
		// for that.
		try
			{
			jbInit(frame);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}

	public void show()
		{
		Skin.validateThread();
		if (dialog!=null)
			{
			dialog.setVisible(true);
			// The dialog is disposed as soon as setVisible returns.
			dialog.dispose();
			}
		}

	@Override
	public void parseAction(InstanceQuery instance,String[] actionChain,int count)
		{
		Skin.validateThread();
		if (count>2)
			{
			if (actionChain[2].equalsIgnoreCase("connection") && !connecting)
				{
				// Settings are editable for a new account or when the client's connect handler
				// reports 1, the same case in which init leaves the password enabled.
				boolean editable=(client==null || client.getConnectHandler().isConnected()==1);
				ProtocolDescription desc=new ConnectSettings(manager,dialog.getFrame(),activeDescription,editable).show();
				// A null result leaves the settings unchanged; otherwise only the connection part
				// is copied into the working copy.
				if (desc!=null)
					activeDescription.copyConnection(desc);
				}
					
			if (actionChain[2].equalsIgnoreCase("ok") && !connecting)
				{
				// The flag is set and the dialog disabled before the thread starts; the
				// ConnectThread constructor then runs validation here on the UI thread.
				connecting=true;
				dialog.setEnabled(false);
				new ConnectThread().start();
				}
			}
		}

	/*-- Either create a new client, or update the existing one ----*/

	private ExternalClient getClient(String username,String password)
		{
		// An existing client always gets the checkbox flags and connection settings, even when it
		// is then left alone because isConnected is not 1.
		if (client!=null)
			{
			//-- Update the existing client

			client.setAutoConnect(instanceAuto.isSelected());
			client.setReconnect(instanceReconnect.isSelected());
			client.getDescription().copyConnection(activeDescription);
			if (client.getConnectHandler().isConnected()!=1)
				return(null);
			// The password is replaced only when it differs from the stored one.
			if (!password.equals(client.getPassword()))
				client.setNewPassword(password);
			return(client);
			}
		else
			{
			//-- Create the new client

			final ProtocolDescription header=new ProtocolDescription(protocol,subtype,username,password,instanceAuto.isSelected(),instanceReconnect.isSelected());
			// The new description takes the working connection settings; a null from manager.add
			// clears valid, and run then shows error 5.
			header.copyConnection(activeDescription);
			ExternalClient nclient=manager.add(header,false);
			if (nclient!=null)
				{
				// ensureVisible and initialize run only for a client that was actually added.
				manager.ensureVisible(nclient);
				nclient.initialize();
				}
			else
				valid=false;
			return(nclient);
			}
		}

	private boolean displayValidateError(String template,InstanceQuery focus)
		{
		statusControl.setStatus("");
		// Identity 2 is the error style registered in jbInit.
		statusControl.setTimedStatus(2,api.skin.getSkin().findStringTableEntry(template));
		// Always returns false, so callers can return its result as the validation outcome.
		focus.getBaseComponent().requestFocusInWindow();
		return(false);
		}

	private boolean validateCredentials(String username,String password)
		{
		Skin.validateThread();
		// An empty password is reported before an empty username: with both empty, focus goes to
		// the password field.
		if (password.length()==0 || username.length()==0)
			return(displayValidateError("protocol.acct.error.1",(password.length()==0?instancePassword:instanceUser)));

		//-- Test for a duplicate entry

		if (client==null)
			{
			// The duplicate check applies only to new accounts; when editing, the username field
			// is disabled.
			ExternalClient nclient=manager.find(protocol,username);
			if (nclient!=null)
				return(displayValidateError("protocol.acct.error.3",instanceUser));
			}

		//-- These protocols require the username in email format

		if ((protocol==30 || protocol==40) && !Toolbox.isValidEmail(username))
			return(displayValidateError("protocol.acct.error.4",instanceUser));
		return(true);
		}

	private ExternalClient apply(String username,String password)
		{
		try
			{
			return(getClient(username,password));
			}
		finally
			{
			// The configuration is written in finally, so it is saved even if getClient throws.
			api.writeConfiguration();
			}
		}

	protected static void setProtocolImageIcon(SkinDialog dialog,int protocol,int subtype)
		{
		Skin.validateThread();
		InstanceImage instanceImage=(InstanceImage)dialog.getSkinContentPane().findComponent("PROTOCOL.icon",InstanceImage.class);
		instanceImage.setIcon(ExternalClientStatics.getProtocolIcon(protocol,subtype));
		}

	private void init()
		{
		String acctName="";
		String password="";
		boolean auto=true;
		boolean reconnect=true;
		final String pname=ExternalClientStatics.getProtocolName(protocol,subtype);

		// The connection-settings button is shown only for protocol 50.
		instanceConnectSettings.getBaseComponent().setVisible(protocol==50);

		if (client!=null)
			{
			acctName=client.getUsername();
			password=client.getPassword();
			auto=client.getAutoConnect();
			reconnect=client.getReconnect();

			instanceUser.setEnabled(false);
			// When the connect handler reports anything other than 1, the password is locked too
			// and focus moves to OK.
			if (client.getConnectHandler().isConnected()!=1)
				{
				instancePassword.setEnabled(false);
				instanceOK.getBaseComponent().requestFocusInWindow();
				String str=api.skin.getSkin().findStringTableEntry("protocol.acct.help.connected");
				instanceHelp.setText(Toolbox.replaceAll(str,"%1",pname));
				}
			else
				{
				instancePassword.requestFocusInWindow();
				// Protocol 52 uses its own help text key, both here and when creating.
				String str=api.skin.getSkin().findStringTableEntry((protocol!=52?"protocol.acct.help.edit":"protocol.acct.help.edit.facebook"));
				instanceHelp.setText(Toolbox.replaceAll(str,"%1",pname));
				}
			}
		else
			{
			instanceUser.requestFocusInWindow();
			String str=api.skin.getSkin().findStringTableEntry((protocol!=52?"protocol.acct.help.create":"protocol.acct.help.create.facebook"));
			instanceHelp.setText(Toolbox.replaceAll(str,"%1",pname));
			}

		String str=api.skin.getSkin().findStringTableEntry("protocol.acct.Header");
		instanceTitle.setText(Toolbox.replaceAll(str,"%1",pname));

		// The fields are filled last; a new account gets empty text and both checkboxes selected.
		instancePassword.setText(password);
		instanceUser.setText(acctName);
		instanceAuto.setSelected(auto);
		instanceReconnect.setSelected(reconnect);
		}

	private void jbInit(JFrame frame)
		throws Exception
		{
		// With no frame given, the skin's frame 0 owns the dialog.
		if (frame==null)
			frame=api.skin.getFrame(0);

		dialog=new SkinDialog(api.skin.getSkin(),this,frame,"PROTOCOL_ACCT",true,null);
		setProtocolImageIcon(dialog,protocol,subtype);

		instanceTitle=(InstanceLabel)dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.title",InstanceLabel.class);
		instanceHelp=(InstanceLabel)dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.help",InstanceLabel.class);
		instanceUser=(InstanceTextField)dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.username",InstanceTextField.class);
		instancePassword=(InstancePassword)dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.password",InstancePassword.class);
		instanceAuto=(InstanceCheckBox)dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.auto",InstanceCheckBox.class);
		instanceReconnect=(InstanceCheckBox)dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.reconnect",InstanceCheckBox.class);
		instanceOK=dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.OK");
		instanceConnectSettings=dialog.getSkinContentPane().findComponent("PROTOCOL_ACCT.connect.settings");

		InstanceLabel statusInstance=(InstanceLabel)dialog.getSkinContentPane().findComponent("Status",InstanceLabel.class);
		// The status control is built only when a Status label exists; identity 2 uses the skin's
		// error colour, or dark red (128,0,0) by default.
		if (statusInstance!=null)
			{
			statusControl=new StatusControl(statusInstance);
			Color color=api.skin.getSkin().resolveColor("Status.Error.Color",new Color(128,0,0));
			statusControl.registerIdentity(2,"error",color);
			}

		// init runs after all lookups because it reads and fills every widget found above.
		init();
		}

	/**
	 * Bridges the connect attempt and its callbacks through this object's monitor. run holds the
	 * monitor and waits, which releases it, so the synchronized callbacks can enter, set resolved
	 * and wake it.
	 */
	private class ConnectThread
		extends Thread
		implements ExternalClientConnectListener
		{
		private String password;
		private String username;
		private ExternalClient nclient;
		private boolean resolved=false;

		public ConnectThread()
			{
			username=instanceUser.getText();
			password=new String(instancePassword.getPassword());
			// Validation runs in the constructor, on the thread that calls parseAction, and stores
			// its result in the outer valid.
			valid=validateCredentials(username,password);
			}

		@Override
		public synchronized void connectionFailed(ExternalClient pclient)
			{
			statusControl.setStatus("");
			statusControl.setTimedStatus(2,api.skin.getSkin().findStringTableEntry("protocol.acct.error.2"));
			// A new account whose first connect fails is removed from the manager again; an edited
			// account is kept.
			if (client==null)
				manager.remove(protocol,nclient.getUsername());
			resolved=true;
			notifyAll();
			}

		@Override
		public synchronized void connectionSucceeded(ExternalClient client)
			{
			statusControl.setStatus(api.skin.getSkin().findStringTableEntry("protocol.acct.msg.account"));
			new SWOP(SWOP.VISIBLE,dialog,Boolean.FALSE,true).go();
			resolved=true;
			notifyAll();
			}

		@Override
		public void disconnectSucceeded(ExternalClient client)
			{
			//-- QQ: possibly display a message?
			}

		@Override
		public void disconnectFailed(ExternalClient client)
			{
			//-- QQ: possibly display a message?
			}

		@Override
		public synchronized void run()
			{
			try
				{
				if (!valid)
					return;
				// apply can clear valid through getClient when the manager refuses the new
				// account.
				nclient=apply(username,password);
				if (!valid)
					{
					statusControl.setStatus("");
					statusControl.setTimedStatus(2,api.skin.getSkin().findStringTableEntry("protocol.acct.error.5"));
					return;
					}

				/*-- The panels using this pool will display the appropriate errors ----*/

				if (nclient!=null)
					nclient.getAdminHandler().setDisplayErrors(false);
				if (nclient==null)
					new SWOP(SWOP.VISIBLE,dialog,Boolean.FALSE,true).go();
				else
					{
					if (verify)
						{
						statusControl.setStatus(api.skin.getSkin().findStringTableEntry("protocol.acct.msg.establishing"));
						nclient.getConnectHandler().connect(this);

						// The loop runs until a connection callback sets resolved; interrupts are
						// ignored and the loop simply waits again.
						while (!resolved)
							try
								{
								wait();
								}
							catch (InterruptedException e)
								{
								}
						}
					else
						new SWOP(SWOP.VISIBLE,dialog,Boolean.FALSE,true).go();
					}
				}
			finally
				{
				// Runs on every exit, including early returns, so the dialog is always re-enabled
				// and OK works again.
				connecting=false;
				new SWOP(SWOP.WINDOW_ENABLED,dialog,Boolean.TRUE,true).go();
				if (nclient!=null)
					nclient.getAdminHandler().setDisplayErrors(true);
				}
			}
		}
}
