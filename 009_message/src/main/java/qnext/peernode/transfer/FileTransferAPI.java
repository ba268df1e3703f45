package qnext.peernode.transfer;

import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.BackgroundTask;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;

import qnext.client.implement.PeerNodeAPI;
import qnext.services.peernode.PeerDataCallback;
import qnext.services.peernode.PeerNodeWrapper;
import qnext.services.api.BroadcastNode;
import qnext.services.api.BroadcastNodeListener;
import qnext.services.api.ExternalFileHandler;
import qnext.services.api.ExternalFileInvitation;
import qnext.services.api.PeerMenuAPI;

/**
 * API of the file transfer node: sends files to nodes, keeps the files that services registered
 * to receive into, the virtual folders (tags) of each panel, the transfers and the panels that
 * list them. Files to and from external-network contacts go through their ExternalFileHandler;
 * those of other nodes go as Packets over the contact's peer link (PeerMenuAPI.getBroadcastNode):
 * an offer, the receiver's answer, the data in chunks and the receiver's receipt. Without a link
 * the send fails as a failed connection (status 10, reason 2).
 */
public class FileTransferAPI extends PeerNodeAPI implements PeerDataCallback {
	private static final int CHUNK = 64 * 1024;
	private static final int OFFER = 1, ACCEPT = 2, DECLINE = 3, DATA = 4, DONE = 5, ABORT = 6;

	private final Hashtable registeredFiles = new Hashtable();
	private final Hashtable virtuals = new Hashtable();
	private final Vector events = new Vector();
	private final Vector subscribers = new Vector();
	private final Hashtable transfers = new Hashtable();
	private int lastId;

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

	/**
	 * "explore" (with a contact's uid): shows the folder that contact's files arrive in.
	 */
	public Object perform(Object[] parameters) {
		PeerMenuAPI api = getMenuAPI();
		if (null != api && null != parameters && parameters.length > 0 && "explore".equals(parameters[0])) {
			return Boolean.valueOf(api.exploreDirectory(System.getProperty("user.home")));
		}
		return null;
	}

	// registered files ----------------------------------------------------------------------------

	/**
	 * A file that may be received into path; the monitor confirms and follows its receipt.
	 */
	public void registerFile(String path, FileTransferMonitor monitor) {
		if (null != path) {
			registeredFiles.put(path, monitor);
		}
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
		if (null == monitor) {
			addToSubscribers(event);
		}
		if (!file.exists()) {
			event.setReason(1);
			event.setStatus(10);
			return false;
		}
		ExternalFileHandler handler = getHandler(uid);
		event.setHandler(handler);
		event.setStatus(6);
		if (null != handler ? handler.isValidSend(uid, event.getFilename(), event.getSize()) && handler.sendFile(uid, event)
				: offer(uid, event, locationName, overwrite)) {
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
	 * the invitation, and the user is asked whether to receive it into the home folder, where a
	 * peer's file goes.
	 */
	public void addIncomingExternalFile(final PeerNodeWrapper node, ExternalFileInvitation invitation) {
		final int uid = node.getUID();
		final FileEvent event = new FileEvent(uid, false, null, null, true);
		final ExternalFileHandler handler = getHandler(uid);
		event.setHandler(handler);
		event.setFilename(invitation.getName());
		event.setSize(invitation.getSize());
		event.setReceivePath(new File(System.getProperty("user.home"), new File(invitation.getName()).getName()).getPath());
		event.setExternalFileInvitation(invitation);
		invitation.setFileEvent(new FileEvent[] {event});
		events.add(event);
		addToSubscribers(event);
		event.setStatus(1);
		new BackgroundTask("File offer", true) {
			public void performTask() {
				PeerMenuAPI api = getMenuAPI();
				String[] options = { api.skin.getSkin().findStringTableEntry("alert.receive"),
						api.skin.getSkin().findStringTableEntry("alert.decline") };
				String question = api.skin.getSkin().findStringTableEntry("alert.file.offer").replace("%1", node.getName());
				if (0 == api.doAlertDialog((JFrame) null, Skin.findImage("Common.Question"), "question", question,
						event.getFilename(), options, 0)) {
					handler.acceptReceiveFile(uid, event, false, false);
				} else {
					handler.declineReceiveFile(uid, event);
				}
			}
		}.start();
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

	// peer-to-peer transfers --------------------------------------------------------------------

	/**
	 * Offers the file over the contact's peer link: its path under locationName (or its name),
	 * size, destination and overwrite mode. False without a link.
	 */
	private boolean offer(int uid, FileEvent event, String locationName, int overwrite) {
		PeerMenuAPI api = getMenuAPI();
		BroadcastNode node = (null == api) ? null : api.getBroadcastNode(uid);
		if (null == node) {
			return false;
		}
		String name = event.getFilename();
		String from = event.getSendPath().replace('\\', '/');
		String location = (null == locationName) ? "" : locationName.replace('\\', '/');
		if (location.length() > 0 && from.startsWith(location) && from.length() > location.length()) {
			name = from.substring(location.length()).replaceFirst("^/+", "");
		}
		Transfer transfer;
		synchronized (this) {
			transfer = new Transfer(event, node, ++lastId, null);
		}
		Packet offer = transfer.packet(OFFER, overwrite);
		offer.size = event.getSize();
		offer.name = name;
		offer.path = event.getDestinationPath();
		event.setStatus(1);
		if (!node.broadcast(offer)) {
			transfer.end();
			return false;
		}
		return true;
	}

	/**
	 * A packet of a transfer over a peer link addressed to this client (each client of a process
	 * gets the packets of its own links): an offer starts a receipt, the rest go to their
	 * transfer.
	 */
	public boolean parseData(BroadcastNode node, Object value) {
		PeerMenuAPI api = getMenuAPI();
		Packet packet = (Packet) value;
		if (null == api || packet.to != api.getClientThreadID()) {
			return false;
		}
		int uid = node.getActiveThreadID();
		if (OFFER == packet.type) {
			receive(node, uid, packet);
		} else {
			Transfer transfer = (Transfer) transfers.get((packet.fromSender ? "in " : "out ") + uid + ":" + packet.id);
			if (null != transfer) {
				transfer.received(packet);
			}
		}
		return true;
	}

	/**
	 * Receives an offered file into the registered file its destination names (a tag of the
	 * virtual folders kept for the sender and the path in it, or the file's path under the sender's location
	 * when the destination is the tag alone), when the file's monitor confirms it; a file nobody
	 * registered goes into the download folder (the user's home folder). An existing file is
	 * replaced only when it was registered and the sender did not ask to rename.
	 */
	private void receive(BroadcastNode node, int uid, Packet offer) {
		String path = resolve(uid, offer.path, offer.name);
		String registered = null;
		Object[] paths = registeredFiles.keySet().toArray();
		for (int i = 0; i < paths.length && null == registered; i++) {
			registered = samePath(path, (String) paths[i]) ? (String) paths[i] : null;
		}
		FileTransferMonitor monitor = (null == registered) ? null : (FileTransferMonitor) registeredFiles.get(registered);
		File target = (null != registered) ? new File(registered)
				: new File(System.getProperty("user.home"), new File(offer.name.replace('\\', '/')).getName());
		FileEvent event = new FileEvent(uid, false, null, monitor, true);
		event.setReceivePath(target.getPath());
		event.setFilename(target.getName());
		event.setSize(offer.size);
		event.setDestinationPath(offer.path);
		Transfer transfer = new Transfer(event, node, offer.id, registered);
		events.add(event);
		if (null == monitor) {
			addToSubscribers(event);
		}
		if (null != monitor && !monitor.confirmReceive(event)) {
			transfer.end();
			node.broadcast(transfer.packet(DECLINE, 0));
			event.setStatus(3);
			return;
		}
		File file = new File(event.getSavePath());
		if (file.exists() && (2 == offer.value || null == registered)) {
			String name = file.getName();
			int dot = (name.lastIndexOf('.') > 0) ? name.lastIndexOf('.') : name.length();
			for (int n = 1; file.exists(); n++) {
				file = new File(file.getParentFile(), name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
			}
			event.setSaveAsName(file.getPath());
		}
		transfer.open(file);
	}

	private synchronized String resolve(int uid, String destPath, String name) {
		Hashtable tags = tagsOf(uid, false);
		for (Enumeration e = (null == tags || null == destPath) ? null : tags.keys(); null != e && e.hasMoreElements();) {
			String tag = (String) e.nextElement();
			if (destPath.equals(tag)) {
				return tags.get(tag) + "/" + name;
			}
			if (destPath.startsWith(tag + "/")) {
				return tags.get(tag) + destPath.substring(tag.length());
			}
		}
		return destPath;
	}

	/**
	 * What the two ends of a transfer tell each other over the link; to is the uid of the client
	 * it is for.
	 */
	public static class Packet implements Serializable {
		private static final long serialVersionUID = 1L;
		int type;
		int id;
		int to;
		boolean fromSender;
		/** the overwrite mode of an offer, the reason of an abort */
		int value;
		long size;
		String name;
		String path;
		byte[] data;
	}

	/**
	 * One file on its way over a peer link, at either end: the sender's data thread, the
	 * receiver's file, and the end of the transfer when the link closes.
	 */
	class Transfer implements Runnable, BroadcastNodeListener {
		private final FileEvent event;
		private final BroadcastNode node;
		private final int id;
		private final String registered;
		private InputStream in;
		private OutputStream out;

		Transfer(FileEvent event, BroadcastNode node, int id, String registered) {
			this.event = event;
			this.node = node;
			this.id = id;
			this.registered = registered;
			event.setTransfer(this);
			transfers.put(key(), this);
			node.addListener(this);
		}

		private String key() {
			return (event.isSender() ? "out " : "in ") + event.getUID() + ":" + id;
		}

		Packet packet(int type, int value) {
			Packet packet = new Packet();
			packet.type = type;
			packet.id = id;
			packet.to = event.getUID();
			packet.fromSender = event.isSender();
			packet.value = value;
			return packet;
		}

		/** Takes the transfer off the link and closes its file; false when it ended before. */
		synchronized boolean end() {
			node.removeListener(this);
			try {
				if (null != in) {
					in.close();
				}
				if (null != out) {
					out.close();
				}
			} catch (IOException e) {
				// the file is left as it is
			}
			return null != transfers.remove(key());
		}

		/**
		 * Fails with the reason (telling the other end when asked); a partly received file is
		 * deleted.
		 */
		synchronized void fail(int reason, boolean tell) {
			if (end()) {
				if (tell) {
					node.broadcast(packet(ABORT, reason));
				}
				if (null != out) {
					new File(event.getSavePath()).delete();
				}
				event.setReason(reason);
				event.setStatus(10);
			}
		}

		/** The receiver opens its file and accepts the offer. */
		synchronized void open(File file) {
			try {
				file.getAbsoluteFile().getParentFile().mkdirs();
				out = new FileOutputStream(file);
			} catch (IOException e) {
				fail(1, true);
				return;
			}
			node.broadcast(packet(ACCEPT, 0));
			event.setStatus(5);
			write(new byte[0]);
		}

		private void write(byte[] data) {
			try {
				out.write(data);
			} catch (IOException e) {
				fail(1, true);
				return;
			}
			event.setProcessed(event.getBytesProcessed() + data.length);
			if (event.getBytesProcessed() >= event.getSize() && end()) {
				if (null != registered) {
					registeredFiles.remove(registered);
				}
				node.broadcast(packet(DONE, 0));
				event.setStatus(11);
			}
		}

		synchronized void received(Packet packet) {
			switch (packet.type) {
			case ACCEPT:
				event.setStatus(4);
				Thread sender = new Thread(this, "FileTransfer " + event.getFilename());
				sender.setDaemon(true);
				sender.start();
				break;
			case DECLINE:
				if (end()) {
					event.setStatus(3);
				}
				break;
			case DONE:
				if (end()) {
					event.setProcessed(event.getSize());
					event.setStatus(11);
				}
				break;
			case DATA:
				write(packet.data);
				break;
			case ABORT:
				fail(packet.value, false);
				break;
			}
		}

		/** The sender's data, in chunks, while the transfer is active (waiting while paused). */
		public void run() {
			byte[] buffer = new byte[CHUNK];
			long sent = 0;
			try {
				synchronized (this) {
					in = new FileInputStream(event.getSendPath());
				}
				for (int n; sent < event.getSize() && event.isActive()
						&& (n = in.read(buffer, 0, (int) Math.min(CHUNK, event.getSize() - sent))) > 0;) {
					while (event.isPaused()) {
						Thread.sleep(200);
					}
					Packet data = packet(DATA, 0);
					data.data = Arrays.copyOf(buffer, n);
					if (!event.isActive() || !node.broadcast(data)) {
						fail(2, false);
						return;
					}
					sent += n;
					event.setProcessed(sent);
				}
				if (sent < event.getSize()) {
					fail(1, true);
				}
			} catch (IOException e) {
				fail(1, true);
			} catch (InterruptedException e) {
				fail(3, true);
			}
		}

		/** The link closed: an active transfer fails as a failed connection. */
		public void broadcastNodeClosing(BroadcastNode closing) {
			fail(2, false);
		}
	}

	/**
	 * A transfer with no monitor, to the panels of its node; one with a monitor is listed by its
	 * monitor in the panel of its own share.
	 */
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
