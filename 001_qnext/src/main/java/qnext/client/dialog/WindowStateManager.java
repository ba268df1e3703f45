package qnext.client.dialog;

import java.awt.Frame;
import java.awt.Rectangle;

import javax.swing.JFrame;

import com.zalrelix.skin.Skin;

import qnext.client.AppProperties;
import qnext.client.server.ClientContext;

/**
 * Keeps the maximized or restored state of a window, and the bounds it had before it was
 * maximized. The state chosen is kept in qnext.properties under "&lt;name&gt;.state" and taken up
 * again by restore.
 *
 * States: 0 normal (not yet set), 1 minimized (iconified or hidden, as to the system tray),
 * 2 maximized, 3 restored.
 */
public class WindowStateManager
{
   private static final String[] STATE_NAMES = { "normal", "minimized", "maximized", "restored" };

   private final JFrame frame;
   private final String name;
   private int state = 0;
   private Rectangle restoredBounds = null;

   /**
    * @param frame the window whose state is kept
    * @param context the client (its settings are the user's qnext.properties)
    * @param name the window's name in the skin states ("MainConsole") and in the settings
    */
   public WindowStateManager(JFrame frame, ClientContext context, String name)
   {
      this.frame = frame;
      this.name = name;
   }

   /**
    * The name of a state as the skin's states read it ("MainConsole=minimized").
    */
   public static String getStateName(int state)
   {
      if (state < 0 || state >= STATE_NAMES.length)
      {
         return STATE_NAMES[0];
      }
      return STATE_NAMES[state];
   }

   /**
    * 1 while the window is iconified or hidden, else the state last set.
    */
   public int getWindowState()
   {
      if (!frame.isVisible() || (frame.getExtendedState() & Frame.ICONIFIED) != 0)
      {
         return 1;
      }
      return state;
   }

   /**
    * Maximizes (2) or restores (3) the window and keeps the state chosen. Other states are the
    * window's own business and are not kept.
    */
   public void setWindowState(int newState)
   {
      Skin.validateThread();
      if (newState == 2)
      {
         if (state != 2)
         {
            restoredBounds = frame.getBounds();
         }
         state = 2;
         frame.setExtendedState(Frame.MAXIMIZED_BOTH);
      }
      else if (newState == 3)
      {
         state = 3;
         frame.setExtendedState(Frame.NORMAL);
         if (restoredBounds != null)
         {
            frame.setBounds(restoredBounds);
         }
      }
      else
      {
         return;
      }
      AppProperties.updateProperties(ClientContext.getUserHome() + "qnext.properties",
         new String[][] { { getPropertyKey(), getStateName(state) } });
   }

   /**
    * Takes up the state kept from the last time: maximized when it was, else restored.
    */
   public void restore()
   {
      String saved = AppProperties.getProperty(getPropertyKey(), getStateName(3));
      if (saved.equalsIgnoreCase(getStateName(2)))
      {
         restoredBounds = frame.getBounds();
         state = 2;
         frame.setExtendedState(Frame.MAXIMIZED_BOTH);
      }
      else
      {
         state = 3;
      }
   }

   /**
    * The settings key; AppProperties.updateProperties matches lower case keys only.
    */
   private String getPropertyKey()
   {
      return name.toLowerCase() + ".state";
   }
}
