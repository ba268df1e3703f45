/*
 * Decodes presence packets (logon, logoff, away, back, status and new-contact actions) into an
 * event holding the owner uid and an ordered set of buddy statuses. One packet can describe many
 * buddies. parse keeps a set of per-buddy locals, and each key-7 pair closes the buddy collected
 * so far by handing those locals to parseUser, then resets them for the next buddy. The last buddy
 * is flushed after the loop. A buddy that fails to parse is logged and skipped, so the set may
 * hold fewer entries than the packet announced.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.session.AwayStatus;
import com.zalrelix.eim.service.session.BuddyStatus;
import com.zalrelix.eim.service.session.ClientSettings;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PictureShare;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;
import com.zalrelix.eim.service.packet.YimPacket.PacketPair;
import com.zalrelix.eim.util.EIMManagerDate;

import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

public final class StateUpdate extends SessionEvent implements HasRecipient
{
	private final Set<BuddyStatus> users;
	private final UserUid sender;

	private StateUpdate(InboundPacket packet, UserUid sender, Set<BuddyStatus> users)
	{
		super(PacketType.StateUpdateUser, packet);
		this.sender = sender;
		this.users = users;
	}

	@Override
	boolean isSupportedAction(MessageType action)
	{
		return(MessageType.LOGON == action || MessageType.ISBACK == action
				|| MessageType.ISAWAY == action || MessageType.Y6_STATUS_UPDATE == action
				|| MessageType.Y8_STATUS == action || MessageType.LOGOFF == action
				|| MessageType.USERSTAT == action || MessageType.NEWCONTACT == action);
	}

	public Set<BuddyStatus> getUsers()
	{
		return(users);
	}

	public UserUid getRecipient()
	{
		return(sender);
	}

	static final StateUpdate parse(InboundPacket packet, IdentityManager identityManager,
			ClientSettings clientSettings)
	{
		// LinkedHashSet keeps packet order and drops a second status that equals one already
		// added; the drop is only logged.
		Set<BuddyStatus> users = new LinkedHashSet<BuddyStatus>();

		String bid = null;
		PresenceState buddyState = null;
		String message = null;
		int auth = -1;
		int awayState = 0;
		boolean clearIdle = false;
		Date idleSince = null;
		// count holds the number of buddies announced under key 8 and is compared with the result
		// only for LOGON packets.
		int count = -1;
		boolean isBase64 = true;
		String picHref = null;
		int userType = 0;
		int imvironmentType = -1;
		String checkSum = null;
		int serialNumber = -1;
		int fallbackProtocolCode = identityManager.getFallbackProtocolCode();
		
		UserUid ownerUid = null;

		for (Enumeration<PacketPair> e = packet.getPairs(); e.hasMoreElements();)
		{
			PacketPair pair = e.nextElement();

			switch (pair.getKey())
			{
			case 8:
				count = pair.getIntValueOr(-1);
				break;

			case 1:
			case 0:
				// Keys 0 and 1 are handled alike, and the owner is not reset between buddies.
				ownerUid = identityManager.parseOwnerUidOr(pair.getValue(), ownerUid);
				break;

			case 7:
			{
				// A new buddy id starts the next user; store the previous one first
				if (null != bid)
				{
					// Catching here keeps one bad buddy from aborting the rest of the packet; that
					// buddy is simply missing from the set.
					try
					{
						BuddyStatus bs = parseUser(identityManager, clientSettings, packet, bid,
								fallbackProtocolCode, buddyState, clearIdle, idleSince, auth,
								isBase64, message, awayState, userType, imvironmentType, picHref, checkSum, serialNumber);
						boolean wasNew = users.add(bs);
						if (true == logParse && false == wasNew)
						{
							log.traceWarn(LogModule.YIM_PROTO,
									"Receive 2 different updates for same user: "+bs);
						}
					}
					catch (Throwable t)
					{
						log.traceWarnWithError(LogModule.YIM_PROTO, identityManager+
								": Cannot parse "+users.size()+" user from packet: "+packet, t);
					}
				}

				// Every per-buddy local is reset here. Attributes that come before a buddy's key-7
				// pair belong to the previous buddy, attributes before the first key 7 are
				// discarded, and any attribute not repeated for the next buddy returns to its
				// default.
				bid = pair.getValue();
				// Clear all
				buddyState = null;
				message = null;
				auth = -1;
				awayState = 0;
				clearIdle = false;
				idleSince = null;
				isBase64 = true;
				userType = 0;
				// Set default
				fallbackProtocolCode = identityManager.getFallbackProtocolCode();
				
				imvironmentType = -1;
				picHref = null;
				
				checkSum = null;
				serialNumber = -1;
				break;
			}

			case 244:
				userType = pair.getIntValueOr(0);
				break;

			case 241:
				fallbackProtocolCode = pair.getIntValueOr(fallbackProtocolCode);
				break;

			case 47:
				awayState = pair.getIntValueOr(0);
				break;

			case 10:
				try
				{
					// An unknown state code is logged and leaves buddyState unchanged, so
					// parseUser may fall back to the action's default or reject the buddy.
					buddyState = PresenceState.fromCode(pair.getIntValue());
				}
				catch (TransportException ex)
				{
					log.traceWarnError(LogModule.YIM_PROTO, ex);
				}
				break;

			case 11:
				break;

			case 13:
				auth = pair.getIntValueOr(0);
				break;

			case 17:
				// Keys 13 and 17 both write auth. Key 17 is read as a boolean and stored as 1 or
				// 0, and whichever of the two pairs comes later wins.
				auth = (true == pair.getBooleanValueOr(false) ? 1 : 0);
				break;

			case 19:
				// Message
				message = pair.getValue();
				break;

			case 137:
			{
				long dateMls = pair.getLongValueOr(0);
				// The value is multiplied by 1000 only when that cannot overflow: 300 becomes
				// 300000, while anything at or above Long.MAX_VALUE/1000 is clamped to
				// Long.MAX_VALUE.
				if (dateMls < Long.MAX_VALUE/1000)
					dateMls *= 1000;
				else
				{
					log.traceWarn(LogModule.YIM_PROTO, "Too large idle time: "+dateMls);
					dateMls = Long.MAX_VALUE;
				} 
				idleSince = EIMManagerDate.getInstance().getDateWithDeltaFromNow(dateMls);
				break;
			}

			case 138:
				clearIdle = pair.getBooleanValueOr(true);
				break;

			// Picture stuff
			case 192:
				picHref = pair.getValue();
				break;
				
			case 97:
				isBase64 = pair.getBooleanValueOr(false);
				break;

			case 213:
				imvironmentType = pair.getIntValueOr(imvironmentType);
				break;
			case 198:
				serialNumber = pair.getIntValueOr(serialNumber);
				break;
			case 197:
				checkSum = pair.getValue();
				break;
			default:
			{
				if (true == logParseUnused)
				{
					logUnusedPair(packet.getAction(), pair);
				}
			}
			}
		}
		// This flushes the final buddy, since no later key-7 pair will trigger it.
		if (null != bid)
		{
			try
			{
				BuddyStatus bs = parseUser(identityManager, clientSettings, packet, bid, fallbackProtocolCode,
						buddyState, clearIdle, idleSince, auth, isBase64, message, awayState, userType,
						imvironmentType, picHref, checkSum, serialNumber);
				boolean wasNew = users.add(bs);
				if (true == logParse && false == wasNew)
				{
					log.traceWarn(LogModule.YIM_PROTO, "Receive 2 different updates for same user: "+bs);
				}
			}
			catch (Exception ex)
			{
				log.traceWarnWithError(	LogModule.YIM_PROTO, identityManager+
										": Cannot parse last user from packet: "+packet, ex);
			}
		}
		// A count mismatch is only logged, and the event is still built from whatever buddies
		// parsed.
		if (count != users.size() && MessageType.LOGON == packet.getAction())
		{
			log.traceWarn(LogModule.YIM_PROTO, 
					"Expected user count "+count+" differs from received: "+users.size());
		}

		return(new StateUpdate(packet, ownerUid, users));
	}
	
	private static final BuddyStatus parseUser(	IdentityManager identityManager, ClientSettings clientSettings, InboundPacket packet, String buddy, int fallbackProtocolCode,
			PresenceState buddyState, boolean clearIdle, Date idleSince, int auth, boolean isBase64, String message, int awayState, int userType,
												int imvironmentType, String picHref, String checkSum, int serialNumber) throws TransportException
	{
		MessageType action = packet.getAction();
		// Without a state pair, LOGON implies AVAILABLE and LOGOFF implies OFFLINE. Any other
		// action has no default, so the buddy is rejected with TransportException, which parse
		// catches.
		if (null == buddyState)
		{
			switch (action)
			{
			case LOGON:
				buddyState = PresenceState.AVAILABLE;
				break;

			case LOGOFF:
				buddyState = PresenceState.OFFLINE;
				break;

			default:
				throw new TransportException("Undefined state in action "+action+" for "+buddy);
			}
		}

		// An idle timestamp survives only when the state is idle and the clear flag is false; for
		// example, an idle time sent with a non-idle state is logged and discarded.
		if ( false == buddyState.isIdle() || true == clearIdle )
		{
			if (null != idleSince)
				log.traceWarn(LogModule.YIM_PROTO, "Clear idle timestamp: "+
								idleSince+" for state: "+buddyState+" and flag "+clearIdle);
			idleSince = null;
		}

		// auth 0 forces OFFLINE whatever state was sent, while the default -1 leaves the state
		// untouched.
		if ( 0 == auth )
		{
			buddyState = PresenceState.OFFLINE;
		}

			String text = checkTextEncoding(message, isBase64);
			UserUid uidBuddy = identityManager.parseUidForProtocol(buddy, fallbackProtocolCode);

			AwayStatus awayStatus = new AwayStatus(buddyState, awayState, text, idleSince);

			PictureShare vi = null;
			// -1 means this buddy had no key-213 pair, so no picture descriptor is built. A
			// descriptor that fails to build is logged and left null.
			if(imvironmentType != -1){
				try{
					vi = PictureDescriptorUpdate.createDescriptor(clientSettings, imvironmentType, serialNumber,
							picHref, checkSum, packet);
				}catch(Exception ex){
					log.traceWarnError(LogModule.YIM_PROTO, ex);
				}
				
			}
			
			// This warning fires only for online YIM buddies in Y8_STATUS packets, and the status
			// is returned either way.
			if ((null == vi || !vi.hasPayload()) && 
					MessageType.Y8_STATUS == action &&
					EIMUidService.YIM == uidBuddy.getProtocol() &&  buddyState.isOnline()) {
				log.traceWarn(LogModule.YIM_PROTO, "No valid picture descriptor " + vi + " for user '" + uidBuddy
						+ "' in packet:\n" + packet);
			}
			return new BuddyStatus(uidBuddy, awayStatus, userType, vi);
	}

	@Override
	public String toString()
	{
		return(super.toString()+'\n'+
				DbgEx.toString("listUser=", users, 0));
	}
}
