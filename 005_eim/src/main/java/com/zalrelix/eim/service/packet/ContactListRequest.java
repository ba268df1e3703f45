/*
 * Builds a contact-list event from an inbound packet. It holds insertion-ordered sets of main-list
 * groups with their members, ignored users and hidden users, plus a recipient. parse picks the
 * decoder from the packet action. INIT_SESSION uses parseV1, which reads groups from
 * newline-separated "group:user,user" text. Y8_LIST uses parseV2, a stateful walk in which
 * separator pairs close user entries, close groups and switch the current list type. Both decoders
 * share addUsers for comma-separated user lists, and any other action makes parse throw
 * IllegalArgumentException.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.service.session.GroupEntry;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.UserUid;
import com.zalrelix.eim.service.packet.YimPacket.PacketPair;

import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

public final class ContactListRequest extends SessionEvent implements HasRecipient
{
	/**
	 * Because this is false, parseV2 skips its per-group and per-user info traces.
	 */
	private static final boolean VERBOSE = false;
	/**
	 * Returned by getIntValueOr when a separator pair has no integer value. It matches no
	 * SEPARATOR_* code, so it falls to the "unknown separator" branches.
	 */
	private static final int NO_VALUE = -1;
	/**
	 * These codes appear as values of key 301, which closes an entry, and key 302, which starts a
	 * list type, in parseV2.
	 */
	static final int SEPARATOR_GROUP = 0x13E, SEPARATOR_USER = 0x13F, SEPARATOR_TYPE = 0x140;

	private final Set<GroupEntry> mainGroups;
	private final Set<UserUid> ignoredUsers, hiddenUsers;
	private final UserUid uidRecipient;

	/**
	 * The sets are stored as passed and are not copied, so the getters hand out the very sets the
	 * parser filled.
	 */
	private ContactListRequest(InboundPacket packet,
	                           Set listMainGroups, Set listIgnore, Set listHide, UserUid recipient)
	{
		super(PacketType.ContactList, packet);

		this.mainGroups = listMainGroups;
		this.ignoredUsers = listIgnore;
		this.hiddenUsers = listHide;
		uidRecipient = recipient;
	}

	@Override
	boolean isSupportedAction(MessageType ap)
	{
		return ((MessageType.INIT_SESSION == ap) || (MessageType.Y8_LIST == ap));
	}

	@Override
	public UserUid getRecipient()
	{
		return (uidRecipient);
	}

	public Set<GroupEntry> getGroups()
	{
		return (mainGroups);
	}

	public Set<UserUid> getIgnoreList()
	{
		return (ignoredUsers);
	}

	public Set<UserUid> getHideList()
	{
		return (hiddenUsers);
	}

	@Override
	public String toString()
	{
		return (super.toString() + "\nuidRecipient=" + uidRecipient + DbgEx.toString("\nlistMain=", mainGroups, 0) +
		        DbgEx.toString("\nlistIgnore=", ignoredUsers, 0) + DbgEx.toString("\nlistHide=", hiddenUsers, 0));
	}

	/**
	 * Reads the recipient from key 3, main groups from key 87, the ignore list from key 88 and the
	 * hide list from key 185. The listed keys 59 to 254 are dropped silently, and any other key is
	 * logged only when logParseUnused is set.
	 */
	private static final ContactListRequest parseV1(InboundPacket packet, IdentityManager im)
	{
		Set    setMain, setHide, setIgnore;
		UserUid uidRecipient = null;
		PacketPair    pair;
		Enumeration   ePairs;

		setMain = new LinkedHashSet();
		setIgnore = new LinkedHashSet();
		setHide = new LinkedHashSet();


		ePairs = packet.getPairs();
		while(ePairs.hasMoreElements()) {
			pair = (PacketPair) ePairs.nextElement();

			switch (pair.getKey()) {
			case 3:
				uidRecipient = im.parseOwnerUidOr(pair.getValue(), uidRecipient);
				break;

			case 87:
				addGroups(im, pair.getValue(), setMain);
				break;

			case 88:
				addUsers(im, pair.getValue(), setIgnore);
				break;

			case 185:
				addUsers(im, pair.getValue(), setHide);
				break;

			case 59:
			case 89:
			case 192:
			case 213:
			case 216:
			case 254:
				break;

			default:
				if(logParseUnused) {
					logUnusedPair(packet.getAction(), pair);
				}
			}
		}

		if(logParse) {
			// An empty main list is reported only for packet versions below 15.
			if((0 >= setMain.size()) && (packet.getVersion() < 15)) {
				log.traceWarn(EIMLogger.LogModule.YIM_PROTO, "Main CL is empty in: " + packet);
			}
		}

		return (new ContactListRequest(packet, setMain, setIgnore, setHide, uidRecipient));
	}

	/**
	 * Each newline-separated line has the form "group:user1,user2". For example,
	 * "Friends:alice,bob" becomes one GroupEntry with two members. Users that fail to parse are
	 * left out, but the group is still added.
	 */
	private static final void addGroups(IdentityManager im, String sGroups, Set setGroups)
	{
		StringTokenizer stlLines;
		UidGroup    uidGroup;
		GroupEntry  entry;
		String      sLine, sGroup, sFriends[];
		int         iAt;
		UserUid     uidUser;

		if(null != sGroups) {
			stlLines = new StringTokenizer(sGroups, "\n");

			while(stlLines.hasMoreTokens()) {
				sLine = stlLines.nextToken();
				iAt = sLine.indexOf(':');

				// Skips a line with no colon, a leading colon or a trailing colon. For example,
				// ":alice" gives iAt 0, and "Friends:" gives iAt + 1 equal to the length.
				if((-1 == iAt) || (0 == iAt) || ((iAt + 1) == sLine.length())) {
					if(logParse)
						log.traceWarn(EIMLogger.LogModule.YIM_PROTO, "Skip group line: " + sLine);

					continue;
				}

				sGroup = sLine.substring(0, iAt);
				sFriends = sLine.substring(iAt + 1).split(",");
				uidGroup = im.createUidGroupOr(sGroup, null);
				if(null == uidGroup)
					continue;

				entry = new GroupEntry(uidGroup);
				// A repeated group name keeps the first entry. The later line's members are not
				// merged into it.
				if(setGroups.contains(entry)) {
					if(logParse)
						log.traceWarn(EIMLogger.LogModule.YIM_PROTO, "Group already exists: " + entry);

					continue;
				}

				for(int i = 0; i < sFriends.length; ++i) {
					uidUser = im.parseUidOrDefault(sFriends[i], im.getFallbackProtocolCode(), null);
					if(null != uidUser)
						entry.addMember(uidUser);
				}

				setGroups.add(entry);
			}
		}
	}

	/**
	 * StringTokenizer drops empty tokens, so "a,,b" yields just "a" and "b". Each token is parsed
	 * with the fallback protocol, and tokens that give null are skipped.
	 */
	private static final void addUsers(IdentityManager im, String sUsers, Set setUsers)
	{
		StringTokenizer stl;
		UserUid     uidUser;

		if(null != sUsers) {
			stl = new StringTokenizer(sUsers, ",");

			while(stl.hasMoreTokens()) {
				uidUser = im.parseUidOrDefault(stl.nextToken(), im.getFallbackProtocolCode(), null);
				if(null != uidUser)
					setUsers.add(uidUser);
			}
		}
	}

	/**
	 * Acts as a state machine over the pairs. Key 302 sets the current list type: SEPARATOR_GROUP
	 * sets main, and SEPARATOR_TYPE sets deny. Key 65 opens a group, but only in the main type.
	 * Keys 7, 317 and 241 set the pending user, its hide flag and its protocol. Key 301 then
	 * closes the pending item. SEPARATOR_GROUP adds the open group to the main set. SEPARATOR_USER
	 * adds the pending user to that group. SEPARATOR_TYPE adds the pending user to the ignore set.
	 */
	private static final ContactListRequest parseV2(InboundPacket packet, IdentityManager im)
	{
		Set         setMain, setHide, setIgnore;
		String      sUserEntry = null;
		boolean     bHide = false;
		int         iFallbackProtocol, iPair = 0, sep;
		Enumeration ePairs;
		ContactListType type = null;
		UidGroup      groupCurrent;
		GroupEntry    entry = null;
		PacketPair    pair;
		UserUid uidRecipient = null, uidUser;


		setMain = new LinkedHashSet();
		setIgnore = new LinkedHashSet();
		setHide = new LinkedHashSet();
		iFallbackProtocol = im.getFallbackProtocolCode();


		ePairs = packet.getPairs();
		while(ePairs.hasMoreElements()) {
			pair = (PacketPair) ePairs.nextElement();

			switch(pair.getKey()) {
			case 65:
				// A group opened here replaces any entry that a SEPARATOR_GROUP has not yet
				// closed.
				groupCurrent = im.createUidGroupOr(pair.getValue(), null);
				if(null != groupCurrent) {
					// type starts as null, so any group that comes before the first 302 pair is
					// skipped.
					if(ContactListType.MAIN_TYPE == type) {
						entry = new GroupEntry(groupCurrent);
					} else {
						if(logParse)
							log.traceWarn(EIMLogger.LogModule.YIM_PROTO, "Skip group not in main list: " + groupCurrent);
					}
				}
				break;

			case 7:
				sUserEntry = pair.getValue();
				break;

			case 317:
				bHide = true;
				break;

			case 185:
				addUsers(im, pair.getValue(), setHide);
				break;

			case 300:
			case 303: // Don't do anything here until we see entry separator
				break;

			case 241:
				// This protocol applies only to the user entry being built. It is reset to the
				// default once that entry is closed.
				iFallbackProtocol = pair.getIntValueOr(iFallbackProtocol);
				break;

			case 301:
				sep = pair.getIntValueOr(NO_VALUE);

				switch(sep) {
				case SEPARATOR_GROUP:
					if(null != entry) {
						if(VERBOSE)
							log.traceInfo(EIMLogger.LogModule.YIM_PROTO, "Add group: " + entry.getGroup());

						setMain.add(entry);
						entry = null;
					}

					break;

				case SEPARATOR_USER:
				case SEPARATOR_TYPE:
					// iPair counts every pair, so this skips only a separator that is the packet's
					// very first pair.
					if(0 != iPair) {  // A separator in the first pair is ignored
						uidUser = im.parseUidOrDefault(sUserEntry, iFallbackProtocol, null);

						if(null != uidUser) {
							// Under SEPARATOR_TYPE the user goes only to the ignore set. The open
							// group and the hide flag do not affect it.
							if(SEPARATOR_USER == sep) {
								if(null != entry) {
									if(VERBOSE)
										log.traceInfo(EIMLogger.LogModule.YIM_PROTO,
										              "Add user " + uidUser + " in " + entry.getGroup());

									entry.addMember(uidUser);
								} else if(logParse) {
									log.traceWarn(EIMLogger.LogModule.YIM_PROTO, "Skip user without group: " + uidUser);
								}

								if(bHide)
									setHide.add(uidUser);
							} else {
								setIgnore.add(uidUser);
							}
						} else {
							//noinspection AutoBoxing
							log.traceWarn(EIMLogger.LogModule.YIM_PROTO,
							           "Received invalid user UID " + sUserEntry + '/' + iFallbackProtocol + " in pair " +
							              iPair + " of: " + packet);
						}

						// This reset also happens when the UID failed to parse, so a bad entry's
						// hide flag and protocol never carry over to the next user.
						bHide = false;
						sUserEntry = null;
						iFallbackProtocol = im.getFallbackProtocolCode();
					}
					break;

				default:
					if(logParse) {
						log.traceWarn(EIMLogger.LogModule.YIM_PROTO, "Unknown entry separator: " + sep);
					}
				}
				break;

			case 302:
				sep = pair.getIntValueOr(NO_VALUE);

				switch(sep) {
				case SEPARATOR_GROUP:
					type = ContactListType.MAIN_TYPE;
					break;

				case SEPARATOR_USER:
					// A user separator in a 302 pair leaves the current list type unchanged.
					break;

				case SEPARATOR_TYPE:
					type = ContactListType.DENY_TYPE;
					break;

				default:
					if(logParse) {
						log.traceWarn(EIMLogger.LogModule.YIM_PROTO, "Unknown type separator: " + sep);
					}

					break;
				}

				break;

			default:
				if(logParseUnused) {
					logUnusedPair(packet.getAction(), pair);
				}

				break;
			}

			// Incremented after every pair, including pairs that are ignored or unknown.
			++iPair;
		}

		if(logParse) {
			// Unlike parseV1, this warning does not depend on the packet version.
			if(0 >= setMain.size()) {
				log.traceWarn(EIMLogger.LogModule.YIM_PROTO, "Main CL is empty in: " + packet);
			}
		}

		return(new ContactListRequest(packet, setMain, setIgnore, setHide, uidRecipient));
	}

	static final ContactListRequest parse(InboundPacket packet, IdentityManager im)
	{
		MessageType action;

		action = packet.getAction();

		switch(action) {
		case INIT_SESSION:
			return (parseV1(packet, im));

		case Y8_LIST:
			return (parseV2(packet, im));
		}

		throw new IllegalArgumentException("Invalid action: " + action);
	}
}
