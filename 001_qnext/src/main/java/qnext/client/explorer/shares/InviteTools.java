/*
 * Sends iZone invitations to contacts. sendInviteList resolves each UID on a background task and
 * calls sendInvite with usePrevious false, so any node that already has a recorded invitation is
 * skipped. sendInvite picks a channel from the node's kind. Peer and external clients get an
 * instant message built from a skin template whose %N placeholders are filled in. Email clients
 * get a zone invite sent through the server. The finally block records the send time whether or
 * not anything was sent.
 */
package qnext.client.explorer.shares;

import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.implement.PeerService;
import qnext.client.server.ClientContext;
import qnext.client.url.QNURL;
import qnext.client.user.PeerNode;
import qnext.client.user.ExternalPeerNode;
import qnext.client.user.Zone;
import qnext.client.user.EmailClientNode;
import qnext.client.user.UserAccount;
import qnext.client.user.ZoneInstance;
import qnext.client.user.Invitation;
import qnext.client.zone.ZoneURLBuilder;

/**
 * Supporting routines for handling invitations to join an iZone.
 */
public final class InviteTools
{
		// Constants
	private static final int	INVITE_INTERVAL_MS=5*60*1000;

	/** Build zone parameter
	 */
	private static String buildZoneParam(ClientContext context,Zone zone)
	{
		 // The zone URL combines the inviting account's name and the zone name, and is
		 // param-encoded so it can sit inside the message as %4.
		 return QNURL.paramEncode(ZoneURLBuilder.buildURL(context.getUserManager().getAccount().getAccountName(),zone.getZoneName()));
	}

	/** Build invite key
	 */
	private static String getZoneKey(ClientContext context,Zone zone)
	{
		// The key joins the inviting account's name and the zone ID. It fills %5 in instant
		// messages and is passed to the server for email invites.
		return Zone.buildKey(context.getUserManager().getAccount().getAccountName(),zone.getZoneID());
	}

	/** Send an invite to a list of nodes
	 */
	public static void sendInviteList(final ClientContext context,final Zone zone,final String message,final int[] nodeIds)
	{
		// The loop runs inside performTask once start is called, off the caller's thread.
		new BackgroundTask("Send iZone Invites",true)
		{
			@Override
			public void performTask()
			{
					// Load what we have
				for (int t=0;t<nodeIds.length;t++)
				{
					// UIDs not found in the peer tree are skipped without any notice.
					PeerNode pn=context.getUserManager().getAccount().getPeerTree().findNodeByUid(nodeIds[t]);
					
					if (pn!=null)
					{
						Invite toSend=new Invite(pn,zone);
	
							// Send
						sendInvite(context,toSend,message,false);
					}
				}
			}
		}.start();
	}

	/** Send an invite
	 */
	public static void sendInvite(ClientContext context,Invite invite,String message,boolean usePrevious)
	{
			// Check last invite
		Invitation last=invite.getZone().getInvitations().findInvitation(invite.getNode().getUniqueID());
		
		// With a prior invitation, usePrevious false always returns. Otherwise it resends only
		// after 5 minutes (300000 ms); for example, a send 2 minutes ago gives 120000 < 300000 and
		// returns.
		if (last!=null)
		{
				// Do NOT resend
			if (!usePrevious)
				return;
			
				// Check interval
			if ((System.currentTimeMillis()-last.getSentTime())<INVITE_INTERVAL_MS)
				return;
		}

			// Try for node
		try
		{
				// Configuration
			UserAccount acct=context.getUserManager().getAccount();
			// Everything from here is inside try, so the finally block records an invitation even
			// if a lookup throws or the node matches none of the channels.
			String key=getZoneKey(context,invite.getZone());
	
				// Zone instance
			ZoneInstance instance=invite.getZone().getInstance(context,true);
			// When the zone instance carries no service, the service is looked up by the
			// instance's service ID; its name fills %3.
			PeerService instanced=instance.getService();
	
				// Fall back to service lookup
			if (instanced==null)
				instanced=(PeerService)context.getServices().findService(instance.getServiceID());
			
			String peerName=instanced.getName();
	
				// Encode and send
			if ((invite.getNode().isPeerClient()) || (invite.getNode().isExternalClient()))
			{
				// Template choice: peer clients with a direct connection or a web client use the
				// qnext message, other peers the qnext web message, and external clients the IM
				// message. %3, %5 and %7 are then filled with the service name, the key and the
				// zone name.
				PeerNodeAPI api=PeerNodeAPI.accessPeerNodeAPI(context,"Instant Message");
		
					// iZone message
				String msg=Toolbox.replaceAll(Toolbox.replaceAll(Toolbox.replaceAll(context.skin.findStringTableEntry(
																						(invite.getNode().isPeerClient()) ?
																							((invite.getNode().hasDirectConnection()) || (invite.getNode().isWebClient()) ?
																								"invite.qcast.qnext.msg" :
																								"invite.qcast.qnext.web.msg") :
																							"invite.qcast.im.msg"),
																					"%3",
																					peerName),
																			"%5",
																			key),
																	"%7",
																	invite.getZone().getZoneName());
					
				// exName feeds %1 of the appended custom message; it is set in both branches
				// below.
				String exName="";
				
					// PEER
				if (invite.getNode().isPeerClient())
				{
					// Peer clients get the account's display name as %1, the account name as %2
					// and the encoded zone URL as %4.
					exName=acct.getDisplayName();
						
					msg=Toolbox.replaceAll(Toolbox.replaceAll(Toolbox.replaceAll(msg,
																				 "%1",
																				 exName),
																		 "%2",
																		 ""+acct.getAccountName()),
															"%4",
															buildZoneParam(context,invite.getZone()));
				}
					// EXTERNAL
				else
				if (invite.getNode().isExternalClient())
				{
					// External clients get their subscriber client's display name as %1 and the
					// inviting account name as %6.
					exName=((ExternalPeerNode)invite.getNode()).getSubscriber().getClient().getDisplayName();
						
					msg=Toolbox.replaceAll(Toolbox.replaceAll(msg,
															  "%1",
															  exName),
														    "%6",
														    ""+acct.getAccountName());
				}
				
					// Append custom message
				if (message.length()>0)
				{
					// message must be non-null since its length is read first; an empty message
					// appends nothing. The append template takes exName as %1 and the custom text
					// as %6.
					String appendMsg=Toolbox.replaceAll(Toolbox.replaceAll(context.skin.findStringTableEntry("invite.qcast.append.msg"),
																			"%1",
																			exName),
																			"%6",
																			message);
					
						// Append this message
					msg=msg+appendMsg;
				}
	
					// Send
				api.perform(new Object[] {"sendMessage",invite.getNode().getUID(),msg,Boolean.TRUE,new Long(0),Boolean.FALSE,new Integer(0)});
			}
				// EMAIL
			else
			if (invite.getNode().isEmailClient())
			{
				// Email invites use the zone name as their subject.
				String subject=invite.getZone().getZoneName();
	
				// Sends the account ID, session and private IDs with the contact's name and
				// address, the custom message, the key, the subject and the service name.
				context.server.sendZoneInvite(acct.getId(),acct.getSessionID(),acct.getPrivateID(),
										 invite.getNode().getName(),
										 ((EmailClientNode)invite.getNode()).getEmailAddress(),
										 message,
										 key,subject,peerName);
			}
		}
		finally
		{
				// Record last invite send time
			invite.getZone().getInvitations().addOrRenewInvitation(invite.getNode().getUniqueID(),System.currentTimeMillis());
		}
	}
}
