package qnext.gui.contacts;

import com.zalrelix.skin.ComponentTextEdit;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This class is an event listener for a search field component.
 *
 */
public final class SearchFieldListener extends MouseAdapter implements KeyListener, DocumentListener, FocusListener
{
  /**
   * When true, clicks on the field neither enable nor focus it.
   */
  private boolean locked;
  private InstanceTextField searchField;
  private ContactSearch owner;
  private String helpText;

  /**
   * Costructor accepting skin, owner object, search text field, and lock.
   *
   * @param skin  Skin containing content
   * @param owner  Object that is the owner of this listener
   * @param searchField  Component that defines the search area
   * @param locked  Whether this listener is locked to a single state
   */
  public SearchFieldListener(Skin skin, ContactSearch owner, InstanceTextField searchField, boolean locked)
  {
    this.searchField = searchField;
    this.locked = locked;
    this.owner = owner;
    this.helpText = skin.findStringTableEntry("content.find.help");

    // Allow disabled field painting
    ComponentTextEdit field = (ComponentTextEdit)searchField.getComponentTemplate();

    field.setDisabledBackground(searchField.getBackground());

    searchField.addKeyListener(this);
    searchField.addMouseListener(this);
    searchField.addFocusListener(this);
    searchField.getDocument().addDocumentListener(this);

    // Starts in the help state: query empty, field disabled, help text shown.
    showHelpText();
  }

  /**
   * Receives a mouse click, enabling and focusing the component unless locked.
   *
   * @param ev  Mouse event information
   */
  @Override
  public void mousePressed(MouseEvent ev)
  {
    if(!locked)
    {
      this.searchField.setEnabled(true);
      this.searchField.requestFocusInWindow();
    }
  }

  /**
   * Receives a focus gained event, clearing the field when no query is set.
   *
   * @param ev  Focus event information
   */
  public void focusGained(FocusEvent ev)
  {
    // Removes the help text on entry, but keeps the text of an active query.
    if(owner == null || owner.getQuery().length() == 0)
      this.searchField.setText("");
  }

  /**
   * Receives a focus lost event, restoring the help text when no query is set.
   *
   * @param ev  Focus event information
   */
  public void focusLost(FocusEvent ev)
  {
    if(owner == null || owner.getQuery().length() == 0)
      showHelpText();
  }
  /**
   * Updates the search field with the search help text.
   *
   */
  private void showHelpText()
  {
    // The query is reset before the help text goes in. The inserted help text is not forwarded,
    // because insertUpdate requires focus, so it never becomes a query.
    if(owner != null)
      owner.setQuery("");
    this.searchField.setEnabled(false);
    this.searchField.setText(this.helpText);
  }

  /**
   * Notifies owner object that search has been performed.
   *
   */
  private void notifyOwner()
  {
    if(owner != null)
      owner.setQuery(searchField.getText());
  }

  /**
   * Receives a document update event.
   *
   * @param ev  Document event information
   */
  public void insertUpdate(DocumentEvent ev)
  {
    // Only insertions made while focused count. Programmatic text such as the help text arrives
    // while the field is unfocused.
    if(searchField.hasFocus())
      notifyOwner();
  }

  /**
   * Receives a document removal.
   *
   * @param ev  Document event information
   */
  public void removeUpdate(DocumentEvent ev)
  {
    // Removals always count, so clearing the field from code also resets the query.
    notifyOwner();
  }

  /**
   * Unused.
   *
   * @param ev  Document event information
   */
  public void changedUpdate(DocumentEvent ev) {}

  /**
   * Unused.
   *
   * @param ev  Key event information
   */
  public void keyReleased(KeyEvent ev) {}

  /**
   * Unused.
   *
   * @param ev  Key event information
   */
  public void keyTyped(KeyEvent ev) {}

  /**
   * Receives a key event, handling escape key to behave as a back button.
   *
   * @param ev  Key event information
   */
  public void keyPressed(KeyEvent ev)
  {
    // Escape empties the query and moves focus away. focusLost then restores the help text.
    if(ev.getKeyCode()==KeyEvent.VK_ESCAPE)
    {
      this.searchField.setText("");
      ((JComponent)ev.getComponent()).transferFocus();
    }
  }
}
