package qnext.services.api;

import com.zalrelix.audio.AudioFileManager;
import com.zalrelix.cache.CacheManager;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.spellchecker.SpellChecker;
import com.zalrelix.spellchecker.UserDictionary;
import com.zalrelix.spellchecker.WordDictionary;
import com.zalrelix.utility.QnextPermission;
import com.zalrelix.utility.Toolbox;

import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

import qnext.client.dialog.AlertDialog;
import qnext.client.dialog.PrivacyListDialog;
import qnext.client.events.PeerDescriptionEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.events.ProtocolEvent;
import qnext.client.implement.AvatarChangeListener;
import qnext.client.implement.PeerNodeAPI;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.ClientContext;
import qnext.client.user.PeerNode;
import qnext.gui.contacts.PeerDescription;
import qnext.gui.contacts.PeerDescriptionLookup;
import qnext.services.emoticon.EmoticonManager;
import qnext.services.menu.ThemesMenuHandler;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Base class for API implementations
 */
public class BaseAPI 
{
  /**
   * Large avatar size is twice the regular size: 120 x 96 against 60 x 48. All three sizes keep
   * the same 5:4 ratio.
   */
  public static final int IMAGE_WIDTH_LARGE = 120;
  public static final int IMAGE_HEIGHT_LARGE = 96;
  
  public static final int IMAGE_WIDTH = 60;
  public static final int IMAGE_HEIGHT = 48;
  
  /**
   * Small avatar size is half the regular size: 30 x 24 against 60 x 48.
   */
  public static final int IMAGE_WIDTH_SMALL = 30;
  public static final int IMAGE_HEIGHT_SMALL = 24;
  
  public static final int ID_CONTEXT_MAXIMIZED = 40010;
  public static final int ID_CONTEXT_RESTORE   = 40011;
  
  public static final String INSTANCE_CATEGORY_GAME = "Games";
  
  /** Server context */
  protected ClientContext server = null;
  
  /* Interface used for internal API access to context instances */  
  public final void setServer(ClientContext server)
  { this.server = server; }
    
  /**
   * Returns the base folder for local client
   * 
   * @return Base folder path
   */  
  public String getBasePath()
  { return(server.getBasePath()); }
  
  /**
   * Returns the path to the account directory
   * 
   * @return Path to user account directory
   */  
  public String getAccountPath()
  { return(server.getAccountPath()); }
    
  /**
   * Returns the home path 
   * 
   * @return Path to home directory 
   */  
  public static String getHomePath()
  { return(ClientContext.getHomePath()); }
  
  /**
   * Returns the word dictionary 
   * 
   * @return WordDictionary object
   */
  public WordDictionary getDictionary()
  { return(server.wordDictionary); }
  
  /**
   * Returns the user dictionary 
   * 
   * @return UserDictionary object
   */
  public UserDictionary getUserDictionary()
  { return(server.userDictionary); }
  
  /**
   * Returns the spell check engine 
   * 
   * @return SpellChecker object
   */
  public SpellChecker getSpellChecker()
  { return(server.spellChecker); }
  
  /**
   * Returns the local cache manager
   * 
   * @return CacheManager object
   */  
  public CacheManager getCacheManager()
  { return(server.getCacheManager()); }
  
  /**
   * Returns the full cover cache manager
   * 
   * @return CacheManager object
   */  
  public CacheManager getCoverCacheManager()
  { return(server.getCoverCacheManager()); }
  
  /**
   * Returns the emoticon manager
   * 
   * @return EmoticonManager object
   */
  public EmoticonManager getEmoticonManager()
  { return(server.getEmoticonManager()); }
  
  /**
   * Returns the audio file manager
   * 
   * @return AudioFileManager object
   */
  public AudioFileManager getAudioFileManager()
  { return(server.resources.audio.audioFiles); }
  
  /**
   * Returns the protocol API associated with a peer or protocol group
   * 
   * @param source Source ID
   */
  public PeerNodeAPI accessPeerNodeAPI(String source)
  { return(PeerNodeAPI.accessPeerNodeAPI(server, source)); }
  
  /**
   * Activates a named browser
   * 
   * @param id Resource ID
   * 
   * @return true if activated, false otherwise
   */  
  public boolean activateBrowser(String id)
  { return(server.shell.activateBrowser(id)); }
  
  /**
   * Activates a resource 
   * 
   * @param id Resource ID to activate 
   * 
   * @return true if activated, false otherwise
   */  
  public boolean activateResource(String id)
  { return(server.shell.activateResource(id)); }
    
  /**
   * Explores the contents of a directory using a file manager
   * 
   * @param path Directory path 
   * 
   * @return true if directory explored, false otherwise
   */  
  public boolean exploreDirectory(String path)
  { return(server.shell.exploreDirectory(path)); }
  
  /* Returns the client thread ID */
  public synchronized int getClientThreadID()
  { return(server.getSession().getLocalUid()); }
  
  /* Returns the client name */
  public synchronized String getClientName()
  { return(server.getSession().getAccount().getName()); }
  
  /**
   * Returns the last user interface event time
   * 
   * @return System time of last event
   */  
  public long getLastEventTime()
  { 
    // Before setServer has run, this reports the current time, so an idle time computed as now
    // minus this value comes out as zero rather than failing.
    if (server == null)
      return(System.currentTimeMillis());
    else
      return(server.display.getLastEventTime()); 
  }
  
  /**
   * Returns the standard normal Cursor object
   * 
   * @return Cursor object 
   */
  public Cursor getCursorNormal()
  { return(server.cursorNormal); }
  
  /**
   * Returns the standard wait Cursor object
   * 
   * @return Cursor object 
   */
  public Cursor getCursorWait()
  { return(server.cursorWait); }
  
  /**
   * Writes configuration information
   */
  public void writeConfiguration()
  { 
    // doPrivileged lets the save run with this class's own permissions, so callers with narrower
    // permissions can still trigger it.
    AccessController.doPrivileged
    (
      new PrivilegedAction()
      {
        public Object run()
        { 
          // Any exception from the save passes through doPrivileged to the caller.
          server.saveConfiguration();
          // The action has no result; doPrivileged returns this null, and the method discards it.
          return(null);
        } // run
      } // PrivilegedAction
    );
  }
  
  /**
   * Gets a copy of persistent instance data
   * 
   * @param key Search key
   * 
   * @return Data corresponding to key
   */
  public Object getInstanceData(String key)
  { return(server.getInstanceStore().getData(key)); }
  
  /**
   * Sets persistent instance data
   * 
   * @param key Search key
   * @param value Value to set to the key
   * @param overwrite true to overwrite existing key, false to preserve
   */
  public boolean setInstanceData(String key, Object value, boolean overwrite)
  { return(server.getInstanceStore().setData(key, value, overwrite)); }
  
  /**
   * Removes persistent instance data
   * 
   * @param key Search key
   */
  public void removeInstanceData(String key)
  { server.getInstanceStore().removeData(key); }
  
  /**
   * Performs an explicit save of instance data
   */
  public void saveInstanceData()
  { server.getInstanceStore().save(); }

  /**
   * Marks instance data as dirty.
   */
  public void markInstanceDataDirty()
  { server.getInstanceStore().markDirty(); }
    
  /**
   * Displays a general user response dialog with various buttons using a JFrame parent.
   * 
   * @param icon Icon to display
   * @param title Window title
   * @param parent Parent frame of dialog
   * @param msg Message displayed in dialog
   * @param help Help text
   * @param options Button options
   * @param focusSel Focus button selection
   * 
   * @return Dialog result
   * 
   * @see #createAlertDialog(JFrame, ImageIcon, String, String, String, String[], int, boolean)
   */  
  public int doAlertDialog(JFrame parent, ImageIcon icon, String title, String msg, 
                           String help, String[] options, int focusSel)
  { return(AlertDialog.doAlert(server, icon, title, parent, msg, help, options, focusSel)); }
 
  /**
   * Displays a general user response dialog with various buttons using a JDialog parent.
   * 
   * @param icon Icon to display
   * @param title Window title
   * @param parent Parent dialog of dialog
   * @param msg Message displayed in dialog
   * @param help Help text
   * @param options Button options
   * @param focusSel Focus button selection
   * 
   * @return Dialog result
   * 
   * @see #createAlertDialog(JDialog, ImageIcon, String, String, String, String[], int, boolean)
   */  
  public int doAlertDialog(JDialog parent, ImageIcon icon, String title, String msg, 
                           String help, String[] options, int focusSel)
  { return(AlertDialog.doAlert(server, icon, title, parent, msg, help, options, focusSel)); }
  
  /**
   * Returns an AlertDialog window for use in processing
   * 
   * @param icon Icon to display
   * @param title Window title
   * @param parent Parent frame of dialog
   * @param msg Message displayed in dialog
   * @param help Help text
   * @param options Button options
   * @param focusSel Focus button selection
   * @param model true if dialog should be modal, false otherwise
   * 
   * @return AlertDialog
   * 
   * @see #doAlertDialog(JFrame, ImageIcon, String, String, String, String[], int)
   * @see #doAlertDialog(JDialog, ImageIcon, String, String, String, String[], int)
   */
  public AlertDialog createAlertDialog(JFrame parent, ImageIcon icon, String title, String msg, 
                                       String help, String[] options, int focusSel, boolean model)
  { return(AlertDialog.createAlert(server, icon, title, parent, msg, help, options, focusSel, model)); }

  /**
   * Returns an AlertDialog window for use in processing
   * 
   * @param icon Icon to display
   * @param title Window title
   * @param parent Parent dialog of dialog
   * @param msg Message displayed in dialog
   * @param help Help text
   * @param options Button options
   * @param focusSel Focus button selection
   * @param model true if dialog should be modal, false otherwise
   * 
   * @return AlertDialog
   * 
   * @see #doAlertDialog(JFrame, ImageIcon, String, String, String, String[], int)
   * @see #doAlertDialog(JDialog, ImageIcon, String, String, String, String[], int)
   */
  public AlertDialog createAlertDialog(JDialog parent, ImageIcon icon, String title, String msg, 
                                       String help, String[] options, int focusSel, boolean model)
  { return(AlertDialog.createAlert(server, icon, title, parent, msg, help, options, focusSel, model)); }
  
  /**
   * Registers control functions for the window control menu.
   * 
   * @param id Window ID
   * @param callback Callback to associate with context menu 
   * @param maxEnable true if Maximize should be enabled, false otherwise
   * @param restoreEnable true if Restore should be enabled, false otherwise
   */
  public void registerWindowControls(String id, ActionListener callback, boolean maxEnable, boolean restoreEnable)
  {
    // Resolve window ID
    
    int hwnd = server.shell.getWindowHandle(id);
    
    // Set up the control menu
    
    server.shell.setControlMenu(hwnd, maxEnable, restoreEnable);
    
    // Associate a callback method
    
    server.shell.addContextCallback(callback, hwnd);
  }
 
  /**
   * Connects to a user's zone using URL format
   * 
   * @param url Address to connect to
   * 
   * @return true
   */  
  public boolean connectToZone(String url)
  {
    // Always reports true. Whether the connection actually succeeded is not passed back to the
    // caller.
    server.getZone().getLiveURL().connectURL(url);
    return(true);
  }
  
  /**
   * Lazy connections to a user's zone using URL format
   * 
   * @param url Address to connect to
   */  
  public void connectToZoneLazy(String url)
  { server.getZone().getLiveURL().connectURLLazy(url); }
  
  /**
   * Adds a package to a class loader 
   * 
   * @param basis Basis class loader
   * @param packageName Package name
   */  
  public void addPackage(Class basis, String packageName)
  {
    // Only a ServiceClassLoader accepts extra packages. For any other loader, the call does
    // nothing and gives no error.
    if (basis.getClassLoader() instanceof qnext.client.ServiceClassLoader)
      ((qnext.client.ServiceClassLoader)basis.getClassLoader()).addPackage(packageName);
  }
  
  /**
   * Returns the default avatar associated with a certain protocol type
   * 
   * @param type Protocol type identifier
   * 
   * @return Matching Icon or null otherwise
   */
  public Icon getDefaultAvatar(int type)
  { return(PeerDescriptionLookup.getDefaultAvatar(type)); }
  
  /**
   * Returns an avatar associated with peer ID
   * 
   * @param id Peer ID
   * @param type Type of avatar to find
   * @param userDef Return the default avatar for the type if not found
   * 
   * @return Matching Icon or null otherwise
   */
  public Icon getPeerAvatar(String id, int type, boolean userDef)
  {
    // The same int is passed on as the size selector of getPeerAvatar(String, int) and, below, as
    // the protocol type for the default avatar.
    Icon avatar = getPeerAvatar(id, type);
    
    // The default avatar is used only when userDef is set and no peer avatar was found. Otherwise
    // the result may be null.
    if ((userDef == true) && (avatar == null))
      return(getDefaultAvatar(type));
    else
      return(avatar);
  }
        
  /**
   * Returns an avatar associated with peer ID
   * 
   * @param id Peer ID
   * @param type Type of avatar to find
   * @param userDef Return the default avatar for the type if not found
   * 
   * @return Matching Icon or null otherwise
   */
  public Icon getPeerAvatar(int id, int type, boolean userDef)
  { return(getPeerAvatar(Integer.toString(id), type, userDef)); }
   
  /**
   * Returns an avatar associated with peer ID
   * 
   * @param id Peer ID
   * @param size Size of avatar to find
   * 
   * @return Matching Icon or null otherwise
   */
  public Icon getPeerAvatar(String id, int size)
  {
    // Find the peer description
    
    PeerDescription desc = PeerDescriptionLookup.get(id);
    
    // If the description was found, then select the proper one
    
    if (desc != null)
    {
      // Pick the avatar using size parameter
      
      switch (size)
      {
        // Size codes: 0 small, 2 large, 3 animation. Any other value, including the 1 used by
        // getPeerAvatar(String), selects the regular avatar.
        case 0 : return(desc.avatar_small);
        case 2 : return(desc.avatar_large);
        case 3 : return(desc.avatar_animation);
        
        // An unknown size code never yields null here; it falls back to the regular avatar field.
        default: return(desc.avatar);
      }
    }
    else
      return(null);
  }
  
  /**
   * Returns an avatar associated with peer ID
   * 
   * @param id Peer ID
   * @param size Size of avatar to find
   * 
   * @return Matching Icon or null otherwise
   */
  public Icon getPeerAvatar(int id, int size)
  { return(getPeerAvatar(Integer.toString(id), size)); }
  
  /**
   * Returns a peer's avatar associated with its ID
   * 
   * @param id Peer ID
   * 
   * @return Matching Icon or null otherwise
   */
  public Icon getPeerAvatar(String id)
  { return(getPeerAvatar(id, 1)); }
  
  /**
   * Returns a peer's avatar associated with its ID
   * 
   * @param id Peer ID
   * 
   * @return Matching Icon or null otherwise
   */
  public Icon getPeerAvatar(int id)
  { return(getPeerAvatar(Integer.toString(id))); }
    
  /**
   * Returns a description field for peer given the identifier
   * 
   * @see PeerDescriptionLookup#get
   * 
   * @param id Peer ID
   * 
   * @return Description field values in name, email, phone order or empty but non-null
   */
  public String[] getPeerDescription(String id)
  {
    // The array length is fixed at 3, in name, email, phone order, whether or not the peer is
    // known.
    String[] fields = new String[3];
    
    // Allocate the description
    
    fields[0] = "";
    // Pre-filling with empty strings means an unknown ID returns three empty strings rather than
    // nulls.
    fields[1] = "";
    fields[2] = "";
    
    // Find the peer description
    
    PeerDescription desc = PeerDescriptionLookup.get(id);
    
    // If the peer description was found then get the fields
    
    if (desc != null)
    {
      // For a known peer, the description's fields are copied as they are. No substitution is made
      // here for missing values.
      fields[0] = desc.name;
      fields[1] = desc.email;
      fields[2] = desc.phone;
    }
    
    // The array is newly built on every call, so callers may modify it.
    return(fields);
  }
  
  /**
   * Returns a description field for a peer given the identifier
   * 
   * @see #getPeerDescription(String)
   * 
   * @param id Peer ID
   * 
   * @return Description field values in name, email, phone order or empty but non-null
   */
  public String[] getPeerDescription(int id)
  { return(getPeerDescription(Integer.toString(id))); }
  
  /**
   * Posts a peer description event to the processor thread.
   * 
   * @param id ID of peer to post event for
   */
  public void postPeerDescriptionEvent(int id)
  { server.clientServer.postEvent(new PeerDescriptionEvent(id, 0)); }
  
  /**
   * Returns a peer node's tooltip field.
   * 
   * @param id Peer node ID
   * 
   * @return Tooltip value associated with the peer. If no mapping exists, then an empty string is returned.
   */
  public String getPeerToolTip(int id)
  {
    // Find the peer in the current session
    
    PeerNode node = server.getSession().getPeerTree().findNodeByUid(id);
    
    // If the node was found then return the tooltip
    
    if (node != null)
      return(server.display.getUserTree().getToolTip(node));
    
    // A missing node gives an empty string rather than null, matching the documented contract.
    return("");
  }
  
  /**
   * Returns a configuration URL given the index.
   * 
   * @param url URL with index keyword in place of host name
   * 
   * @return Resolved URL
   */
  public String getURL(String url)
  { return(server.urls.resolve(url)); }
  
  /**
   * Performs a contact list popup menu for a user.
   * 
   * @param menu Parent menu
   * @param id Peer ID
   * @param event Mouse event that is producing the popup
   */
  public void performContactPopup(SkinPopupMenu menu, int id, MouseEvent event)
  { server.display.getUserTree().getContactMenu().show(menu, id, event); }
  
  /**
   * Performs a contact list popup menu for a user.
   * 
   * @param id Peer ID
   * @param event Mouse event that is producing the popup
   */
  public void performContactPopup(int id, MouseEvent event)
  { server.display.getUserTree().getContactMenu().show(id, event); }
  
  /**
   * Displays the privacy list management dialog for a node
   * 
   * @param parent Parent wrapper associated with peer node
   * 
   * @throws SecurityException Unless the <i>manageprivacy</i> permission is granted
   */
  public void managePrivacyList(PeerNodeWrapper parent)
  {
    // First make sure we have permission to execute this method
    
    System.getSecurityManager().checkPermission(new QnextPermission("manageprivacy"));
    
    // Look up the node
    
    PeerNode node = server.getSession().getPeerTree().findNodeByUid(parent.getUID());
    
    // Display the privacy list management dialog
    
    PrivacyListDialog.show(server, node);
  }
  
  /**
   * Adds a protocol group to a peer.
   * 
   * @param peer Protocol peer to add the protocol group to
   * @param name Name of the protocol group to add
   * @param client true for client defined, false otherwise
   * @param sort true to execute a sort on the protocol group's members after addition, false otherwise
   * @param dirty true to mark the modified peer as dirty, false otherwise
   * 
   * @return true if added, false otherwise
   * 
   * @throws SecurityException Unless the <i>addgroup</i> permission is granted
   */
  public boolean addProtocolGroup(PeerNodeWrapper peer, String name, boolean client, boolean sort, boolean dirty)
  {
    // Make sure we have permission to execute this method
    
    System.getSecurityManager().checkPermission(new QnextPermission("addgroup"));
    
    // Look up our protocol node. We will add our protocol group using the UI
    
    PeerNode dest = server.getSession().getPeerTree().findNodeByUid(peer.getUID());
    
    // Now add the group
    
    return(dest != null && server.display.getUserTree().addGroup(dest, name, client, sort, true, dirty));
  }
  
  /**
   * Removes a protocol group from a peer.
   * 
   * @param peer Protocol peer to remove the protocol group from
   * @param name Name of the protocol group to remove
   * 
   * @return true if removed, false if not found or not removable
   * 
   * @throws SecurityException Unless the <i>removegroup</i> permission is granted
   * 
   * @see #addProtocolGroup
   */
  public boolean removeProtocolGroup(PeerNodeWrapper peer, String name)
  {
    // Make sure we have permission to execute this method
    
    System.getSecurityManager().checkPermission(new QnextPermission("removegroup"));
    
    // Locate the protocol node and then locate the protocol group
    
    PeerNode node = server.getSession().getPeerTree().findNodeByUid(peer.getUID());
    // The group is looked up by name under the protocol node found above.
    PeerNode group = (node == null) ? null : node.findGroup(name);
    
    // If the group was found then remove it
    
    if (group != null)
      return(server.display.getUserTree().removeGroup(group, true));
    else
      return(false);
  } 
  
  /**
   * Removes all protocol groups from a peer.
   * 
   * @param peer Protocol peer to remove the protocol groups from
   * 
   * @throws SecurityException Unless the <i>removegroups</i> permission is granted
   * 
   * @see #addProtocolGroup
   */
  public void removeAllProtocolGroups(PeerNodeWrapper peer)
  {
    // Make sure we have permission to execute this method
    
    System.getSecurityManager().checkPermission(new QnextPermission("removegroups"));
    
    // Locate the protocol node and then locate the protocol groups
    
    PeerNode node = server.getSession().getPeerTree().findNodeByUid(peer.getUID());
    
    // If found then scan all children
    
    if (node != null)
    {
      // Scan all children. Remove all groups
      
      PeerNode[] children = node.getChildren();
      
      // Only children flagged as groups are touched. Contacts directly under the node are left in
      // place.
      for (int i=0; i<children.length; i++)
      {
        // Check for a group
        
        if (children[i].isGroup() == true)
        {
          // Clear the group's attribute flags and then remove the group
                    
          children[i].setAttributes(children[i].getAttributes() & 0x7fffffdf);
          // The mask 0x7fffffdf clears bit 31 (0x80000000) and bit 5 (0x20) before removal.
          // Removal here passes false, where removeProtocolGroup passes true.
          server.display.getUserTree().removeGroup(children[i], false);
        }
      }
    }
  }
  
  /**
   * Renames a protocol group for a peer. 
   * 
   * @param peer Protocol peer owning the protocol group
   * @param oldName Old name of the protocol group to rename
   * @param newName New name for the protocol group to rename
   * 
   * @see #addProtocolGroup
   * @see PeerNode#setName
   */
  public void renameProtocolGroup(PeerNodeWrapper peer, String oldName, String newName)
  {
    // Locate the protocol node and then locate the protocol group
    
    PeerNode node = server.getSession().getPeerTree().findNodeByUid(peer.getUID());
    // The group is matched by its old name. If there is no match, nothing is renamed and no event
    // is posted.
    PeerNode group = (node == null) ? null : node.findGroup(oldName);
         
    // If the group was found then rename it, update the wrapper and post a protocol event
    
    if (group != null)
    {
      // Order matters. The node is renamed first, the wrapper is refreshed from it, and only then
      // is the event posted, carrying both the old and new names so listeners can match the old
      // entry.
      group.setName(newName);
      peer.update();
      server.clientServer.postEvent(new ProtocolEvent(node.getUID(), 0, 
                                                      oldName, newName));
    }
  }
  
  /**
   * Displays the property dialog for a user.
   * 
   * @param id Peer ID
   */
  public void showPeerProperties(int id)
  {
    // Find the peer node. If the peer node is found then we can show the properties dialog
    
    PeerNode peer = server.getSession().getPeerTree().findNodeByUid(id);
    
    // An unknown ID shows no dialog and reports nothing.
    if (peer != null)
      server.showProperties(id, peer.getName());
  }

  /**
   * Sets the local avatar.
   * 
   * @param img Avatar image file
   * 
   * @return true if successfully set, false otherwise
   */
  public boolean setLocalAvatar(File img)
  { return(server.display.getUserTree().setAvatar(img, null, null)); }
  
  /**
   * Adds an avatar change listener to the local client
   * 
   * @param l Listener to add
   */
  public void addAvatarChangeListener(AvatarChangeListener l)
  { server.display.getUserTree().getAvatarListeners().addListener(l); }
 
  /**
   * Removes an avatar change listener from the local client
   * 
   * @param l Listener to remove
   */
  public void removeAvatarChangeListener(AvatarChangeListener l)
  { server.display.getUserTree().getAvatarListeners().removeListener(l); }
  
  /**
   * Displays the game panel popup menu with a parent component and position
   * 
   * @param parent Parent component to display menu
   * @param pos Relative position in parent component
   */
  public void showGameMenu(JComponent parent, int pos)
  { server.getGameMenu().show(parent, pos); }

  /**
   * Displays the help desk popup menu with a parent component and position
   * 
   * @param parent Parent component to display menu
   * @param pos Relative position in parent component
   */
  public void showHepDeskMenu(JComponent parent, int pos)
  { server.getHelpDeskMenu().show(parent, pos); }
  
  /**
   * Returns the shared icon API
   * 
   * @return shared icon API reference
   */
  public IconAPI getIconAPI()
  { return(server.getIconManager()); }
  
  /**
   * Returns a peer node menu for use in an application
   * 
   * @param id Menu ID
   * 
   * @return Popup menu reference
   */
  public PeerNodeMenu getPeerNodeMenu(String id)
  { return(server.createPeerNodeMenu(id)); }
  
  /**
   * Returns reference to theme menu handler object
   */
  public ThemesMenuHandler getThemeMenuHandler()
  { return(server.getThemesHandler()); }
  
  /**
   * Returns a peer node wrapper given a node ID.
   * <p/>
   * If peer node not found, then null is returned.
   * 
   * @param id Peer node ID
   * 
   * @return Wrapped peer node or null if not found
   */
  public PeerNodeWrapper getNode(int id)
  { return(server.getSession().getPeerTree().findNodeByUid(id) == null ? null : new PeerNodeWrapper(server, id)); }

  /**
   * Returns an array of peer node wrappers given a node type
   * 
   * @param type Peer node protocol type
   * 
   * @return Array of peer node wrappers
   */
  public PeerNodeWrapper[] getNodes(int type)
  {
    // Find all nodes of the type. Place in an array of wrappers
    
    ArrayList peers = server.getSession().getPeerTree().getNodesOfType(type);
    // The wrapper array is sized from the lookup result, so no matches gives a zero-length array,
    // never null.
    PeerNodeWrapper[] wrappers = new PeerNodeWrapper[peers.size()];
    
    // Set the nodes into the wrapper array
    
    for (int i=0; i<wrappers.length; i++)
      wrappers[i] = new PeerNodeWrapper(server, (PeerNode)peers.get(i));
    
    // Each call builds new wrappers. Earlier arrays are not updated.
    return(wrappers);
  }
  
  /**
   * Confirms contact removal by displaying a standard alert dialog
   * 
   * @param api Peer node wrapper to remove
   * 
   * @return true if contact is to be removed, false otherwise
   */
  public boolean confirmContactRemoval(PeerNodeWrapper api)
  {
    // Get the contact removal format string
    
    String format = server.resources.findStringTableEntry("node.removing");
    // Every "%1" in the string table entry is replaced with the contact's name. The confirm result
    // 0, the first option, means the removal is accepted.
    format = Toolbox.replaceAll(format, "%1", api.getName());
    
    // Confirm the removal
    
    return(server.display.getUserTree().showConfirm
    (
      server, format, server.resources.findStringTableEntry("alert.remove.contact")
    ) == 0);
  }
    
  /**
   * Adds an <i>PeerEventListener</i> to the local client
   * 
   * @param l Peer event listener
   */
  public void addEventListener(PeerEventListener l)
  { server.clientServer.addListener(l); }
  
  /**
   * Removes an <i>PeerEventListener</i> from the local client
   * 
   * @param l Peer event listener
   */
  public void removeEventListener(PeerEventListener l)
  { server.clientServer.removeListener(l); }
  
  /**
   * Returns whether facebook sharing is enabled
   * 
   * @return true if enabled, false otherwise
   */
  public boolean isFacebookShare()
  { return(ClientContext.isFacebookEnabled()); }
  
  /**
   * Posts an event with the client server. Events must be of <i>PeerEvent</i> type
   * 
   * @param evt Event to post
   */
  public void postEvent(PeerEvent evt)
  { server.clientServer.postEvent(evt); }
}
