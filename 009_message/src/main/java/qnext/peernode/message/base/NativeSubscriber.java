/*
 * Sends typing notices, nudges and text to one contact and answers capability and setting queries
 * for it. For email contacts, text goes out through api.postEmail, and typing notices and nudges
 * are dropped. For other contacts, the encrypted direct route through a BroadcastNode is tried
 * first, with a Runnable that repeats the send through the server. When no direct route exists,
 * the server send is made at once. One instance is shared, built by the first getInstance call.
 * Per-contact logging and time-display flags live in the Parameters objects that parent returns.
 */
package qnext.peernode.message.base;

import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import qnext.peernode.message.DataParser;
import qnext.peernode.message.MessageNode;
import qnext.peernode.message.MessageWrapper;
import qnext.peernode.message.Subscriber;
import qnext.peernode.message.TransferTransport;
import qnext.services.api.BroadcastNode;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * The native QNXT message subscriber adapter.
 */
public class NativeSubscriber implements Subscriber
{
	/**
	 * Chosen by getLimit when a direct route is usable; WEB_TEXT_LIMIT applies to the server route
	 * and EMAIL_LIMIT to email contacts.
	 */
	private static final int P2P_TEXT_LIMIT=8192;
	private static final int WEB_TEXT_LIMIT=1792;
	private static final int EMAIL_LIMIT=1792;

	/**
	 * Created by the first getInstance call; later calls return it and ignore their parent
	 * argument.
	 */
	static NativeSubscriber singleton=null;
	private PeerMenuAPI api;
	private MessageNode parent;
	private String statusMsg;

	private NativeSubscriber(MessageNode parent)
		{
		this.parent=parent;
		this.api=parent.getPeerMenuAPI();
		// Read once from the skin string table here and returned by getStatusMessage for every
		// email contact.
		this.statusMsg=api.skin.getSkin().findStringTableEntry("im.email.compose");
		}

	public static NativeSubscriber getInstance(MessageNode parent)
		{
		if (singleton==null)
			singleton=new NativeSubscriber(parent);
		return(singleton);
		}

	@Override
	public void sendTyping(int UID,boolean state)
		{
		PeerNodeWrapper node=api.getNode(UID);
		// Email contacts get no typing notice at all, on either route.
		if (!node.isEmailClient())
			{
			// Same direct-route test as sendMessage and getLimit; if it passes but no broadcast
			// node exists, control falls through to the server send below.
			if (node.hasDirectConnection() && node.isOnline() && node.useP2P())
				{
				BroadcastNode bnode=api.getBroadcastNode(UID);
				if (bnode!=null)
					{
					// The type code is picked from state; the Runnable repeats the notice through
					// the server if the background broadcast fails.
					MessageWrapper wrapper=new MessageWrapper(null,state?3:4,0,0,false,0,null);
					encodeAndSendWrapper(wrapper,bnode,new Runnable()
						{
						@Override
						public void run()
							{
							api.sendTypingMessage(UID,state,System.currentTimeMillis());
							}
						});
					// Returning here keeps the server send below from also running; the server is
					// then used only if the background task calls the Runnable.
					return;
					}
				}
			// Offline contacts reached by neither route get nothing.
			if (node.isOnline())
				api.sendTypingMessage(UID,state,System.currentTimeMillis());
			}
		}

	@Override
	public void sendNudge(int UID)
		{
		PeerNodeWrapper node=api.getNode(UID);
		if (!node.isEmailClient())
			{
			if (node.hasDirectConnection() && node.isOnline() && node.useP2P())
				{
				BroadcastNode bnode=api.getBroadcastNode(UID);
				if (bnode!=null)
					{
					// Same routing as sendTyping, with its own type code and nudge fallback.
					MessageWrapper wrapper=new MessageWrapper(null,5,0,0,false,0,null);
					encodeAndSendWrapper(wrapper,bnode,new Runnable()
						{
						@Override
						public void run()
							{
							api.sendNudgeMessage(UID,System.currentTimeMillis());
							}
						});
					return;
					}
				}
			if (node.isOnline())
				api.sendNudgeMessage(UID,System.currentTimeMillis());
			}
		}

	@Override
	public boolean hasNudge(int UID)
		{
		PeerNodeWrapper node=api.getNode(UID);
		// True for any non-email contact, online or not.
		return(!node.isEmailClient());
		}

	@Override
	public String getProtocolName()
		{
		return("Qnext");
		}

	@Override
	public int getLimit(int UID)
		{
		PeerNodeWrapper node=api.getNode(UID);
		// Email contacts are checked first. P2P needs a direct connection, online status, useP2P
		// and a broadcast node, the same conditions sendMessage uses.
		return(node.isEmailClient()?EMAIL_LIMIT:node.hasDirectConnection() && node.isOnline() && node.useP2P() && api.getBroadcastNode(UID)!=null?P2P_TEXT_LIMIT:WEB_TEXT_LIMIT);
		}

	@Override
	public void sendMessage(int UID,String message,long age,boolean carbon,int carbonUID)
		{
		PeerNodeWrapper node=api.getNode(UID);

		// Email contacts get the text posted as an email; age and the carbon fields are not used
		// on this path.
		if (node.isEmailClient())
			api.postEmail(node.getName(),node.getEmail(),message);
		else
			{
			if (node.hasDirectConnection() && node.isOnline() && node.useP2P())
				{
				BroadcastNode bnode=api.getBroadcastNode(UID);
				if (bnode!=null)
					{
					// The wrapper carries age and the carbon flag and UID to the peer.
					MessageWrapper wrapper=new MessageWrapper(message,0,0,age,carbon,carbonUID,null);
					encodeAndSendWrapper(wrapper,bnode,new Runnable()
						{
						@Override
						public void run()
							{
							// The fallback computes its timestamp when it runs, so after a failed
							// broadcast the time is taken then, minus age.
							api.sendWebMessage(UID,message,System.currentTimeMillis()-age,carbon,carbonUID);
							}
						});
					return;
					}
				}
			// The message is stamped age milliseconds in the past: with age 5000 it is dated five
			// seconds before now.
			long time=System.currentTimeMillis()-age;
			api.sendWebMessage(UID,message,time,carbon,carbonUID);
			}
		}

	@Override
	public String getTitle(int UID)
		{
		PeerNodeWrapper node=api.getNode(UID);
		// Email contacts get an email title with the address in %2; others get the network title
		// with the decimal UID in %2, and %1 is the contact name in both.
		String title=api.skin.getSkin().findStringTableEntry(node.isEmailClient()?"im.email.title":"im.qnext.title");
		title=Toolbox.replaceAll(title,"%1",node.getName());
		title=Toolbox.replaceAll(title,"%2",node.isEmailClient()?node.getEmail():Integer.toString(node.getUID()));
		return(title);
		}

	@Override
	public boolean getLogging(int UID)
		{
		// The Parameters object is changed in place by setLogging and setTimeDisplay, so both
		// getters and setters share state held by parent.
		DataParser.Parameters params=parent.getParameters(UID);
		return(params.log);
		}

	@Override
	public boolean getTimeDisplay(int UID)
		{
		DataParser.Parameters params=parent.getParameters(UID);
		return(params.time);
		}

	@Override
	public void setLogging(int UID,boolean state)
		{
		DataParser.Parameters params=parent.getParameters(UID);
		params.log=state;
		}

	@Override
	public void setTimeDisplay(int UID,boolean state)
		{
		DataParser.Parameters params=parent.getParameters(UID);
		params.time=state;
		}

	@Override
	public String getUniqueIdentifier(int UID)
		{
		PeerNodeWrapper node=api.getNode(UID);
		// An unknown UID, or a non-email contact, gives the decimal UID string.
		if (node!=null && node.isEmailClient())
			return(node.getEmail());
		return(Integer.toString(UID));
		}

	@Override
	public boolean hasRichText(int UID)
		{
		PeerNodeWrapper node=api.getNode(UID);
		// Only email contacts lose rich text; an unknown UID keeps it.
		if (node!=null && node.isEmailClient())
			return(false);
		return(true);
		}

	@Override
	public boolean hasUniformRichText(int UID)
		{
		return(false);
		}

	/*---- static methods ----*/

	public static MessageWrapper decodeWrapper(TransferTransport transport,BroadcastNode bnode)
		{
		// Returns null for a missing node or for any exception while decrypting or parsing, so
		// callers must handle null.
		if (bnode==null)
			return(null);
		try
			{
			// Decrypts the transport payload with the node and parses the bytes into a wrapper.
			byte[] edata=bnode.decryptToBytes(transport.data);
			return(new MessageWrapper(edata));
			}
		catch (Exception e)
			{
			//-- We really should take some action here
			e.printStackTrace();
			}
		return(null);
		}

	public static void encodeAndSendWrapper(MessageWrapper wrapper,BroadcastNode bnode,Runnable serverPath)
		{
		if (bnode==null)
			return;
		// Encryption and broadcast run on a background task, so this returns before sending. If
		// either throws, or the link takes nothing, the task runs serverPath, the caller's send
		// by the server.
		BackgroundTask task=new BackgroundTask("IM Packet Send",true)
			{
			@Override
			public void performTask()
				{
				try
					{
					byte[] edata=bnode.encryptToBytes(wrapper.getPackage());
					TransferTransport transport=new TransferTransport(edata);
					if (!bnode.broadcast(transport))
						serverPath.run();
					}
				catch (Exception e)
					{
					e.printStackTrace();
					serverPath.run();
					}
				}
			};
		// start returns at once; the send and any server fallback happen on the task.
		task.start();
		}

	@Override
	public boolean isSecure(int uid)
	{
		// Reported true for every contact, whatever its route.
		return true;
	}

	@Override
	public boolean hasVideo(int UID)
	{
		PeerNodeWrapper node=api.getNode(UID);
		// An unknown contact (null node) reports true; a known one needs a direct connection and
		// must not be an email contact.
		if(node != null)
		{
			if(!node.hasDirectConnection()) return false;
			if(node.isEmailClient()) return false;
		}
		
		return true;
	}

	@Override
	public boolean hasAudio(int UID)
	{
		PeerNodeWrapper node=api.getNode(UID);
		if(node != null)
		{
			if(!node.hasDirectConnection()) return false;
			if(node.isEmailClient()) return false;
		}
		
		return true;
	}

	@Override
	public boolean hasGames(int UID)
	{
		// Same rule as hasVideo.
		PeerNodeWrapper node=api.getNode(UID);
		if(node != null)
		{
			if(!node.hasDirectConnection()) return false;
			if(node.isEmailClient()) return false;
		}
		
		return true;
	}

	@Override
	public boolean hasTransfer(int UID)
	{
		// Same rule as hasVideo.
		PeerNodeWrapper node=api.getNode(UID);
		if(node != null)
		{
			if(!node.hasDirectConnection()) return false;
			if(node.isEmailClient()) return false;
		}
		
		return true;
	}

	@Override
	public boolean getSendOnEnter(int UID)
	{
		PeerNodeWrapper node=api.getNode(UID);
		if(node != null)
		{
			// Email contacts never send on Enter; all others follow parent's global setting.
			if(node.isEmailClient()) return false;
		}
		
		return parent.getSendOnEnter();
	}

	@Override
	public String getStatusMessage(int UID)
	{
		PeerNodeWrapper node=api.getNode(UID);
		if(node != null)
		{
			// Non-email and unknown contacts get null.
			if(node.isEmailClient()) return this.statusMsg;
		}
		
		return null;
	}
}
