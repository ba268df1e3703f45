package qnext.services.cpanel;

import java.util.Hashtable;

/**
 * Holds the contact windows the client has open, one a contact, so that plug-ins can place their
 * dialogs over the window of the contact they concern. A window leaves the manager when it is
 * closed.
 */
public final class ContactWindowManager 
{
  /** Open windows by contact node ID */
  private final Hashtable windows = new Hashtable();
  
  /**
   * Returns the open window of a contact
   * 
   * @param uid Contact node ID
   * 
   * @return Contact window or null if none is open
   */
  public ContactWindow getExistingContactWindow(int uid)
  { return((ContactWindow)windows.get(Integer.valueOf(uid))); }
}
