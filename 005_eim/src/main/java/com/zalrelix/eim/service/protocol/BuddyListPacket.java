/*
 * Builds the "idlist" value for blocking and unblocking contacts as "|"-joined sections. Each list
 * has an optional w/c header followed by a-, a+, b- and b+ markers, each followed by ids or "*".
 * Fields go in as blocklist (empty), session key, then idlist.
 */
package com.zalrelix.eim.service.protocol;

import java.util.List;

class BuddyListPacket extends OutgoingPacket {
	private final static char fieldSeparator = '|';

	BuddyListPacket(int sessionKey, int w, int c, boolean removeFullList,
			boolean blockFullList, List<String> addBlock,
			List<String> removeBlock) {
		putEscaped(blockListKey, "");
		putInt(Tokens.sessionKey, sessionKey);
		putEscaped(idListKey, buildFullList(w, c, removeFullList,
				blockFullList, addBlock, removeBlock));
	}

	BuddyListPacket(int sessionKey, int w, int c, List<String> buddyList) {
		putEscaped(blockListKey, "");
		putInt(Tokens.sessionKey, sessionKey);
		putEscaped(idListKey, buildSimpleList(w, c, buddyList));
	}

	private StringBuilder buildHeader(int w, int c) {
		StringBuilder packet = new StringBuilder();
		// Only 0 or 1 is written; any other value, such as the -1 PacketFactory passes, leaves the
		// header out.
		if (w == 0 || w == 1) {
			packet.append("w").append(w).append(fieldSeparator);
		}

		if (c == 0 || c == 1) {
			packet.append("c").append(c).append(fieldSeparator);
		}

		return packet;
	}

	private String buildFullList(int w, int c, boolean removeFullList,
			boolean blockFullList, List<String> add, List<String> remove) {
		StringBuilder packet = buildHeader(w, c);

		// When removeFullList is set, the a- section holds "*" instead of the removed ids.
		if (removeFullList) {
			packet.append("a-").append(fieldSeparator).append('*').append(
					fieldSeparator);
		} else if (remove != null && remove.size() > 0) {
			packet.append("a-").append(fieldSeparator);

			for (int i = 0; i < remove.size(); i++) {
				packet.append(remove.get(i)).append(fieldSeparator);
			}
		}

		if (add != null && add.size() > 0) {
			packet.append("a+").append(fieldSeparator);
			for (int i = 0; i < add.size(); i++) {
				packet.append(add.get(i)).append(fieldSeparator);
			}
		}

		// Added ids appear twice, under a+ and again under b-, and removed ids under a- and b+.
		// For add=[42], no flags and w=c=-1, the result is "a+|42|b-|42".
		if (blockFullList) {
			packet.append("b-").append(fieldSeparator).append('*').append(
					fieldSeparator);
		} else if (add != null && add.size() > 0) {
			packet.append("b-").append(fieldSeparator);
			for (int i = 0; i < add.size(); i++) {
				packet.append(add.get(i)).append(fieldSeparator);
			}
		}

		if (remove != null && remove.size() > 0) {
			packet.append("b+").append(fieldSeparator);
			for (int i = 0; i < remove.size(); i++) {
				packet.append(remove.get(i)).append(fieldSeparator);
			}
		}

		// Drops the final "|" that every section leaves behind.
		return packet.toString().substring(0, packet.length() - 1);
	}

	private String buildSimpleList(int w, int c, List<String> users) {
		StringBuilder packet = buildHeader(w, c);
		// The same users fill both the a- and b- sections, so ["7","9"] with no header gives
		// "a-|7|9|b-|7|9".
		if (users != null && users.size() > 0) {
			packet.append("a-").append(fieldSeparator);
			for (int i = 0; i < users.size(); i++) {
				packet.append(users.get(i)).append(fieldSeparator);
			}

			packet.append("b-").append(fieldSeparator);
			for (int i = 0; i < users.size(); i++) {
				packet.append(users.get(i)).append(fieldSeparator);
			}
		}
		// Guards the trim below when there is neither a header nor any users.
		if (packet.length() == 0) {
			return "";
		}
		return packet.toString().substring(0, packet.length() - 1);
	}

}
