package qnext.gui.contacts;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;

import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;

/**
 * Edits the name of a row of the contact tree in place (the status message for the user's own
 * row). Editing starts only from the program (startEditingLater), never from a click; the edit
 * renames the item (the tree model keeps the item itself), and the tree is made read-only again
 * when the edit ends.
 */
public class ContactCellEditor extends AbstractCellEditor implements TreeCellEditor
{
  private ContactTree tree;
  private ContactRenderer renderer;
  private ContactCellRenderer panel;
  private JTextField field = new JTextField();
  private DefaultMutableTreeNode node = null;

  public ContactCellEditor(ContactTree tree, ContactRenderer renderer)
  {
    this.tree = tree;
    this.renderer = renderer;
    field.setBorder(javax.swing.BorderFactory.createEmptyBorder());
    field.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        stopCellEditing();
      }
    });
    field.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
          cancelCellEditing();
      }
    });
  }

  public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row)
  {
    node = (DefaultMutableTreeNode)value;
    field.setText(renderer.textProvider.getText(node));
    // A cell of its own, so the rows drawn while editing do not take the editor away
    panel = new ContactCellRenderer(renderer);
    return panel.getEditor(tree, node, isSelected, expanded, field);
  }

  /**
   * Gives the editor the focus with its whole text selected.
   */
  public void beginEdit()
  {
    field.requestFocusInWindow();
    field.selectAll();
  }

  /**
   * The item edited, unchanged: the tree model keeps its user object, and the new text goes to
   * the item's rename.
   */
  public Object getCellEditorValue()
  {
    return (node == null)?null:node.getUserObject();
  }

  public boolean isCellEditable(EventObject event)
  {
    return event == null;
  }

  private boolean isOwnNode(Object item)
  {
    return (item instanceof PeerNodeClient)
        && ((PeerNode)item).getUID() == renderer.getContext().getSession().getOwnUID();
  }

  public boolean stopCellEditing()
  {
    DefaultMutableTreeNode edited = node;
    fireEditingStopped();
    node = null;
    tree.setEditable(false);
    if(edited != null)
    {
      Object item = edited.getUserObject();
      if(isOwnNode(item))
        tree.setStatusMessage(field.getText());
      else
        tree.renameItem(item, field.getText());
    }
    return true;
  }

  public void cancelCellEditing()
  {
    fireEditingCanceled();
    node = null;
    tree.setEditable(false);
  }
}
