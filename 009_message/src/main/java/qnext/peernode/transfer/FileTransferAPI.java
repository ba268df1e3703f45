package qnext.peernode.transfer;

import com.zalrelix.skin.InstanceQuery;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import qnext.client.implement.PeerNodeAPI;
import qnext.services.peernode.PeerNodeWrapper;
import qnext.services.api.ExternalFileHandler;
import qnext.services.api.ExternalFileInvitation;
import qnext.services.api.PeerMenuAPI;

/**
 * API of the file transfer node: sends files to nodes, keeps the files that services registered
 * to receive into, the virtual folders (tags) of each panel, the transfers and the panels that
 * list them. Files to and from external-network contacts go through their ExternalFileHandler;
 * the node's own peer-to-peer transport is not part of this build, so a send to any other node
 * fails as a failed connection (status 10, reason 2).
 */
public class FileTransferAPI extends PeerNodeAPI {
	private final Hashtable registeredFiles = new Hashtable();
	private final Hashtable virtuals = new Hashtable();
	private final Vector events = new Vector();
	private final Vector subscribers = new Vector();

	public FileTransferAPI(TransferNode node) {
		super(node);
	}

	private PeerMenuAPI getMenuAPI() {
		return ((TransferNode) parent).getMenuAPI();
	}

	private ExternalFileHandler getHandler(int uid) {
		PeerMenuAPI api = getMenuAPI();
		return (null == api) ? null : api.getFileHandler(uid);
	}

	// registered files ----------------------------------------------------------------------------

	/**
	 * A file that may be received into path; the monitor confirms and follows its receipt.
	 */
	public void registerFile(String path, FileTransferMonitor monitor) {
		registeredFiles.put(path, monitor);
	}

	public void unregisterFile(String path) {
		if (null != path) {
			registeredFiles.remove(path);
		}
	}

	public boolean hasRegisteredFile(String path) {
		return registeredFiles.containsKey(path);
	}

	// virtual folders -----------------------------------------------------------------------------

	private Hashtable tagsOf(int panelId, boolean create) {
		Integer key = new Integer(panelId);
		Hashtable tags = (Hashtable) virtuals.get(key);
		if (null == tags && create) {
			tags = new Hashtable();
			virtuals.put(key, tags);
		}
		return tags;
	}

	public synchronized void addVirtual(int panelId, String tagName, String localPath) {
		tagsOf(panelId, true).put(tagName, localPath);
	}

	public synchronized void removeVirtual(int panelId, String tagName) {
		Hashtable tags = tagsOf(panelId, false);
		if (null != tags) {
			tags.remove(tagName);
		}
	}

	/**
	 * The local folder of a tag, or null.
	 */
	public synchronized String getVirtual(int panelId, String tagName) {
		Hashtable tags = tagsOf(panelId, false);
		return (null == tags || null == tagName) ? null : (String) tags.get(tagName);
	}

	// subscribers ---------------------------------------------------------------------------------

	/**
	 * A panel listing the transfers of panelId, put into the component of query when it is a
	 * container. It starts with the transfers already known for the panel.
	 */
	public FileEventSubscriber addSubscriber(int panelId, InstanceQuery query, String header) {
		FileEventSubscriber subscriber = new FileEventSubscriber(panelId, header);
		if (query instanceof Container) {
			Container container = (Container) query;
			container.removeAll();
			container.setLayout(new BorderLayout());
			container.add(subscriber.getView(), BorderLayout.CENTER);
		}
		Object[] known = events.toArray();
		for (int i = 0; i < known.length; i++) {
			FileEvent event = (FileEvent) known[i];
			if (event.getUID() == panelId) {
				subscriber.addEvent(event);
			}
		}
		subscriber.revalidate();
		subscribers.add(subscriber);
		return subscriber;
	}

	public void removeSubscriber(FileEventSubscriber subscriber) {
		if (null != subscriber) {
			subscribers.remove(subscriber);
			Container parent = subscriber.getView().getParent();
			if (null != parent) {
				parent.remove(subscriber.getView());
			}
		}
	}

	// transfers -----------------------------------------------------------------------------------

	/**
	 * The latest transfer of panelId that receives into, or sends from, path.
	 */
	public FileEvent findAbsoluteEvent(int panelId, String path, boolean toReceive) {
		Object[] known = events.toArray();
		for (int i = known.length - 1; i >= 0; i--) {
			FileEvent event = (FileEvent) known[i];
			if (event.getUID() == panelId && event.isSender() != toReceive
					&& samePath(path, toReceive ? event.getReceivePath() : event.getSendPath())) {
				return event;
			}
		}
		return null;
	}

	private static boolean samePath(String a, String b) {
		return null != a && null != b && new File(a).getAbsolutePath().equals(new File(b).getAbsolutePath());
	}

	/**
	 * Sends the file at path to node uid, into destPath there. overwrite tells the receiver what
	 * to do with an existing file (0 ask, 1 replace, 2 rename). Returns whether the send started.
	 */
	public boolean sendFile(int uid, String path, String locationName, String destPath, FileTransferMonitor monitor,
			boolean trackProgress, int overwrite) {
		File file = new File(path);
		FileEvent event = new FileEvent(uid, true, null, monitor, trackProgress);
		event.setSendPath(path);
		event.setDestinationPath(destPath);
		event.setFilename(file.getName());
		event.setSize(file.length());
		event.setProperty("LOCATION", locationName);
		event.setProperty("OVERWRITE", Integer.toString(overwrite));
		if (null != monitor) {
			monitor.prepareSend(event);
		}
		events.add(event);
		addToSubscribers(event);
		if (!file.exists()) {
			event.setReason(1);
			event.setStatus(10);
			return false;
		}
		ExternalFileHandler handler = getHandler(uid);
		event.setHandler(handler);
		event.setStatus(6);
		if (null != handler && handler.isValidSend(uid, event.getFilename(), event.getSize()) && handler.sendFile(uid, event)) {
			return true;
		}
		if (event.isActive()) {
			event.setReason(2);
			event.setStatus(10);
		}
		return false;
	}

	/**
	 * Files offered by an external-network contact: one event waiting for acceptance is handed to
	 * the invitation.
	 */
	public void addIncomingExternalFile(PeerNodeWrapper node, ExternalFileInvitation invitation) {
		int uid = node.getUID();
		FileEvent event = new FileEvent(uid, false, null, null, true);
		event.setHandler(getHandler(uid));
		event.setFilename(invitation.getName());
		event.setSize(invitation.getSize());
		event.setExternalFileInvitation(invitation);
		invitation.setFileEvent(new FileEvent[] {event});
		events.add(event);
		addToSubscribers(event);
		event.setStatus(1);
	}

	/**
	 * The contact withdrew its offer: its events fail as cancelled.
	 */
	public void cancelIncomingExternalFile(PeerNodeWrapper node, Object invitation) {
		int uid = node.getUID();
		Object[] known = events.toArray();
		for (int i = 0; i < known.length; i++) {
			FileEvent event = (FileEvent) known[i];
			if (event.getUID() == uid && event.getExternalFileInvitation() == invitation && event.isActive()) {
				event.setReason(3);
				event.setStatus(10);
			}
		}
	}

	/**
	 * The user has opened the received file.
	 */
	public void confirmView(File file) {
		Object[] known = events.toArray();
		for (int i = 0; i < known.length; i++) {
			FileEvent event = (FileEvent) known[i];
			if (!event.isSender() && samePath(file.getPath(), event.getReceivePath())) {
				event.setReceiveFileOpened(true);
			}
		}
	}

	private void addToSubscribers(FileEvent event) {
		Object[] all = subscribers.toArray();
		for (int i = 0; i < all.length; i++) {
			FileEventSubscriber subscriber = (FileEventSubscriber) all[i];
			if (subscriber.getPanelId() == event.getUID()) {
				subscriber.addEvent(event);
				subscriber.revalidate();
			}
		}
	}
}
