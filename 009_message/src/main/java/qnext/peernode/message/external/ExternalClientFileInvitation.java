/*
 * Presents an incoming file-transfer session as an invitation. The name, total size and multi-file
 * flag are read live from the session, while the file events are stored only once setFileEvent
 * hands them over.
 */
package qnext.peernode.message.external;

import com.zalrelix.eim.IFileTransfer;
import com.zalrelix.utility.Toolbox;

import qnext.peernode.transfer.FileEvent;
import qnext.services.api.ExternalFileInvitation;

public class ExternalClientFileInvitation implements ExternalFileInvitation {
  private ExternalClient owner;
  private IFileTransfer session; 
  private FileEvent[] events;
  
  protected ExternalClientFileInvitation(ExternalClient owner,IFileTransfer session) {
    this.owner = owner;
    
    this.session = session;
  }
  public String getName() {
    // With more than one file, the count replaces %1 in the skin template, so three files put "3"
    // there; a single file shows its own name.
    if(session.getFileCount() > 1) {
      String template = owner.getAPI().skin.getSkin().findStringTableEntry("im.multi.file");
      return Toolbox.replaceAll(template,"%1",Integer.toString(session.getFileCount())); 
    }  
    return session.getFileNames()[0];
  }
  public boolean isMultipleSend() {
    return(session.getFileCount() > 1);  
  }
  public long getSize() {
    return(session.getFileSize());
  }
  protected IFileTransfer getSession() {
    return(session);
  }
  public FileEvent[] getEvents() {
    return(events);
  }
  public void setFileEvent(Object event) {
    // Anything that is not a FileEvent array, null included, is ignored and leaves the earlier
    // events in place.
    if(event instanceof FileEvent[]) {
      events = (FileEvent[])event;
    }
  }
}
