package qnext.gui.contacts;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTree;

/**
 * Keeps a contact tree model from changing under an edit: while a row of the tree is edited the
 * model holds back the changes of the contact list, and applies them when the edit ends.
 */
public class TreeModelSync implements PropertyChangeListener
{
  private ContactTree tree;
  private PeerTreeModel model;

  public TreeModelSync(ContactTree tree, PeerTreeModel model)
  {
    this.tree = tree;
    this.model = model;
    tree.addPropertyChangeListener(JTree.EDITABLE_PROPERTY, this);
  }

  public void propertyChange(PropertyChangeEvent event)
  {
    if(Boolean.TRUE.equals(event.getNewValue()))
      model.onLock(tree);
    else
      model.onUnlock(false);
  }
}
