package qnext.external.services.common.network.filetransfer;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.files.paths.tags.Resolution;
import qnext.external.services.lib.files.paths.tags.TransferPath;
import qnext.peernode.transfer.FileEvent;

/**
 * Stores all Transfer information.
 */
public class TransferInfo {  
	/**
	 * Paths are fixed at construction. Every other getter reads the live event, so status and
	 * progress change as the transfer runs.
	 */
	private final FileEvent event;
	private final Resolution localPath;
	private final TransferPath destination;

	public TransferInfo(FileEvent event) {
		this.event = event;
		// The event field is assigned before this check, but the constructor throws before
		// returning, so no instance ever holds a null event.
		if (event == null)
            throw new NullPointerException("event cannot be null");

		// The local path is the send path on the sending side and the receive path on the
		// receiving side.
		if (event.isSender()) {
			localPath = new Resolution(event.getSendPath());
		}
		else {
			localPath = new Resolution(event.getReceivePath());
		}

		destination = new TransferPath(event.getDestinationPath());
	}
	
	public Resolution getLocalPath() {
		return localPath;
	}
	
	public TransferPath getDestination() {
		return destination;
	}
	
	/**
	 * Returns the progress
	 */
	public int getPercent() {
		return event.getPercent();
	}
	
	/**
	 * Returns the unique id
	 */
	public int getUid() {
		return event.getUID();
	}

	/**
	 * Returns the bps
	 */
	public int getBps() {
		return event.getBPS();
	}

	/**
	 * Returns the size of the file
	 */
	public long getSize() {
		return event.getSize();
	}

	/**
	 * Returns the event status
	 */
	public int getStatus() {
		return event.getStatus();
	}

    /**
	 * Returns the event reason
	 */
	public int getReason() {
		return event.getReason();
	}
	

    /**
	 * Whether this side is the sender
	 */
	public boolean isSender() {
		return event.isSender();
	}

    /**
     * Is event active
     */
	public boolean isActive() {
		return event.isActive();
	}

    /**
     * Whether the transfer is in a final status
     */
    public boolean isDone() {
        return isFinalStatus(getStatus());
    }

    /**
     * Cancel the file transfer
     */
	public void cancel() {
        if(true == KFileTransfer.toTRACE)
            traceLog("Request CANCEL");
		event.cancel();
	}

    /**
     * Pause the file transfer
     */
	public void pause() {
        if(true == KFileTransfer.toTRACE)
            traceLog("Request PAUSE");
		event.pause();
	}

    /**
     * Unpause the file transfer
     */
	public void unpause() {
        if(true == KFileTransfer.toTRACE)
            traceLog("Request UNPAUSE");
		event.unpause();
	}

	/**
	 * Returns the processing flag
	 */
    public boolean isProcessing() {
		return event.isProcessing();
	}

    /**
     * Returns the paused flag
     */
    public boolean isPaused() {
		return event.isPaused();
	}

    public boolean isReceiveFileOpened() {
        return event.getReceiveFileOpened();     
    }
	

	/**
	 * is final status (status codes 11, 10 or 3)
	 */
	public static boolean isFinalStatus(int status) {
      // Only these three codes count as final. Every other code is treated as still in progress.
      // isDone and KFileTransfer.updateEvent rely on this set.
      switch(status) {
        case 11:
          return true;
        case 10:
          return true;
        case 3:
          return true;
      }
      return false;
    }
	
	public long getBytesProcessed() {
		return event.getBytesProcessed();
	}
	
    public long getBytesExisting() {
        return event.getBytesExisting();
    }
	
	@Override
	public String toString() {
		return "src=" + getLocalPath() + "; dst=" + getDestination() + "; status=" + getStatus() + "; reason=" + getReason() + "; active=" + isActive() + "; processing=" + isProcessing() + "; progress=" + getPercent() + "; bytes=" + getBytesProcessed() + "; sender=" + isSender();
	}
    
    private void traceLog(String text) {
        if(KFileTransfer.toTRACE)
           DebugLog.trace("FTAPI " + (text) + ": " + this);
    }
}
