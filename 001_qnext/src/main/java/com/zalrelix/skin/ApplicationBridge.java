package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.border.Border;

/**
 * What the skin asks of the application that uses it: application commands, native window
 * services, file choosers and window state.
 */
public interface ApplicationBridge {

   void applicationClose();

   void applicationRestart();

   void disableDialogSizing(SkinDialog dialog);

   void applicationBrowser(String[] args, int count);

   void applicationResource(String[] args, int count);

   void setWindowRegion(SkinWindow window, int[][] coords);

   void flashWindow(SkinWindow window, boolean status);

   /**
    * Fills r with the area a maximized window takes; false leaves it to the skin.
    */
   boolean getMaximizeRect(Rectangle r);

   void registerWindow(Component container, SkinWindow window);

   void unregisterWindow(Component container, SkinWindow window);

   void initializeRegistry(SkinRegistry registry);

   void synchronizeState(SkinFrame frame, ArrayList changes);

   boolean evaluateState(SkinFrame frame, String state);

   JFrame getApplicationFrame();

   SkinControlPaneBridge getControlPaneBridge(String identifier);

   /**
    * An "application" action that the skin does not handle itself.
    */
   void handleCommand(InstanceQuery query, String[] args, int count);

   /**
    * The value of a token of a bounds expression the skin does not know; null when neither does.
    */
   Double evaluateExpressionToken(String token, JComponent component, Border border);

   String browseForFolder(int type, JFrame owner, String title, String rootFolder);

   String[] getOpenFileName(int options, JFrame owner, String title, String initialFolder, String initialFile, String[] filters, int activeFilter, boolean multiSelect, boolean dereference);

   String getSaveFileName(int options, JFrame owner, String title, String initialFolder, String initialFile, String[] filters, int activeFilter);

}
