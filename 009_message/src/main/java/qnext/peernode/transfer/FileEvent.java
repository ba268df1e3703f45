package qnext.peernode.transfer;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import qnext.services.api.ExternalFileHandler;

/**
 * One file being sent to or received from a node. Status codes: 1 waiting for acceptance, 2
 * accepted, 3 declined, 4 sending, 5 receiving, 6 queued, 7 connecting, 10 failed (with a
 * reason: 1 file error, 2 connection failed, 3 cancelled, 4 security, other incomplete), 11 done,
 * 12 paused, 13 negotiating, 14 reconnecting. 3, 10 and 11 are final.
 */
public class FileEvent {
	private final int uid;
	private final boolean sender;
	private final FileEvent owner;
	private final boolean trackProgress;
	private final Hashtable properties = new Hashtable();
	private final Vector subscribers = new Vector();
	private FileTransferMonitor monitor;
	private ExternalFileHandler handler;
	private FileTransferAPI.Transfer transfer;

	private String sendPath;
	private String receivePath;
	private String destinationPath;
	private String filename;
	private String saveAsName;
	private long size;
	private long bytesProcessed;
	private long bytesExisting;
	private int bps;
	private int status;
	private int reason;
	private int runningStatus;
	private boolean localPause;
	private boolean receiveFileOpened;
	private Object externalFileInvitation;
	private long startTime;
	private long startBytes;

	FileEvent(int uid, boolean sender, FileEvent owner, FileTransferMonitor monitor, boolean trackProgress) {
		this.uid = uid;
		this.sender = sender;
		this.owner = owner;
		this.monitor = monitor;
		this.trackProgress = trackProgress;
	}

	public static boolean isFinal(int status) {
		return status == 3 || status == 10 || status == 11;
	}

	// what is transferred ---------------------------------------------------------------------

	/** The node the file goes to or comes from. */
	public int getUID() {
		return uid;
	}

	public boolean isSender() {
		return sender;
	}

	/** The event of the folder or batch this file belongs to, or null. */
	public FileEvent getOwner() {
		return owner;
	}

	/**
	 * The monitor told of every change.
	 */
	void setMonitor(FileTransferMonitor monitor) {
		this.monitor = monitor;
	}

	/**
	 * The handler of the contact's network, which carries the file; null for other nodes.
	 */
	void setHandler(ExternalFileHandler handler) {
		this.handler = handler;
	}

	/**
	 * The transfer over a peer link that carries the file; null for other nodes.
	 */
	void setTransfer(FileTransferAPI.Transfer transfer) {
		this.transfer = transfer;
	}

	void addSubscriber(FileEventSubscriber subscriber) {
		if (!subscribers.contains(subscriber)) {
			subscribers.add(subscriber);
		}
	}

	void removeSubscriber(FileEventSubscriber subscriber) {
		subscribers.remove(subscriber);
	}

	/**
	 * Tells the monitor and redraws the subscribers that list this event.
	 */
	private void changed() {
		if (null != monitor) {
			monitor.updateEvent(this, trackProgress);
		}
		Object[] all = subscribers.toArray();
		for (int i = 0; i < all.length; i++) {
			((FileEventSubscriber) all[i]).update();
		}
	}

	public String getSendPath() {
		return sendPath;
	}

	void setSendPath(String sendPath) {
		this.sendPath = sendPath;
	}

	/**
	 * The path the transfer receives into (that its receiver registered it under).
	 */
	public String getReceivePath() {
		return receivePath;
	}

	/**
	 * The file the received data is written to: with a 'save as' name, that file (a path of its
	 * own, or a name in the receive path's folder), else the receive path.
	 */
	String getSavePath() {
		if (null == saveAsName || null == receivePath) {
			return receivePath;
		}
		File saveAs = new File(saveAsName);
		return (saveAs.isAbsolute() ? saveAs : new File(new File(receivePath).getParentFile(), saveAsName)).getPath();
	}

	void setReceivePath(String receivePath) {
		this.receivePath = receivePath;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}

	public String getFilename() {
		return (null != saveAsName) ? new File(saveAsName).getName() : filename;
	}

	void setFilename(String filename) {
		this.filename = filename;
	}

	public void setSaveAsName(String saveAsName) {
		this.saveAsName = saveAsName;
	}

	public long getSize() {
		return size;
	}

	void setSize(long size) {
		this.size = size;
	}

	public Object getExternalFileInvitation() {
		return externalFileInvitation;
	}

	void setExternalFileInvitation(Object invitation) {
		this.externalFileInvitation = invitation;
	}

	public String getProperty(String name) {
		return (String) properties.get(name);
	}

	public void setProperty(String name, String value) {
		if (null == value) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}

	// progress --------------------------------------------------------------------------------

	public long getBytesProcessed() {
		return bytesProcessed;
	}

	/** Bytes of the file that were already at the receiver when the transfer (re)started. */
	public long getBytesExisting() {
		return bytesExisting;
	}

	void setBytesExisting(long bytesExisting) {
		this.bytesExisting = bytesExisting;
	}

	/** 0 to 100; 100 for an empty file that is done. */
	public int getPercent() {
		if (size <= 0) {
			return (status == 11) ? 100 : 0;
		}
		return (int) Math.min(100, bytesProcessed * 100 / size);
	}

	/** Bytes a second since the transfer started. */
	public int getBPS() {
		return bps;
	}

	/**
	 * Sets the bytes done so far and updates the rate.
	 */
	public void setProcessed(long bytes) {
		long now = System.currentTimeMillis();
		if (0 == startTime || bytes < bytesProcessed) {
			startTime = now;
			startBytes = bytes;
		} else if (now > startTime) {
			bps = (int) ((bytes - startBytes) * 1000 / (now - startTime));
		}
		bytesProcessed = bytes;
		changed();
	}

	// state -----------------------------------------------------------------------------------

	public int getStatus() {
		return status;
	}

	/**
	 * Sets the status and tells the monitor and the subscribers; a transfer of a network's handler
	 * that ends is handed back to it (sendComplete, receiveComplete).
	 */
	public void setStatus(int status) {
		if (status == 4 || status == 5) {
			runningStatus = status;
		}
		boolean ends = isActive() && isFinal(status);
		this.status = status;
		changed();
		if (ends && null != handler) {
			if (sender) {
				handler.sendComplete(this);
			} else {
				handler.receiveComplete(this);
			}
		}
	}

	public int getReason() {
		return reason;
	}

	public void setReason(int reason) {
		this.reason = reason;
	}

	/** Not yet in a final status. */
	public boolean isActive() {
		return !isFinal(status);
	}

	/** Sending or receiving data. */
	public boolean isProcessing() {
		return status == 4 || status == 5;
	}

	public boolean isPaused() {
		return status == 12;
	}

	/** Paused on this side (rather than by the other). */
	public boolean getLocalPause() {
		return localPause;
	}

	public boolean getReceiveFileOpened() {
		return receiveFileOpened;
	}

	void setReceiveFileOpened(boolean opened) {
		receiveFileOpened = opened;
	}

	/**
	 * Cancels an active transfer at its handler, or at the other end of its peer link: it fails
	 * with reason 3.
	 */
	public void cancel() {
		if (isActive() && null != transfer) {
			transfer.fail(3, true);
		} else if (isActive()) {
			reason = 3;
			if (null != handler) {
				if (sender) {
					handler.queuedSendCancelled(uid, this, size);
				} else {
					handler.cancelReceiveFile(uid, this);
				}
			}
			setStatus(10);
		}
	}

	public void pause() {
		if (isProcessing()) {
			localPause = true;
			setStatus(12);
		}
	}

	/**
	 * Resumes a transfer this side paused.
	 */
	public void unpause() {
		if (isPaused() && localPause) {
			localPause = false;
			setStatus(runningStatus);
		}
	}

	public String toString() {
		return "FileEvent[" + uid + (sender ? " send " + sendPath : " receive " + receivePath) + " -> " + destinationPath + ", status="
				+ status + ", reason=" + reason + ", " + bytesProcessed + "/" + size + "]";
	}
}
