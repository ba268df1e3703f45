/*
 * Shared base for handlers that edit the stored contact tree: under the configuration's contacts
 * node sit group nodes found by name, and under those sit contact nodes found by uid. addContact
 * and removeContact walk from root to group to contact through the find helpers, and both return
 * without change when no configuration is loaded.
 */
package qnext.client.internal.event.handler;

import qnext.client.redirect.Redirect;
import qnext.client.server.storage.Configuration;
import qnext.client.server.storage.Node;

public class ContactTreeHandler extends BaseEventHandler {
  public ContactTreeHandler(Redirect redirect, Integer ownerId) {
    super(redirect, ownerId);
  }

  /**
   * Linear scan that returns the first child whose name equals the given one exactly, case
   * included, or null.
   */
  Node findChildByName(Node parent, String name) {
    Node[] children = parent.getChildren();

    for (int index = 0; index < children.length; index++) {
      if (children[index].getName().equals(name)) {
        return children[index];
      }
    }

    return null;
  }

  Node getOrCreateChild(Node parent, String name) {
    Node child = findChildByName(parent, name);

    if (child == null) {
      Node newChild = new Node();
      newChild.setName(name);
      parent.addChild(newChild);

      child = newChild;
    }

    return child;
  }

  Node findChildByUid(Node parent, int uid) {
    Node[] children = parent.getChildren();

    for (int index = 0; index < children.length; index++) {
      if (children[index].getUID() == uid) {
        return children[index];
      }
    }

    return null;
  }

  /**
   * Duplicates are judged by uid alone: adding uid 42 as "bob" when 42 already exists under
   * another name leaves the existing node untouched.
   */
  void addChildIfAbsent(Node parent, String name, int uid) {
    Node child = findChildByUid(parent, uid);

    if (child == null) {
      parent.addChild(new Node(name, uid));
    }
  }

  void removeChildByUid(Node parent, int uid) {
    Node child = findChildByUid(parent, uid);

    if (child != null) {
      parent.removeChild(child);
    }
  }

  Node getContactsRoot(Redirect redirect) {
    Configuration configuration = redirect.getConfiguration();

    if (configuration == null) {
      return null;
    }

    return configuration.getQnextContainer().getContacts();
  }

  void addContact(Redirect redirect, String group, String name, int uid) {
    Node root = getContactsRoot(redirect);

    if (root == null) {
      return;
    }

    // The group is created on demand, so adding to a new group "Friends" first adds a Friends node
    // and then places the contact under it.
    Node child = getOrCreateChild(root, group);

    addChildIfAbsent(child, name, uid);
  }

  void removeContact(Redirect redirect, String group, int uid) {
    Node root = getContactsRoot(redirect);

    if (root == null) {
      return;
    }

    // A missing group returns without change, and removing a group's last contact leaves the
    // now-empty group node in place.
    Node child = findChildByName(root, group);

    if (child == null) {
      return;
    }

    removeChildByUid(child, uid);
  }
}
