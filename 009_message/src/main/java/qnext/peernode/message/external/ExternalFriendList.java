package qnext.peernode.message.external;

import java.util.Enumeration;
import java.util.Hashtable;

import qnext.client.events.FriendEvent;

/**
 * Tracking list for friend instance objects.
 * 
 */
public class ExternalFriendList {
	/**
	 * Friends keyed by name and group
	 */
	private final Hashtable<String, ExternalFriend> list= new Hashtable<String, ExternalFriend>();

	/**
	 * Handle to client object using this list
	 */
	private ExternalClient client;

	/**
	 * Instance method to initialize this list
	 * 
	 * @param client
	 *            Client handle
	 */
	protected ExternalFriendList(ExternalClient client) {
		// The client is used only to post events and remove menu nodes.
		this.client= client;
	}

	/**
	 * Locate the external friend object for a known username and group.
	 * 
	 * @param username
	 *            Name of user
	 * @param group
	 *            Group associated with the user
	 * @return Client, if found, or null
	 */
	protected ExternalFriend find(String username, String group) {
		try {
			// Any exception is treated as not found.
			return list.get(resolveName(username, group));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Method that iterates over all group associations, and returns the first hit.
	 * 
	 * @param username
	 *            User name to search for
	 */
	protected ExternalFriend find(String username) {
		String search;

		synchronized (list) {
			// A prefix match on "name&GRP&" finds the name in any group. The hit depends on
			// Hashtable order, so it is not a fixed group.
			search= resolveName(username, "");
			Enumeration<String> e= list.keys();
			String key;
			while (e.hasMoreElements()) {
				key= e.nextElement();
				if (key.startsWith(search))
					return list.get(key);
			}
		}

		return null;
	}

	/**
	 * Helper method for building the key of a client name, group pair.
	 */
	private String resolveName(String name, String group) {
		// For example, "pal" in group "Friends" gives "pal&GRP&Friends"; with no group it gives
		// "pal&GRP&".
		return name + "&GRP&" + group;
	}

	/**
	 * Helper name resolution method.
	 */
	private String resolveName(ExternalFriend friend) {
		return resolveName(friend.getName(), friend.getGroup());
	}

	/**
	 * Add external friend to the list.
	 * 
	 * @param friend
	 *            External friend to track
	 */
	protected void add(ExternalFriend friend) {
		// An existing entry with the same name and group is replaced, and an add event is posted
		// every time.
		list.put(resolveName(friend), friend);
		client.getAPI().postEvent(new FriendEvent(friend.getNode().getUID(), 0, true));
	}

	/**
	 * Remove an external friend from the list, being sure to clear any menu nodes
	 * that are related to it.
	 * 
	 * @param friend
	 *            Friend to remove
	 */
	protected void remove(ExternalFriend friend) {
		synchronized (list) {
			// Remove from the list
			list.remove(resolveName(friend));

			// Remove the friend's node from the tree
			friend.remove();

			// If this is the last entry for that user, remove any menu nodes
			// tied to it and send a removal event
			if (find(friend.getName()) == null) {
				// Only when no group still holds this name; removing one of several group entries
				// keeps the menu nodes.
				client.getAPI().removeMenuNodes(friend.getNode().getUID());

				// Remove nodes and then send friend list removal event
				client.getAPI().postEvent(new FriendEvent(friend.getNode().getUID(), 1, true));
			}
		}
	}

	/**
	 * Remove all friends from the list and clear their nodes.
	 */
	protected void removeAll() {
		synchronized (list) {
			// The values are copied first so remove() does not change the table while it is being
			// walked.
			ExternalFriend[] result= new ExternalFriend[list.values().size()];
			list.values().toArray(result);
			for (int i= 0; i < result.length; i++)
				remove(result[i]);
			if (list.size() > 0)
				System.err.println("External friends remain after clean in tracking list");

			// Should be empty after the explicit removals, but clear it to be safe
			list.clear();
		}
	}
}
