package qnext.services.cpanel;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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
   * Adds an opened contact window, in place of any other window of the same contact
   * 
   * @param window Contact window
   */
  public void addContactWindow(final ContactWindow window)
  {
    windows.put(Integer.valueOf(window.getUID()), window);
    
    window.getSkinFrame().getFrame().addWindowListener
    (
      new WindowAdapter()
      {
        public void windowClosed(WindowEvent e)
        { 
          // Only this window leaves: a newer window of the contact stays
          
          synchronized (windows)
          {
            if (windows.get(Integer.valueOf(window.getUID())) == window)
              windows.remove(Integer.valueOf(window.getUID()));
          }
        } // windowClosed
      } // WindowAdapter
    );
  }
  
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
