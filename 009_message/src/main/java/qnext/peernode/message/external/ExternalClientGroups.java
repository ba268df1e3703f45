/*
 * Keeps an external client's groups in step with the UI and with the remote contact list. Group
 * changes reported by the client refresh the contact list, and Toolbox.invokeLater then applies
 * them to the peer-menu API. Adding, renaming and removing groups run as background tasks that
 * call the client's contact manipulator. A group being added is tracked in addPending until its
 * notification arrives, which supplies its highlight flag and keeps its name counted as taken.
 * Users queued by addPendingUser wait in userpending until their group appears, and are then added
 * as contacts.
 */
package qnext.peernode.message.external;

import com.zalrelix.eim.IGroup;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

public final class ExternalClientGroups {
  private ExternalClient owner;
  private Skin skin;
  private PeerMenuAPI api;
  
  private final List<ExternalGroupPending> userpending = Collections.synchronizedList(new ArrayList<ExternalGroupPending>());
  private final List<GroupTracker> addPending = Collections.synchronizedList(new ArrayList<GroupTracker>());  
  
  protected ExternalClientGroups(ExternalClient client) {
    owner = client;
    
    api = client.getManager().getAPI();
    skin = api.skin.getSkin();
  }
  protected void addPendingUser(String group,String user) {
    userpending.add(new ExternalGroupPending(group,user));
  }
  protected void incomingGroupNotification(final int type,final IGroup group) {
    // The contact list is refreshed on the calling thread before the UI work is queued.
    owner.getContactHandler().refreshContactList();
    
    Runnable onSwing = new Runnable() {
      public void run() {
        switch(type) {
          // Type 10 adds the group, takes its highlight from a matching pending add and then adds
          // users queued for it; 11 renames and 12 removes. Other types cause only the refresh.
          case 10:
            {
            boolean hilight = checkTracking(group);
            api.addProtocolGroup(owner.getNode(),group.getName(),hilight,hilight,owner.isDefaultGroup(group.getName()));
            
            processPending(group.getName());
            }
            break;
              
          case 11:
            api.renameProtocolGroup(owner.getNode(),group.getName(),group.getNewName());
            break;
              
          case 12:
            api.removeProtocolGroup(owner.getNode(),group.getName());
            break;
        }  
      }
    };
    Toolbox.invokeLater(onSwing);
  }
  private void processPending(String group) {
    ExternalGroupPending[] list;
    
    // A copy is taken under the list lock so that removing entries in the loop below does not
    // disturb the iteration.
    synchronized(userpending) {
      list = new ExternalGroupPending[userpending.size()];
      userpending.toArray(list);
    }
    
    for(int i=0;i<list.length;i++) {
      // Group names match without regard to case, and each matching user is removed from the queue
      // before being added, so it is handled once.
      if(group.equalsIgnoreCase(list[i].getGroup())) {
        userpending.remove(list[i]);
        owner.addContact(list[i].getUser(),group,null,true);
      }  
    }  
  }
  private boolean checkTracking(IGroup group) {
    GroupTracker tracker = findPending(group.getName());
    
    if(tracker != null) {
      addPending.remove(tracker);  
    }
    // The first notification for a name uses up its tracker, and a group with no tracker gets no
    // highlight.
    return(tracker != null && tracker.hilight);  
  }
  private GroupTracker findPending(String group) {
    synchronized(addPending) {
      // Iterating a synchronized list is not atomic, so the lock is held for the whole scan.
      for(int i=0;i<addPending.size();i++) {
        if(addPending.get(i).name.equalsIgnoreCase(group)) {
          return(addPending.get(i));  
        }  
      }  
    }
    return(null);  
  }
  protected String getDefaultGroup() {
    // Returns the first child node whose name the owner counts as default, or null if there is
    // none.
    PeerNodeWrapper[] list = owner.getNode().getChildren();
    
    for(int i=0;i<list.length;i++) {
      String name = list[i].getName();
      
      if(owner.isDefaultGroup(name)) {
        return(name);
      }  
    }
    return(null);  
  }
  protected boolean findGroup(String group) {    
    // Names still waiting for their add notification count as existing.
    if(findPending(group) != null) return(true);
    
    Enumeration e = owner.getContactHandler().getContactList().getGroups();
    
    while(e.hasMoreElements()) {
      String name = (String)e.nextElement();
      
      if(group.equalsIgnoreCase(name)) return(true);  
    }  
    return(false);
  }
  private String getNewGroupName() {
    String base = skin.findStringTableEntry("friend.new.group");
    owner.getContactHandler().getContactList().getGroups();
    
    // If the base name and base(2) both exist, the loop returns base(3); the suffix has no space
    // before the parenthesis.
    if(!findGroup(base)) {
      return(base);
    }
    
    int index = 2;
    String current;
    
    while(true) {
      current = base + "(" + index + ")";
      
      if(!findGroup(current)) {
        return(current);  
      }
      index++;
    }    
  }
  protected void renameGroup(final PeerNodeWrapper group,final String newName) {
    BackgroundTask task = new BackgroundTask("EIM rename group",true) {
      public void performTask() {
        try {
          owner.getClient().getManipulatorContact(1).renameGroup(group.getName(),newName);  
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    task.start();
  }
  protected void addGroup(final boolean hilight) {
    BackgroundTask task = new BackgroundTask("EIM add group",true) {
      public void performTask() {
        GroupTracker tracker = null;
        try {
          String name = getNewGroupName();
          
          tracker = new GroupTracker(name,hilight);
          // The tracker is stored before the request goes out, so the group notification can find
          // its highlight flag. If the request throws, the tracker is removed and the name counts
          // as free again.
          addPending.add(tracker);
          
          owner.getClient().getManipulatorContact(1).addGroup(name);   
        }
        catch (Exception e) {
          if(tracker != null) addPending.remove(tracker);
          e.printStackTrace();
        }
      }
    };
    task.start();
  }
  protected void removeGroup(final String name) {
    BackgroundTask task = new BackgroundTask("EIM remove group",true) {
      public void performTask() {
        try {          
          owner.getClient().getManipulatorContact(1).removeGroup(name);   
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    task.start();
  }
  /**
   * Holds the name and highlight choice of a group add until its notification consumes it; names
   * are compared without regard to case.
   */
  private static class GroupTracker {
    private String name;
    private boolean hilight;
    
    private GroupTracker(String name,boolean hilight) {
      this.name = name;
      this.hilight = hilight;
    }
  }
}
