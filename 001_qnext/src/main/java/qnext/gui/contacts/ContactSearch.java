package qnext.gui.contacts;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.ClientContext;
import qnext.client.user.PeerNode;

/**
 * Implements a filter for searching through a peer list.
 *
 */
public class ContactSearch implements ContactFilter, ActionListener
{
  private InstanceTextField searchField;
  private InstanceImage searchIcon;
  private ImageIcon searchImage;
  private ImageIcon cancelImage;
  /**
   * Stored lowercase; an empty query means the filter is inactive.
   */
  private String query = "";
  private ClientContext context;

  /**
   * Ctor
   *
   */
  public ContactSearch(ClientContext context, SkinWindow window)
  {
    this.context = context;
    this.searchField = (InstanceTextField)window.findComponent("MAIN.contact.find", InstanceTextField.class);
    this.searchIcon = (InstanceImage)window.findComponent("MAIN.contact.find.icon", InstanceImage.class);
    // Clicking the icon empties the field, which resets the query through the field's removal
    // listener.
    this.searchIcon.addMouseListener(new MouseAdapter()
      {
        @Override
        public void mousePressed(MouseEvent e)
        {
          clearSearch();
        }
      });
    this.searchImage = Skin.findImage("Input.Search");
    this.cancelImage = Skin.findImage("Input.Cancel");

    if(searchField != null)
    {
      searchField.addActionListener(this);

      new SearchFieldListener(context.skin, this, this.searchField, false);
    }
  }

  /**
   * Clears search query.
   *
   */
  private void clearSearch()
  {
    this.searchField.setText("");
    this.searchField.transferFocus();
  }

  /**
   * When the find field receives an action event, perform the default action on the first matching client.
   *
   * @param ev  Action event information
   */
  public void actionPerformed(ActionEvent ev)
  {
    // Enter with a query runs the default action on the model's current peer, or plays a
    // notification sound when there is none. The field is cleared in every case, and before the
    // action runs.
    if(query.length()>0)
    {
      PeerNode node = ((PeerTreeModel)this.context.contactList.getUserTree().getModel()).getPeerNode();

      if(node == null)
        SoundEffects.play("notify");
      else
      {
        PeerNodeMenu menu = this.context.getPeerNodeMenu();

        if(menu != null)
        {
          clearSearch();
          menu.actionPerformed(node.getUID(), "perform");
          return;
        }
      }
    }
    clearSearch();
  }

  /**
   * Returns whether or not the filter is active.
   *
   * @return  Whether or not the filter is active
   */
  public boolean isFilterActive()
  {
    return(query.length() > 0);
  }

  /**
   * Returns whether or not a value matches the filter.
   *
   * @param contact  Contact string
   * @return  Whether or not a value matches the filter
   */
  public boolean matches(String contact)
  {
    // Prefix match. It is case-insensitive because the query is stored lowercase. An empty query
    // matches everything.
    return(query.length() == 0 || contact.toLowerCase().startsWith(this.query));
  }

  /**
   * Returns the query string.
   *
   * @return  The query string
   */
  protected String getQuery()
  {
    return(query);
  }

  /**
   * Updates the query string.
   *
   * @param query  Query string
   */
  protected void setQuery(String query)
  {
    // Null or unchanged queries are ignored. Any real change swaps the icon, hands this filter to
    // the tree's models and calls establishLock on the tree.
    if(query != null && !query.equals(this.query))
    {
      this.query = query.toLowerCase();
      this.searchIcon.setIcon(isFilterActive()?cancelImage:searchImage);
      this.context.contactList.getUserTree().onNodeUpdated(this);
      this.context.contactList.getUserTree().establishLock();
    }
  }
}
