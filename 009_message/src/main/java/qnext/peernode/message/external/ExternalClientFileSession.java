/*
 * Listens to one file transfer and mirrors each state it reports onto a single FileEvent as status
 * codes, reason codes and bytes processed. receivedState sends each FileTransferState to its own
 * private handler. Every handler does nothing once the event is no longer active, so callbacks
 * arriving after it finishes leave it unchanged. Whether the session is outgoing or incoming picks
 * the path name, the status set on start and how a failure is read. dispose ends a transfer that
 * is still active, cancelling it first only if it is outgoing.
 */
package qnext.peernode.message.external;

import com.zalrelix.eim.FileTransferEvent;
import com.zalrelix.eim.FileTransferState;
import com.zalrelix.eim.IFileTransfer;
import com.zalrelix.eim.IFileTransferIncoming;
import com.zalrelix.eim.IFileTransferListener;
import com.zalrelix.eim.IFileTransferOutgoing;

import qnext.peernode.transfer.FileEvent;

public final class ExternalClientFileSession implements IFileTransferListener {
  private static final boolean toTRACE = false;
  
  private IFileTransfer session;
  
  private FileEvent event;
  
  protected ExternalClientFileSession(ExternalClient owner,IFileTransfer session,FileEvent event) {
    this.session = session;
    
    this.event = event;
  }
  private String getName() {
    // Outgoing transfers report the send path, and all others the receive path.
    return(((session instanceof IFileTransferOutgoing) ? event.getSendPath() : event.getReceivePath()));
  }
  protected IFileTransfer getSession() {
    return(session);
  }
  protected void dispose() {
    if(event.isActive()) {
      try {
        // Only outgoing sessions are cancelled; a cancel error is printed and disconnect still
        // runs.
        if(session instanceof IFileTransferOutgoing) session.cancel("");
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      session.disconnect(); 
    }
  }
  private void failed(FileTransferEvent fse) {
    if(event.isActive()) {
      // an incoming transfer that already has every byte counts as complete
      if((session instanceof IFileTransferIncoming) && (session.getCurrentFileProgress() == event.getSize())) {
        event.setStatus(11);  
      }
      else {
        // Any other failure gets status 10 with reason 5. Cancellation uses the same status with
        // reason 3, and a failed connect with reason 2.
        event.setStatus(10);
        event.setReason(5);
      }
    }
  }
  private void accepted(FileTransferEvent fse) {
    if(event.isActive()) {
      event.setStatus(7);
    }
  }
  private void started(FileTransferEvent fse) {
    if(event.isActive()) {
      // Sending gets status 4 and receiving status 5, and the progress at that moment is stored as
      // processed.
      event.setStatus(session instanceof IFileTransferOutgoing ? 4 : 5);
      event.setProcessed(session.getCurrentFileProgress());
    }
  }
  private void canceled(FileTransferEvent fse) {
    if(event.isActive()) {
      event.setStatus(10);
      event.setReason(3);
    }
  }
  private void connected(FileTransferEvent fse) {
    if(event.isActive()) {
      event.setStatus(13);
    }
  }
  private void couldNotConnect(FileTransferEvent fse) {
    if(event.isActive()) {
      event.setStatus(10);
      event.setReason(2);
    }  
  }
  private void rejected(FileTransferEvent fse) {
    if(event.isActive()) {
      event.setStatus(3);
    }
  }
  private void endTransfer(FileTransferEvent fse) {
    if(event.isActive()) {
      event.setStatus(11);
    }
  }
  private void updateProgress(FileTransferEvent fse) {
    if(event.isActive()) {
      // Progress arriving while the event is still accepted (7) or connected (13) means no Started
      // state was handled. started runs first, so the status moves to sending or receiving before
      // the byte count is updated.
      if((event.getStatus() == 7) || (event.getStatus() == 13)) {
        started(fse);  
      }  
      event.setProcessed(session.getFileProgress());  
    }
  }
  public void receivedState(IFileTransfer session,FileTransferEvent fse) {
    FileTransferState state = fse.getState();
    
    // A state without a case here leaves the event unchanged.
    switch(state) {
     case Accepted:
      accepted(fse);
      break;
      
     case Rejected:
      rejected(fse);
      break;
      
     case Connected:
      connected(fse);
      break;
      
     case CouldNotConnect:
      couldNotConnect(fse);
      break;
      
     case Started:
      started(fse);
      break;
      
     case InProgress:
      updateProgress(fse);
      break;
      
     case Finished:
      endTransfer(fse);
      break;
      
     case Cancelled:
      canceled(fse);
      break;
       
     case Failed:
      failed(fse);
      break; 
    }
  }
}
