/*
 * Builds outgoing packets, stamping session-bound ones with the current session key and reading
 * client settings from the property keys. Command packets carry fixed cmd, dsn and lid numbers
 * plus a body that ParamBuilder builds as "key=value" pairs. Until setSession is called, packets
 * carry session key 0.
 */
package com.zalrelix.eim.service.protocol;

import static com.zalrelix.eim.service.protocol.Tokens.*;

import com.zalrelix.eim.service.handler.MySpaceException;
import com.zalrelix.eim.service.handler.MySpacePropertyKeys;
import com.zalrelix.eim.util.EIMStringUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PacketFactory {
	/**
	 * Read when each packet is built, so a later setSession call does not change packets already
	 * built.
	 */
	int sessionKey = 0;
	final MySpacePropertyKeys keys;

	public PacketFactory(MySpacePropertyKeys keys) {
		this.keys = keys;
	}

	public void setSession(int sessionKey) {
		this.sessionKey = sessionKey;
	}

	/**
	 * Built without the session key, unlike the other packets here.
	 */
	public MySpacePacket authPacket(String mailId, byte[] digest) {
		return new AuthPacket(mailId, digest,
				keys.parseInt("EIMMsClientAuthAlg"),
				keys.parseInt("EIMMsClientVersion"),
				keys.parseInt("EIMMsClientLangID"),
				keys.parseChar("EIMMsClientLangName"));
	}

	public MySpacePacket keepAlivePacket() {
		return new KeepAlivePacket(sessionKey);
	}

	public MySpacePacket logoutPacket() {
		// The logout key goes in first because the first key names the command, the same rule
		// ServerResponse.getCommandName applies to incoming packets.
		OutgoingPacket p = new OutgoingPacket();
		p.putEscaped(logout, "");
		p.putInt(Tokens.sessionKey, this.sessionKey);
		return p;
	}

	public MySpacePacket instantMessage(String to, String message)
	throws MySpaceException {
		return new MessagePacket(MessageType.INSTANT_MESSAGE, sessionKey, to,
				keys.parseInt("EIMMsClientVersion"), message);
	}

	public MySpacePacket typingNotice(String to, boolean typing)
	throws MySpaceException {
		// A typing value of true sends "%typing%" and false sends "%stoptyping%", both as action
		// messages.
		final String message = typing ? typingIndicator : stopTypingIndicator;
		return new MessagePacket(MessageType.ACTION_MESSAGE, sessionKey, to,
				keys.parseInt("EIMMsClientVersion"), message);
	}

	public MySpacePacket zapPacket(String to) throws MySpaceException {
		// The zap text is the fixed prefix with "0" appended.
		final String zap = zapSendPrefix + "0";
		return new MessagePacket(MessageType.ACTION_MESSAGE, sessionKey, to,
				keys.parseInt("EIMMsClientVersion"), zap);
	}

	public MySpacePacket requestContactList() {
		// requestContactList, requestBlockList and requestInfo differ only in their dsn and lid
		// pairs (0 and 1, 2 and 6, 1 and 4), and each has an empty body.
		return new CommandPacket(sessionKey, oneValue, 0, 1, "");
	}

	public MySpacePacket requestBlockList() {
		return new CommandPacket(sessionKey, oneValue, 2, 6, "");
	}

	public MySpacePacket requestInfo() {
		return new CommandPacket(sessionKey, oneValue, 1, 4, "");
	}

	public MySpacePacket addUserToList(String uid, boolean accept) {
		final ParamBuilder pb = new ParamBuilder();
		pb.add(Tokens.userIdKeyName, uid);
		// accept chooses lid 5, otherwise 3. The dsn is 4 and the body is "UserID=" followed by
		// the id.
		final int subCode = accept ? valueFive : valueThree;
		return new CommandPacket(sessionKey, oneValue, valueFourAlt, subCode,
				pb.toString());
	}

	public MySpacePacket statusPacket(int status) {
		return new StatusPacket(status, sessionKey);
	}

	public MySpacePacket setPrivacy(int status, boolean visibility) {
		final int base = 0xa0000;
		final int privacyMode;

		// Only the lowest bit of status counts: status 3 gives 0xa0001, written as 655361, and
		// status 2 gives 0xa0000, written as 655360.
		if ((status & 1) > 0) {
			privacyMode = base + 1;
		} else {
			privacyMode = base;
		}

		final ParamBuilder pb = new ParamBuilder();
		pb.addInt(privacyModeKey, privacyMode);
		// visibility is sent as the text "True" or "False".
		pb.addFlag(showOnlyToListKey, visibility);

		int zeroZeroTwo = 0x202;
		// Uses cmd 0x202 with dsn 1 and lid 10, unlike the cmd 1 requests above.
		return new CommandPacket(sessionKey, zeroZeroTwo, valueOne, 10, pb
				.toString());
	}

	public MySpacePacket setDisplayName(String displayName) {
		final ParamBuilder pb = new ParamBuilder();
		pb.add(displayNameKey, displayName);

		// Sent as a setinfo packet rather than a CommandPacket, with the DisplayName pair as its
		// escaped info value.
		OutgoingPacket p = new OutgoingPacket();
		p.putEscaped(setInfoCmd, "");
		p.putInt(Tokens.sessionKey, this.sessionKey);
		p.putEscaped(infoKey, pb.toString());
		return p;
	}

	public MySpacePacket requestUserInfo(String userInfo) {
		final ParamBuilder pb = new ParamBuilder();
		pb.add(userIdKeyName, userInfo);
		// The body is "UserID=" plus the given value, with dsn 0x23 and lid 0x2b.
		return new CommandPacket(sessionKey, oneValue, 0x23, 0x2b, pb.toString());
	}

	public MySpacePacket setStatusText(String statusText) {
		final ParamBuilder pb = new ParamBuilder();
		pb.add(Tokens.statusText, statusText);

		int cmd = 0x202;
		// Shares dsn 0x23 with requestUserInfo but uses cmd 0x202 and lid 0x2c.
		return new CommandPacket(sessionKey, cmd, 0x23, 0x2c, pb.toString());
	}

	public MySpacePacket setMailAddress(String address) {
		// Chooses the lookup field by whether the address passes EIMStringUtil.isValidEmail;
		// otherwise it is sent as a user name.
		final String lookupType = EIMStringUtil.isValidEmail(address) ? emailKey
				: userNameKey;
		final ParamBuilder pb = new ParamBuilder();
		pb.add(lookupType, address);
		return new CommandPacket(sessionKey, oneValue, 5, 7, pb.toString());
	}

	public MySpacePacket requestProfile() {
		return new CommandPacket(sessionKey, oneValue, 7, 0x12, "");
	}

	public MySpacePacket requestMember(String contactId) {
		return new MemberPacket(sessionKey, contactId);
	}

	/**
	 * @param contactId
	 *            id of contact
	 * @param group
	 *            name of group to be added to
	 * @param nickname
	 *            nickname to be used for the contact
	 * @param visitPermission
	 *            visitor permissions
	 */
	public MySpacePacket addContactToGroup(String contactId, String group,
			String nickname, int visitPermission) {
		final ParamBuilder pb = new ParamBuilder();
		pb.add(contactIdKey, contactId);
		pb.add(groupNameKey, group);

		// The nickname is included only when non-null and visibility only when above zero. The
		// body therefore always has ContactID and GroupName and may have up to two more pairs.
		if (nickname != null) {
			pb.add(nickNameKey, nickname);
		}

		if (visitPermission > 0) {
			pb.addInt(visibilityKey, visitPermission);
		}

		int cmd = 0x202;
		return new CommandPacket(sessionKey, cmd, zeroValue, 9, pb
				.toString());
	}

	public MySpacePacket requestSubscription(String userInfo) {
		return new SubscriptionPacket(sessionKey, userInfo);
	}

	public MySpacePacket addContact(String contact) {
		final ParamBuilder pb = new ParamBuilder();
		pb.add(contactIdKey, contact);
		// Uses cmd 0x203 with dsn 0 and lid 8; the body is just the ContactID pair.
		return new CommandPacket(sessionKey, 0x203, 0, 8, pb.toString());
	}

	public MySpacePacket createGroup(String group) {
		final ParamBuilder pb = new ParamBuilder();
		pb.add(groupNameKey, group);
		// createGroup and renameGroup send the same cmd 2, dsn 2 and lid 0x10; rename differs only
		// by the GroupID pair ahead of GroupName.
		return new CommandPacket(sessionKey, 0x02, twoValue, 0x10, pb
				.toString());

	}

	public MySpacePacket renameGroup(String gid, String newGroupName) {
		final ParamBuilder pb = new ParamBuilder();
		pb.add(groupIdKey, gid);
		pb.add(groupNameKey, newGroupName);
		return new CommandPacket(sessionKey, 0x02, twoValue, 0x10, pb
				.toString());
	}

	/**
	 * Deletes group from the contact list.
	 *
	 * @param groupId
	 *            id of group to be deleted
	 */
	public MySpacePacket deleteGroup(String groupId) {
		final ParamBuilder pb = new ParamBuilder();
		pb.add(groupIdKey, groupId);
		// Uses the same dsn and lid as the group calls above, but cmd 3 and only the GroupID pair.
		return new CommandPacket(sessionKey, 0x03, twoValue, 0x10, pb
				.toString());
	}

	public MySpacePacket blockContact(String contactId) {
		// Passing -1 for w and c leaves the header out, so the idlist becomes "a+|id|b-|id".
		return new BuddyListPacket(sessionKey, -1, -1, false, false,
				Collections.singletonList(contactId), null);
	}

	public MySpacePacket unblockContact(String contactId) {
		// With the id only in the remove list, the idlist becomes "a-|id|b+|id".
		return new BuddyListPacket(sessionKey, -1, -1, false, false, null,
				Collections.singletonList(contactId));
	}

	public MySpacePacket setBlockList(String contactId) {
		// Uses the simple list form, giving "a-|id|b-|id".
		return new BuddyListPacket(sessionKey, -1, -1, Collections
				.singletonList(contactId));
	}

	public MySpacePacket privacyListPacket(int w, int c, boolean removeFullList,
			boolean blockFullList, List addEntries, List removeByNickName) {
		// The raw lists are handed on as List<String>, so their elements must be strings or
		// reading them throws ClassCastException.
		return new BuddyListPacket(this.sessionKey, w, c, removeFullList,
				blockFullList, addEntries, removeByNickName);
	}

	/**
	 *
	 * @param to
	 *            user id of contact
	 * @param fileName
	 *            base name of media file
	 * @return packet to send to server
	 * @throws MySpaceException
	 */
	public MySpacePacket sendMediaMessage(String to, String fileName)
	throws MySpaceException {
		final ParamBuilder pb = new ParamBuilder();
		// The body is "cmdtype=4", "contenttype=4" and "filename=" plus the name, joined by the
		// record separator.
		pb.addInt(commandType, 4);
		pb.addInt(Tokens.contentType, Tokens.valueFour);
		pb.add(Tokens.fileName, fileName);
		return new MessagePacket(MessageType.MEDIA_MESSAGE, sessionKey, to,
				keys.parseInt("EIMMsClientVersion"), pb
						.toString());

	}

	/**
	 *
	 * @param to
	 *            user id of contact
	 * @param id
	 *            request id
	 * @param fileName
	 *            base name of media file
	 * @param accept
	 *            request to download associated media file
	 * @throws MySpaceException
	 */

	public MySpacePacket acceptMedia(String to, String id, String fileName,
			boolean accept) throws MySpaceException {
		// Unlike sendMediaMessage, these pairs are joined by "&", for example
		// "cmdtype=5&reqid=9&contenttype=4&filename=a.jpg&accept=yes".
		final ParamBuilder pb = new ParamBuilder("&");
		pb.addInt(commandType, 5);
		pb.add(Tokens.requestIdKey, id);
		pb.addInt(Tokens.contentType, Tokens.valueFour);
		pb.add(Tokens.fileName, fileName);
		pb.add(Tokens.acceptKey, accept ? "yes" : "no");
		return new MessagePacket(MessageType.MEDIA_MESSAGE, sessionKey, to,
				keys.parseInt("EIMMsClientVersion"), pb
						.toString());
	}

	/**
	 * Collects keys and values in order and joins them as "key=value" pairs. By default it uses
	 * BasePacket's record separator, which parseRecords splits on. The result is later put with
	 * putEscaped, so "/" inside it becomes "/1" on the wire.
	 */
	private class ParamBuilder {
		private final String sep;
		private final List<String> data = new LinkedList<String>();

		public ParamBuilder(String sep) {
			this.sep = sep;
		}

		public ParamBuilder() {
			this.sep = BasePacket.recordSeparator;
		}

		void add(String k, String v) {
			data.add(k);
			// A null value becomes an empty string, so "k=" is written.
			data.add(v != null ? v : "");
		}

		void addInt(String k, int v) {
			data.add(k);
			data.add(String.valueOf(v));
		}

		void addFlag(String k, boolean v) {
			add(k, v ? "True" : "False");
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			final int end = data.size();
			for (int i = 0; i < end; i += 2) {
				sb.append(data.get(i)).append("=").append(data.get(i + 1));
				// The separator goes only between pairs, never after the last, so one pair gives
				// just "UserID=7".
				if (i < end - 2) {
					sb.append(sep);
				}
			}
			return sb.toString();
		}
	}
}
