/*
 * Gives callers instant-message operations of a MessageNode parent, both as typed methods and as
 * the string-keyed perform dispatcher. The constructor and each public method first check
 * QnextPermission "instantMessageAPI". This needs an installed security manager, or
 * System.getSecurityManager() returns null and the call throws NullPointerException. Message sends
 * and posts are wrapped in runnables handed to Toolbox.invokeLater, so the parent's chat work runs
 * later rather than on the caller's thread. Account commands go to the parent's
 * ExternalClientManager, and every method casts parent to MessageNode, so the menu given here must
 * be one.
 */
package qnext.peernode.message;

import com.zalrelix.utility.QnextPermission;
import com.zalrelix.utility.Toolbox;

import java.util.Date;

import javax.swing.JFrame;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.implement.PeerNodeMenu;
import qnext.peernode.message.external.Account;
import qnext.peernode.message.external.ExternalClient;
import qnext.peernode.message.external.ExternalClientManager;
import qnext.peernode.message.external.ProtocolDescription;
import qnext.peernode.message.external.ToolEventHandler;
import qnext.services.peernode.PeerNodeWrapper;

/***********************************
 *	This class provides an interface between the menu and 
 *	its parent peer node.
 */

public final class InstantMessageAPI extends PeerNodeAPI
{
	public InstantMessageAPI(PeerNodeMenu parent)
	{
		super(parent);
		// The check runs after super(parent), so a caller lacking the permission gets a
		// SecurityException only once the base constructor has run.
		System.getSecurityManager().checkPermission(new QnextPermission("instantMessageAPI"));
	}
	
	/**
	 * The node is looked up at once on the caller's thread, but the chat window is fetched inside
	 * the runnable.
	 */
	public void sendMessage(final int UID, final String message, final boolean history, final long age, final boolean carbon, final int carbonUID)
	{
		System.getSecurityManager().checkPermission(new QnextPermission("instantMessageAPI"));
		
		//Get the node for the UID:
		final PeerNodeWrapper node = ((MessageNode)parent).getPeerMenuAPI().getNode(UID);
		
		//Send the text through the node's chat window on the Swing thread:
		Runnable onSwing = new Runnable()
		{ public void run()
			{
				InstantMessageCenter center = ((MessageNode)parent).processInstantMessage(node, false);
				// A null center means no chat window was produced, and the text is then dropped
				// without any error.
				if(center != null) center.sendText(message, history, age, carbon, carbonUID);
			}
		};
		Toolbox.invokeLater(onSwing);
	}
		
	public void postWebMessage(final int UID, final int sendUID, final int type, final long time)
	{
		System.getSecurityManager().checkPermission(new QnextPermission("instantMessageAPI"));
					
			Runnable onSwing = new Runnable()
			{ public void run()
				{
					// Builds a message with empty text and the caller's type. A time of 0 means
					// stamp it now through setMessageTime. Any other value is taken as
					// milliseconds since the epoch, so 1000 gives one second past it.
					MessageWrapper wrapper = new MessageWrapper("", type, 0, 0, false, 0, null);
					if(time == 0) MessageWrapperAPI.setMessageTime(wrapper);
					else wrapper.messageTime = new Date(time);
					((MessageNode)parent).postWebMessage(UID, sendUID, wrapper);
				}
			};
			Toolbox.invokeLater(onSwing);
	}
	
	public void postWebMessage(final int UID, final int sendUID, final String msg, final long time, final boolean carbon, final int carbonUID)
	{
		System.getSecurityManager().checkPermission(new QnextPermission("instantMessageAPI"));
					
			Runnable onSwing = new Runnable()
			{ public void run()
				{
					// Text posts use type 1, with the same time rule as the typed overload: 0
					// stamps the current time.
					MessageWrapper wrapper = new MessageWrapper(msg, 1, 0, 0, carbon, carbonUID, null);
					if(time == 0) MessageWrapperAPI.setMessageTime(wrapper);
					else wrapper.messageTime = new Date(time);
					((MessageNode)parent).postWebMessage(UID, sendUID, wrapper);
				}
			};
			Toolbox.invokeLater(onSwing);
	}
	
	public Object perform(Object[] params)
	{
		System.getSecurityManager().checkPermission(new QnextPermission("instantMessageAPI"));
		// params[0] names the command, and each branch reads fixed positions after it. A missing
		// slot throws ArrayIndexOutOfBoundsException, a wrong type throws ClassCastException, and
		// a null where a primitive is unboxed throws NullPointerException. An unknown command does
		// nothing and returns null.
		String cmd = (String)params[0];
		if(cmd.equals("initializeAccounts"))
			((MessageNode)parent).getExternalClientManager().autoConnect();
		else if(cmd.equals("queryAccount"))
			return ((MessageNode)parent).getExternalClientManager().toArray();
		else if(cmd.equals("removeAccount"))
		{
			ExternalClient cs = (ExternalClient)params[1];
			((MessageNode)parent).getExternalClientManager().remove(cs.getProtocol(), cs.getUsername());
		}
		else if(cmd.equals("removeAccountByLogin"))
		{
			int protocol = (Integer)params[1];
			String username = (String)params[2];
			((MessageNode)parent).getExternalClientManager().remove(protocol, username);
		}
		else if(cmd.equals("addFriend"))
		{
			JFrame frame = (JFrame)params[1];
			ExternalClient cs = (ExternalClient)params[2];
			ToolEventHandler.showAddFriend(frame, ((MessageNode)parent).getExternalClientManager(), cs, null);
		}
		else if(cmd.equals("editAccount"))
		{
			JFrame frame = (JFrame)params[1];
			ExternalClient cs = (ExternalClient)params[2];
			boolean verify = (Boolean)params[3];
			new Account(((MessageNode)parent).getExternalClientManager(),frame, cs, verify).show();
		}
		else if(cmd.equals("addAccount"))
		{
			JFrame frame = (JFrame)params[1];
			String name = (String)params[2];
			boolean verify = (Boolean)params[3];
			// Both values come from the display name. A negative protocol means the name was not
			// recognised, and then no Account dialog opens.
			int protocol = ExternalClientManager.nameToProtocol(name);
			int subtype = ExternalClientManager.nameToSubtype(name);
			if(protocol >= 0)
				new Account(((MessageNode)parent).getExternalClientManager(), frame, protocol, subtype, verify).show();
		}
		else if(cmd.equals("sendMessage"))
		{
			int UID = (Integer)params[1];
			String msg = (String)params[2];
			boolean history = (Boolean)params[3];
			long age = (Long)params[4];
			boolean carbon = (Boolean)params[5];
			int carbonUID = (Integer)params[6];
			sendMessage(UID, msg, history, age, carbon, carbonUID);
		}
		else if(cmd.equals("postMessage"))
		{
			int UID = (Integer)params[1];
			int sendUID = (Integer)params[2];
			String msg = (String)params[3];
			long time = (Long)params[4];
			boolean carbon = (Boolean)params[5];
			int carbonUID = (Integer)params[6];
			postWebMessage(UID, sendUID, msg, time, carbon, carbonUID);
		}
		else if(cmd.equals("postMessageType"))
		{
			int UID = (Integer)params[1];
			int sendUID = (Integer)params[2];
			int type = (Integer)params[3];
			long time = (Long)params[4];
			postWebMessage(UID, sendUID, type, time);
		}
		else if(cmd.equals("loadAccount"))
		{
			// loadAccount expects at least 13 entries. Entries 1–6 are required by the
			// descriptor's constructor.
			ProtocolDescription d = new ProtocolDescription(((Integer)params[1]).intValue(),
			((Integer)params[2]).intValue(),
			(String)params[3],
			(String)params[4],
			((Boolean)params[5]).booleanValue(),
			((Boolean)params[6]).booleanValue());
			// Entries 7–12 are optional overrides, and a null leaves the value the descriptor was
			// built with.
			if(params[7] != null) d.server = (String)params[7];
			if(params[8] != null) d.port = (Integer)params[8];
			if(params[9] != null) d.resource = (String)params[9];
			if(params[10] != null) d.useSecure = (Boolean)params[10];
			if(params[11] != null) d.requireSecure = (Boolean)params[11];
			if(params[12] != null) d.useXMPP = (Boolean)params[12];
			ExternalClient client = ((MessageNode)parent).getExternalClientManager().add(d, true);
			// initialize runs only when add returns a client, so a null result leaves nothing
			// connected.
			if(client != null) client.initialize();
		}
		// Only queryAccount returns a value; every other branch, and any unknown command, ends
		// here with null.
		return null;
	}
};
