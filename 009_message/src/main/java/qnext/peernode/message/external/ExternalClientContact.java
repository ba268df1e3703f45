package qnext.peernode.message.external;

import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.model.picture.IEIMPictureData;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Keeps the account's friends in the contact list in step with the IClient's contact list, and
 * answers the friend details (away message, idle time, mobile) that nodes and tool tips show.
 */
public final class ExternalClientContact {
  private ExternalClient owner;

  protected ExternalClientContact(ExternalClient client) {
    owner = client;
  }
  /**
   * The account's main contact list; null before the IClient has one.
   */
  protected IContactList getContactList() {
    return owner.getClient() != null ? owner.getClient().getContactList() : null;
  }
  /**
   * The contact of that name in the main list, in any group, or null.
   */
  private IContact findContact(String name) {
    IContactList list = getContactList();
    if(list == null || name == null) return null;
    IContact[] contacts = list.getContacts();
    for(int i=0;i<contacts.length;i++) {
      if(name.equalsIgnoreCase(contacts[i].getName())) return contacts[i];
    }
    return null;
  }
  protected boolean contactExists(String name) {
    return findContact(name) != null;
  }
  /**
   * Never null: a contact without an away message, or unknown, gives "".
   */
  protected String getCustomAwayMessage(String name) {
    IContact contact = findContact(name);
    String msg = contact != null ? contact.getCustomAwayMessage() : null;
    return msg != null ? msg : "";
  }
  /**
   * Minutes idle, 0 when not idle or unknown.
   */
  protected int getIdleTime(String name) {
    IContact contact = findContact(name);
    return contact != null ? Math.max(0,contact.getIdleTime()) : 0;
  }
  protected boolean isMobile(String name) {
    IContact contact = findContact(name);
    return contact != null && contact.isMobile();
  }
  /**
   * The contact answered this account's authorization request; either way the request is no
   * longer pending.
   */
  protected void setAuthorization(String name, boolean granted) {
    owner.authorizationSentList.remove(name);
    ExternalFriend friend = owner.getFriendsList().find(name);
    if(friend != null) friend.getNode().update();
  }
  /**
   * Removes the contact from every group of the server list.
   */
  protected void removeContact(final String name) {
    final IContactList list = getContactList();
    if(list == null) return;
    new BackgroundTask("EIM remove contact",true) {
      public void performTask() {
        try {
          List<String> groups = new ArrayList<String>();
          Enumeration<String> e = list.getAllGroupsForContact(name);
          while(e.hasMoreElements()) groups.add(e.nextElement());
          for(int i=0;i<groups.size();i++) {
            owner.getClient().getManipulatorContact(IContactList.CONTACT_LIST).removeContact(name,groups.get(i));
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
  }
  private ExternalFriendContainer toContainer(IContact contact) {
    ExternalFriendContainer container = new ExternalFriendContainer(contact.getName(),contact.getNickName(),contact.getGroup(),contact.getStatus(),null);
    try {
      IEIMPictureData picture = contact.getPictureData(false);
      if(picture != null && picture.getIcon() != null) {
        container.setAvatar(picture.getIcon(),String.valueOf(picture.getChecksum()));
      }
    }
    catch (Exception e) {
      // no picture to show
    }
    return container;
  }
  /**
   * Adds or updates the friend of one contact in its group. A user already shown in another group
   * keeps the node id there, so both entries are one contact.
   */
  private void updateFriend(IContact contact, boolean add) {
    ExternalFriendContainer container = toContainer(contact);
    ExternalFriend friend = owner.getFriendsList().find(container.getName(),container.getGroup());
    if(friend != null) {
      friend.updateStatus(container,true);
      return;
    }
    if(!add) return;
    ExternalFriend other = owner.getFriendsList().find(container.getName());
    int UID = other != null ? other.getNode().getUID() : 0;
    try {
      // made without the avatar, so the update below sees the avatar as a change and shows it
      ExternalFriendContainer bare = new ExternalFriendContainer(container.getName(),container.getNick(),container.getGroup(),container.getStatus(),null);
      friend = new ExternalFriend(owner,bare,UID,contact.getListType() == IContactList.CONTACT_LIST);
      owner.getFriendsList().add(friend);
      owner.getManager().restoreFriendEvents(friend);
      friend.updateStatus(container,true);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  protected void incomingContact(final IContact contact) {
    Toolbox.invokeLater(new Runnable() {
      public void run() {
        updateFriend(contact,true);
      }
    });
  }
  protected void removedContact(final IContact contact) {
    Toolbox.invokeLater(new Runnable() {
      public void run() {
        ExternalFriend friend = owner.getFriendsList().find(contact.getName(),contact.getGroup() != null ? contact.getGroup() : "");
        if(friend != null) owner.getFriendsList().remove(friend);
      }
    });
  }
  /**
   * Refreshes the friends already listed, on the Swing thread. A new contact is added by its own
   * notice, which comes after its group's, so the group is shown before it is filled.
   */
  protected void refreshContactList() {
    final IContactList list = getContactList();
    if(list == null) return;
    Toolbox.invokeLater(new Runnable() {
      public void run() {
        IContact[] contacts = list.getContacts();
        for(int i=0;i<contacts.length;i++) updateFriend(contacts[i],false);
      }
    });
  }
}
