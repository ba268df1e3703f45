/*
 * Fetches one account's profile on its own daemon thread, started by the constructor, and reports
 * progress through the host's status line. Regular accounts are served from the asset cache unless
 * skipCache is set; otherwise a server user search runs and its single result is cached. External
 * IM and email-client IDs are never cached and are built from the local node instead. In every
 * case the finally block hands the PropertyData to host.finish, populated or not.
 */
package qnext.client.properties;

import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.Toolbox;

import qnext.search.Contact;
import qnext.search.SearchCriteria;
import qnext.client.internal.ServerResponse;
import qnext.client.user.EmailClientNode;
import qnext.client.user.ExternalPeerNode;

/**
 * 
 * Handles query information from a server then handles the return of this result
 * back through the property host
 *
 */
public class PropertyQuery extends Thread {
	private int uid;
	private PropertyHost host;
	private boolean skipCache;
	private String label;
	/**
	 * Construction already starts the thread, so calling start again would throw
	 * IllegalThreadStateException.
	 */
	protected PropertyQuery(PropertyHost host, int UID, boolean skipCache) {
		super();
		this.host = host;
		this.uid = UID;
		this.skipCache = skipCache;
		setName("Property query: " + UID);
		setDaemon(true);
		start();
	}
	private String cacheKey(int UID) {
		// One key per account, so UID 42 gives "QNextClient:PeerProperty:42".
		return "QNextClient:PeerProperty:" + UID;
	}
	@Override
	public synchronized void run() {
		// Created before the try so the finally block can always pass it to host.finish.
		PropertyData data = new PropertyData(host, uid);
		try {
			// External and email-client IDs bypass the cache entirely.
			byte[] cached = (EmailClientNode.isEmailClientID(uid) || ExternalPeerNode.isExternalID(uid)) ? null :
				(skipCache ? null : host.getContext().getAssets().getAsset(cacheKey(uid)));
			if(cached != null) {
				Contact c = (Contact)BitStream.bytesToObject(cached);
				// A cache entry that deserializes to null falls through to a fresh lookup.
				if(c != null) {
					data.setFoundItem(c);
					host.setStatus(host.getContext().skin.findStringTableEntry("prop.data.retrieved.from"));
					// Returning still runs the finally block, so finish is called for cache hits
					// too.
					return;
				}
			} 
			Contact[] find = null;
			if(ExternalPeerNode.isExternalID(uid)) {
				ExternalPeerNode node = (ExternalPeerNode)host.getContext().getNetwork().getPeerNodes().getNodeList().getNode(uid);
				if(node == null) {
					host.setStatus(host.getContext().skin.findStringTableEntry("prop.error.retrieving.data"));
					return;
				} else {
					//Create the contact data
					find = new Contact[1];
					String nickname = node.getName();
					String service = node.getSubscriber().getClient().getProtocolName();
					String identify = node.getSubscriber().getIdentifier();
					// Fills the skin template: %1 is the nickname, %2 the protocol name and %3 the
					// subscriber identifier.
					String name = Toolbox.replaceAll(
							Toolbox.replaceAll(
							   Toolbox.replaceAll(
									host.getContext().skin.findStringTableEntry("manage.qcast.audience.im"), 
									"%1", nickname), 
							"%2", service), 
					"%3", identify);
					// Only the name is non-empty; PropertyData still adds network status for the
					// UID.
					find[0] = new Contact(
							"",
							name,
							"",
							"",
							"",
							"",
							"",
							"", 
							"",
							"", 
							"", 
							"",
							"",
							"",
							"", 
							"", 
							"", 
							""
					);
					host.setStatus("");
				}
			} else if(EmailClientNode.isEmailClientID(uid)) {
				EmailClientNode node = (EmailClientNode)host.getContext().getNetwork().getPeerNodes().getNodeList().getNode(uid);
				if(node == null) {
					host.setStatus(host.getContext().skin.findStringTableEntry("prop.error.retrieving.data"));
					return;
				} else {
					//Create the contact data
					find = new Contact[1];
					// Only the node name and email are filled in.
					find[0] = new Contact(
							"",
							node.getName(),
							"",
							"",
							"",
							node.getEmail(),
							"",
							"", 
							"",
							"", 
							"", 
							"",
							"",
							"",
							"", 
							"", 
							"", 
							""
					);
					host.setStatus("");
				}
			} else {
				String message = Toolbox.replaceAll(host.getContext().skin.findStringTableEntry("prop.retrieving.data.from"), "%1", Integer.toString(uid));
				host.setStatus(message);
				SearchCriteria[] criteria = new SearchCriteria[] { 
						new SearchCriteria(Integer.toString(uid), 1, 1, 1)
				};
				ServerResponse response = host.getContext().network.userSearch(criteria, false);
				// An error code of 1 is the only one treated as success; any other leaves find
				// null.
				if(response.getErrorCode() == 1)
					find = (Contact[])response.getServerData();
				if(find == null) {
					host.setStatus(host.getContext().skin.findStringTableEntry("prop.error.retrieving.data"));
					return;
				}
				// Exactly one match is required; zero or several results are reported as an error.
				if(find.length != 1) {
					host.setStatus(host.getContext().skin.findStringTableEntry("prop.error.retrieving.data"));
					return;
				}
				host.setStatus(host.getContext().skin.findStringTableEntry("prop.data.retrieved"));

			}
			data.setFoundItem(find[0]);
			if(!(EmailClientNode.isEmailClientID(uid) || ExternalPeerNode.isExternalID(uid))) {
				byte[] cacheData = data.getCacheData();
				// External and email IDs are skipped here, so their locally built contacts never
				// enter the cache.
				if(cacheData != null) host.getContext().getAssets().putAsset(cacheKey(uid), cacheData, -1L);
			}
		} catch(Throwable t) {
			t.printStackTrace();
			host.setStatus(host.getContext().skin.findStringTableEntry("prop.error.retrieving.data"));
		} finally {
			// Always runs and passes the same skipCache flag back; if the lookup failed before
			// setFoundItem, data holds only its UID and default fields.
			host.finish(data, skipCache, true);
		}
	}
}
