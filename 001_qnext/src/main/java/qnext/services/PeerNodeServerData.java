/*
 * Parses a list of "name=value" strings back into the uid, version and data that
 * DefaultPeerNodeMenu.getServerStorageData writes, keeping only names prefixed with the menu's
 * name and a dot. The result counts as valid only when all three values were found.
 */
package qnext.services;

import java.util.ArrayList;

public class PeerNodeServerData {

	// menu data.

	private String data;
	private String version;
	private int    uid;

	// constructor for the server data.

	public PeerNodeServerData (DefaultPeerNodeMenu menu, ArrayList al) {

		for (int i = 0; i < al.size(); i++) {
			String input = (String)al.get(i);
			// Splitting at the first '=' keeps any later '=' inside the value, so stored data may
			// itself contain '='.
			int    index = input.indexOf('=');
			// An index of -1 (no '=') or 0 (empty name) skips the entry.
			if (index > 0)
				parseEntry(menu, input.substring(0, index), input.substring(index+1));
		}
	}

	// parse the entry.

	private void parseEntry (DefaultPeerNodeMenu menu, String name, String value) {

		String tagName = menu.getName() + ".";
		if (name.startsWith(tagName)) {
			// For "Default Peer Node Menu.uid=42" the suffix is "uid" and uid becomes 42. A
			// non-numeric uid throws NumberFormatException, which restoreServerStorageData
			// catches.
			String suffix = name.substring(tagName.length()).trim();

			if (suffix.equals(DefaultPeerNodeMenu.SD_UID))
				uid = Integer.parseInt(value);
			else if (suffix.equals(DefaultPeerNodeMenu.SD_VERSION))
				version = value;
			else if (suffix.equals(DefaultPeerNodeMenu.SD_DATA))
				data = value;
		}
	}

	// return true if the data for this peer node object is valid.

	public boolean isValid () {

		// A uid of 0 cannot be told apart from a missing uid entry, so it counts as invalid.
		return (version != null) && (data != null) && (uid != 0);
	}

	// accessors.

	public String getData ()    { return data; }
	public String getVersion () { return version; }
	public int    getUID ()     { return uid; }
}
