/*
 * Handles file-transfer invitations for an external client. receivedInvitation looks up the sender
 * among the owner's friends and gives the incoming session to that friend's file handler; if the
 * sender is not a friend, it rejects the session. As a transfer listener it acts only on
 * Cancelled, which withdraws the invite from the same friend's handler; the other state handlers
 * are empty.
 */
package qnext.peernode.message.external;

import com.zalrelix.eim.FileTransferEvent;
import com.zalrelix.eim.FileTransferInvitationEvent;
import com.zalrelix.eim.FileTransferState;
import com.zalrelix.eim.IFileTransfer;
import com.zalrelix.eim.IFileTransferIncoming;
import com.zalrelix.eim.IFileTransferInvitationListener;
import com.zalrelix.eim.IFileTransferListener;

public final class ExternalClientFileSessionInvitation implements IFileTransferInvitationListener,IFileTransferListener {
  private static final boolean toTRACE = false;
  
  private ExternalClient owner;
  
  protected ExternalClientFileSessionInvitation(ExternalClient owner) {
    this.owner = owner;
  }
  public void receivedInvitation(FileTransferInvitationEvent event) {
    IFileTransferIncoming session = event.getTransfer();
    
    String sender = session.getSender();
    
    // The sender must resolve to a known friend, and that friend's node UID selects the file
    // handler that takes the invite.
    ExternalFriend friend = owner.convertNameToFriend(sender);
    
    if(friend != null) {
      ((ExternalClientFileHandler)owner.getFileHandler(friend.getNode().getUID())).addInvite(friend,session);
    }
    else {
      try {
        // Any exception from reject is caught and dropped, so an unknown sender raises nothing out
        // of this listener.
        session.reject("");
      }
      catch (Exception e) {
      }
    }
  }
  private void accepted(FileTransferEvent fse) {
  }
  private void started(FileTransferEvent fse) {
  }
  private void canceled(IFileTransfer session,FileTransferEvent fse) {
    // The cancelled invite is traced through its sender to the handler that got it; if the sender
    // no longer resolves to a friend, nothing is removed.
    String sender = session.getSender();
    
    ExternalFriend friend = owner.convertNameToFriend(sender);
    
    if(friend != null) {
      ((ExternalClientFileHandler)owner.getFileHandler(friend.getNode().getUID())).cancelInvite(friend,session);
    }
  }
  private void connected(FileTransferEvent fse) {
  }
  private void couldNotConnect(FileTransferEvent fse) {
  }
  private void rejected(FileTransferEvent fse) {
  }
  private void endTransfer(FileTransferEvent fse) {
  }
  private void failed(FileTransferEvent fse) {
  }
  private void updateProgress(FileTransferEvent fse) {
  }
  public void receivedState(IFileTransfer session,FileTransferEvent fse) {
    FileTransferState state = fse.getState();
    
    // Only Cancelled reaches a handler that does anything, and it also gets the session because
    // the invite is found through its sender.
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
      canceled(session,fse);
      break;
       
     case Failed:
      failed(fse);
      break; 
    }
  }
}
