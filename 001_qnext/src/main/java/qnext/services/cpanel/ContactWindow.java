package qnext.services.cpanel;

import com.zalrelix.skin.SkinFrame;

/**
 * A window the client has open for one contact, held by the <i>ContactWindowManager</i> while it
 * is open.
 */
public final class ContactWindow 
{
  /** Node ID of the contact */
  private final int uid;
  
  /** Skinned frame of the window */
  private final SkinFrame frame;
  
  /**
   * Creates the contact window of a contact
   * 
   * @param uid Contact node ID
   * @param frame Skinned frame of the window
   */
  public ContactWindow(int uid, SkinFrame frame)
  {
    this.uid = uid;
    this.frame = frame;
  }
  
  /**
   * Returns the node ID of the contact
   * 
   * @return Contact node ID
   */
  public int getUID()
  { return(uid); }
  
  /**
   * Returns the skinned frame of the window
   * 
   * @return Skin frame
   */
  public SkinFrame getSkinFrame()
  { return(frame); }
  
  /**
   * Returns whether the window is shown
   * 
   * @return true if visible, false otherwise
   */
  public boolean isVisible()
  { return(frame.getFrame().isVisible()); }
}
