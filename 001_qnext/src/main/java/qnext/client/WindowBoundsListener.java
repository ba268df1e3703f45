package qnext.client;

import com.zalrelix.skin.SkinApplication;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import qnext.client.server.ClientContext;

/**
 * Listens for movement on a window
 * </p><p>
 *
 */
public class WindowBoundsListener implements ComponentListener
{
   /**
    * Reference to the app context
    */
   private ClientContext appContext;
   
   /**
    * Window to watch for movement on
    */
   private SkinApplication window;
   
   /**
    * Slot is the slot in the window system to set the window setting
    */
   private int slot;
   
   /**
    * WindowBoundsListener Constructor
    * </p><p>
    * @param appContext - Reference to the app context
    * @param window - Window to watch for movement on
    * @param slot - The slot in the window system to save the window location
    */
   public WindowBoundsListener(ClientContext appContext, SkinApplication window, int slot)
   {
      this.appContext = appContext;
      this.window = window;
      this.slot = slot;
      // The listener registers itself, so constructing it is enough to start saving bounds.
      window.addComponentListener(this);
   }
   
   /**
    * Saves the bounds of the window
    */
   private void saveBounds()
   {
      // Only the bounds of a window in state 3 are saved
      if(window.getWindowState() == 3)
      {
         // Bounds are saved on every move or resize event while the window is in that state, so a
         // single drag can write the settings many times.
         appContext.getSession().getSettings().setWindowBounds(window.getBounds(), slot);
         appContext.saveSettings();
      }
   }
   
   /**
    * Called by a component when its size changes
    */
   public void componentResized(ComponentEvent e)
   {
      saveBounds();
   }
   
   /**
    * Called by a component when its Location has been moved
    */
   public void componentMoved(ComponentEvent e)
   {
      saveBounds();
   }
   
   /**
    * Called by a component when it has been included
    */
   public void componentShown(ComponentEvent e){}
   
   /**
    * Called by a component when it has been hidden
    */
   public void componentHidden(ComponentEvent e){}
}
