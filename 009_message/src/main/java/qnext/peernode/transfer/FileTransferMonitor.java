package qnext.peernode.transfer;

/**
 * Told by the file transfer node of the transfers of the files it sent or registered.
 */
public interface FileTransferMonitor {
	/**
	 * A transfer started, progressed or ended. trackProgress is the flag the send was made with.
	 */
	public void updateEvent(FileEvent event, boolean trackProgress);

	/**
	 * A file is about to be received into a registered path; false refuses it. The monitor may
	 * set a name to save the file as.
	 */
	public boolean confirmReceive(FileEvent event);

	/**
	 * A file is about to be sent.
	 */
	public void prepareSend(FileEvent event);
}
