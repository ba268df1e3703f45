/*
 * Relays transfer progress to the layout's event list and to a bound folder. updateEvent drives
 * it: it registers the event, or its owning event, with the subscriber, tidies up once the
 * transfer finishes, and otherwise reports status to the folder or passes the event to the layout
 * as a child. Which branch runs depends on the folder, which setChild can replace.
 */
package qnext.external.services.file.qclient;

import qnext.external.services.file.FTPLayout;
import qnext.external.services.file.com.FileEventsStatus;
import qnext.external.services.file.com.FolderVirtual;
import qnext.peernode.transfer.FileEvent;
import qnext.peernode.transfer.FileEventSubscriber;
import qnext.peernode.transfer.FileTransferMonitor;

public class MonitorClient implements FileTransferMonitor {
	private FolderVirtual folder;
	private String systemPath;
	private String destPath;
	/**
	 * Last event registered by recordEvent, which is the owning event when one exists; it stays
	 * null until then.
	 */
	private FileEvent fileEvent=null;
	private final FTPLayout layout;
	private FileEventSubscriber subscriber;
	private boolean asChild;

	public MonitorClient(FolderVirtual folder, String systemPath, String destPath, FTPLayout layout,
			FileEventSubscriber subscriber, boolean asChild) {
		this.folder = folder;
		this.systemPath = systemPath;
		this.destPath = destPath;
		this.layout = layout;
		this.subscriber = subscriber;
		this.asChild = asChild;
	}

	public FileEvent getFileEvent() {
		return fileEvent;
	}

	public String getPathSystem() {
		return systemPath;
	}

	public String getPathDest() {
		return destPath;
	}

	public void setChild(FolderVirtual folder) {
		this.folder = folder;
	}

	@Override
	public boolean confirmReceive(FileEvent fileEvent) {
		return true;
	}

	/**
	 * Broadcast new FileEvent to subscribers.
	 */
	private void recordEvent(FileEvent fileEvent, boolean overClient) {
		if (subscriber == null)
			return;

		// A grouped transfer is tracked through its owner, so each group appears once in the
		// subscriber. An event not yet listed is added only if the layout reports it active or
		// overClient is set, and is then tagged with the client ID; a rejected event returns
		// before revalidate.
		if (fileEvent.getOwner() != null) {
			this.fileEvent = fileEvent.getOwner();
		} else {
			this.fileEvent = fileEvent;
		}

		if (!subscriber.contains(this.fileEvent)) {
			if (!layout.isClientActiveEvent(this.fileEvent) && !overClient)
				return;

			subscriber.addEvent(this.fileEvent);
			this.fileEvent.setProperty("ZONE_ID", layout.getClientID());
		}
		subscriber.revalidate();
	}

	@Override
	public void updateEvent(FileEvent fileEvent, boolean overClient) {
		if (fileEvent == null)
			return;

		if (overClient) {
			recordEvent(fileEvent, overClient);
		}

		// A finished transfer clears the folder's downloading flag and is removed from the layout.
		// An unfinished one with no folder is recorded; with overClient set this repeats the call
		// above, which then only revalidates.
		if (FileEventsStatus.isTransferFinished(fileEvent)) {
			if (folder != null) {
				folder.setDownloading(false);
			}

			if (layout != null) {
				layout.removeFileEvent(this, fileEvent);
				layout.updateTableGUI();
			}
			if (subscriber != null) {
				subscriber.revalidate();
			}
		} else if (folder == null) {
			this.recordEvent(fileEvent, overClient);
		}

		if (folder != null && layout != null) {
			folder.setStatusMessage(layout.fileEventsStatus.getStatus(fileEvent));
			layout.updateTableGUI();
		} else {
			if (asChild && !FileEventsStatus.isTransferFinished(fileEvent)) {
				layout.setEventChild(this, fileEvent);
			}
		}
	}

	@Override
	public void prepareSend(FileEvent fileEvent) {
	}
}
