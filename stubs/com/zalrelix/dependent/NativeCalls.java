/*
 * Stand-in for the native side of com.zalrelix.dependent.NativeLink: the Windows library
 * (window handles and regions, system tray, native file choosers, shell icons) that the client
 * loads through JNI. This stand-in answers as a machine without that library: no window handles
 * (0), no native choosers or icons, and every such request refused. The system tray alone is
 * given where java.awt.SystemTray is supported: the tray icon with its tip and the context menu
 * of the entries set, whose choice goes to the link's contextMenuSelected as the native side's
 * callback would.
 */
package com.zalrelix.dependent;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ImageIcon;

final class NativeCalls {

   private NativeCalls() {
   }

   /** Whether the native library is loaded. */
   static boolean isLoaded() {
      return false;
   }

   static int getWindowHandle(String title) {
      return 0;
   }

   static boolean registerWindow(int handle) {
      return false;
   }

   static boolean unregisterWindow(int handle) {
      return false;
   }

   static boolean setWindowRegion(int handle, int[][] coords) {
      return false;
   }

   static boolean setControlMenu(int handle, boolean minimize, boolean maximize) {
      return false;
   }

   static boolean setAlwaysOnTop(int handle, boolean onTop) {
      return false;
   }

   static boolean flashWindow(int handle, boolean flash) {
      return false;
   }

   static int getWindowStyle(int handle, boolean extended) {
      return 0;
   }

   static boolean setWindowStyle(int handle, boolean extended, int style) {
      return false;
   }

   /** the tray icon while it is shown, the link its menu reports to, the menu's entries by id */
   private static TrayIcon trayIcon = null;
   private static NativeLink trayLink = null;
   private static final Map menuItems = new LinkedHashMap();

   static boolean hasSystemTray() {
      return !GraphicsEnvironment.isHeadless() && SystemTray.isSupported();
   }

   /**
    * Modes: 0 adds the icon (or changes it), 1 removes it; 3 and 5 (the window to the tray) need
    * the window's native handle and leave the window as it is; others change the icon and tip.
    */
   static synchronized boolean initializeSystemTray(NativeLink link, int[] iconPixels, int iconWidth, int handle, int mode, int flags, String text) {
      if (!hasSystemTray()) {
         return false;
      }
      if (mode == 1) {
         if (trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
         }
         trayIcon = null;
         return true;
      }
      if (mode == 3 || mode == 5) {
         return trayIcon != null;
      }
      if (trayIcon == null && mode == 0) {
         trayLink = link;
         trayIcon = new TrayIcon(image(iconPixels, iconWidth), text, null);
         trayIcon.setImageAutoSize(true);
         buildMenu();
         try {
            SystemTray.getSystemTray().add(trayIcon);
         } catch (AWTException exc) {
            trayIcon = null;
            return false;
         }
      } else if (trayIcon != null) {
         if (iconPixels != null) {
            trayIcon.setImage(image(iconPixels, iconWidth));
         }
         trayIcon.setToolTip(text);
      }
      return trayIcon != null;
   }

   static synchronized boolean setContextMenuItem(int id, String text) {
      menuItems.put(Integer.valueOf(id), text);
      if (trayIcon != null) {
         buildMenu();
      }
      return hasSystemTray();
   }

   private static void buildMenu() {
      PopupMenu menu = new PopupMenu();
      for (Iterator i = menuItems.entrySet().iterator(); i.hasNext();) {
         Map.Entry e = (Map.Entry) i.next();
         final int id = ((Integer) e.getKey()).intValue();
         final NativeLink link = trayLink;
         MenuItem item = new MenuItem((String) e.getValue());
         item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               link.contextMenuSelected(id);
            }
         });
         menu.add(item);
      }
      trayIcon.setPopupMenu(menu);
   }

   /** the icon from its ARGB pixels, rows of the width given; a blank 16x16 icon without them */
   private static BufferedImage image(int[] pixels, int width) {
      if (pixels == null || width <= 0) {
         return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
      }
      BufferedImage image = new BufferedImage(width, pixels.length / width, BufferedImage.TYPE_INT_ARGB);
      image.setRGB(0, 0, width, pixels.length / width, pixels, 0, width);
      return image;
   }

   static boolean setAutoStart(String path, boolean enabled) {
      return false;
   }

   static boolean shellExecute(String target) {
      return false;
   }

   static String getOpenFileName(int handle, String title, String directory, String name, String filters, int flags, boolean multiSelect, boolean preview) {
      return "";
   }

   static String getSaveFileName(int handle, String title, String directory, String name, String filters, int flags) {
      return "";
   }

   static String browseForFolder(int handle, String title, String directory) {
      return "";
   }

   static ImageIcon getFileIcon(File file, boolean large) {
      return null;
   }

}
