/*
 * Accepts every incoming file on the receiving side, remembers the latest event, and hands the
 * received file's path to a background file scanner, either at confirmation or when an update
 * reports the finished status.
 */
package qnext.external.services.file.qclient;

import com.zalrelix.filescan.BackgroundFileScanner;

import java.io.File;

import qnext.peernode.transfer.FileEvent;
import qnext.peernode.transfer.FileTransferMonitor;

public class MonitorServer implements FileTransferMonitor {

	private FileEvent lastEvent = null;
	private BackgroundFileScanner scanner;

	public MonitorServer(BackgroundFileScanner scanner) {
		this.scanner = scanner;
	}

	public FileEvent getFileEvent() {
		return lastEvent;
	}

	public void addScannerFile(String path) {
		try {
			File file=new File(path);
			// Any exception from building the file or adding it to the scanner is caught and
			// dropped, so callers never see a failure.
			scanner.getAPI().add(file, null, null);
		} catch (SecurityException se) {
		} catch (Exception e) {
		}
	}

	public boolean confirmReceive(FileEvent fileEvent) {
		lastEvent = fileEvent;
		if (scanner != null) {
			addScannerFile(fileEvent.getReceivePath());
		}
		return true;
	}

	public void updateEvent(FileEvent fileEvent, boolean overClient) {
		if (fileEvent == null)
			return;
		lastEvent = fileEvent;
		// the received file is there once its transfer is done (11): the scanner takes it then
		if (scanner != null && fileEvent.getStatus() == 11) {
			addScannerFile(fileEvent.getReceivePath());
		}
	}

	@Override
	public void prepareSend(FileEvent fileEvent) {
	}
}
