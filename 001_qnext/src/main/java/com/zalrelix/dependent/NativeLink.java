package com.zalrelix.dependent;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * The client's link to the native desktop library: window handles, shapes and styles, the
 * system tray and its context menu, native file choosers, shell icons, auto start and restart.
 * Windows are found by title (getWindowHandle), so callers give a window a unique title first.
 *
 * Where the library is missing every handle is 0 and every request is refused; opening URLs and
 * files then goes through the Java desktop, and restarting through a new process.
 */
public class NativeLink {

   /**
    * Receives the commands of the tray's context menu, with the id given to setContextMenuItem
    * as the event's id.
    */
   public interface Callback {

      void actionPerformed(ActionEvent e);

   }

   private final Callback callback;
   private Callback trayCallback = null;

   /**
    * @param callback receives the tray menu's commands, or null
    * @param required true throws when the native library is missing
    */
   public NativeLink(Callback callback, boolean required) throws Exception {
      this.callback = callback;
      if (required && !NativeCalls.isLoaded()) {
         throw new UnsatisfiedLinkError("Native desktop library not available");
      }
   }

   public static boolean isNativeFileChooserSupported() {
      return NativeCalls.isLoaded();
   }

   /**
    * Whether the desktop can show the "My PC" view of drives.
    */
   public static boolean isMyPCSupported() {
      return NativeCalls.isLoaded();
   }

   /**
    * The shell's icon for the file, or null.
    */
   public static ImageIcon getFileIcon(File file, boolean large) {
      return NativeCalls.isLoaded() ? NativeCalls.getFileIcon(file,large) : null;
   }

   // ------------------------------------------------------------------ windows

   /**
    * The handle of the window with that title, or 0 when none is found.
    */
   public int getWindowHandle(String title) {
      return title == null ? 0 : NativeCalls.getWindowHandle(title);
   }

   public void registerWindow(int handle) {
      if (handle != 0) {
         NativeCalls.registerWindow(handle);
      }
   }

   public void unregisterWindow(int handle) {
      if (handle != 0) {
         NativeCalls.unregisterWindow(handle);
         synchronized (this) {
            contextCallbacks.remove(Integer.valueOf(handle));
         }
      }
   }

   /**
    * Shapes the window to the polygon of {x,y} points.
    */
   public void setWindowRegion(int handle, int[][] coords) {
      if (handle != 0 && coords != null) {
         NativeCalls.setWindowRegion(handle,coords);
      }
   }

   /**
    * Which of the window's minimize and maximize controls work.
    */
   public void setControlMenu(int handle, boolean minimize, boolean maximize) {
      if (handle != 0) {
         NativeCalls.setControlMenu(handle,minimize,maximize);
      }
   }

   public void setAlwaysOnTop(int handle, boolean onTop) {
      if (handle != 0) {
         NativeCalls.setAlwaysOnTop(handle,onTop);
      }
   }

   public void flashWindow(int handle, boolean flash) {
      if (handle != 0) {
         NativeCalls.flashWindow(handle,flash);
      }
   }

   public int getWindowStyle(int handle, boolean extended) {
      return handle == 0 ? 0 : NativeCalls.getWindowStyle(handle,extended);
   }

   public void setWindowStyle(int handle, boolean extended, int style) {
      if (handle != 0) {
         NativeCalls.setWindowStyle(handle,extended,style);
      }
   }

   // ------------------------------------------------------------------ system tray

   public boolean hasAnySystemTray() {
      return NativeCalls.hasSystemTray();
   }

   /**
    * Sets the tray icon up or changes it. Modes: 0 add (icon, callback and tip text), 1 remove,
    * 3 minimize the window to the tray, 5 hide the window to the tray; other modes update.
    */
   public void initializeSystemTray(ImageIcon icon, int handle, int mode, int flags, Callback callback, String text) {
      if (callback != null) {
         trayCallback = callback;
      }
      if (!NativeCalls.hasSystemTray()) {
         return;
      }
      int[] pixels = null;
      int width = 0;
      if (icon != null && icon.getIconWidth() > 0) {
         width = icon.getIconWidth();
         BufferedImage image = new BufferedImage(width,icon.getIconHeight(),BufferedImage.TYPE_INT_ARGB);
         java.awt.Graphics g = image.getGraphics();
         g.drawImage(icon.getImage(),0,0,null);
         g.dispose();
         pixels = image.getRGB(0,0,width,icon.getIconHeight(),null,0,width);
      }
      NativeCalls.initializeSystemTray(this,pixels,width,handle,mode,flags,text == null ? "" : text);
   }

   /**
    * Adds an entry to the tray's context menu; choosing it sends the id to the callback.
    */
   public void setContextMenuItem(int id, String text) {
      NativeCalls.setContextMenuItem(id,text == null ? "" : text);
   }

   private final java.util.Map contextCallbacks = new java.util.HashMap();

   /**
    * The listener gets the commands of the window's control menu (maximize, restore...), with the
    * entry's id as the event's id.
    */
   public synchronized void addContextCallback(java.awt.event.ActionListener listener, int handle) {
      if (handle != 0) {
         contextCallbacks.put(Integer.valueOf(handle),listener);
      }
   }

   /**
    * Called by the native side when an entry of a window's control menu is chosen.
    */
   void windowMenuSelected(int handle, int id) {
      java.awt.event.ActionListener listener;
      synchronized (this) {
         listener = (java.awt.event.ActionListener)contextCallbacks.get(Integer.valueOf(handle));
      }
      if (listener != null) {
         listener.actionPerformed(new ActionEvent(this,id,Integer.toString(id)));
      }
   }

   /**
    * Called by the native side when a tray menu entry is chosen.
    */
   void contextMenuSelected(int id) {
      Callback target = trayCallback != null ? trayCallback : callback;
      if (target != null) {
         target.actionPerformed(new ActionEvent(this,id,Integer.toString(id)));
      }
   }

   // ------------------------------------------------------------------ shell

   /**
    * Starts the program at the path with the user's session, or stops doing so.
    */
   public void setAutoStart(String path, boolean enabled) {
      NativeCalls.setAutoStart(path,enabled);
   }

   /**
    * Starts the command as a new process (the restart of the client); a part in double quotes may
    * hold spaces.
    */
   public void restart(String command) {
      if (command == null || command.length() == 0) {
         return;
      }
      try {
         java.util.List<String> parts = new java.util.ArrayList<String>();
         java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
         while (m.find()) {
            parts.add(m.group(1) != null ? m.group(1) : m.group(2));
         }
         new ProcessBuilder(parts).inheritIO().start();
      } catch (Exception exc) {
         exc.printStackTrace();
      }
   }

   /**
    * Opens the URL in the user's browser; true when it was handed to one.
    */
   public boolean activateBrowser(String url) {
      if (url == null) {
         return false;
      }
      if (NativeCalls.shellExecute(url)) {
         return true;
      }
      try {
         if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
            java.awt.Desktop.getDesktop().browse(new java.net.URI(url));
            return true;
         }
      } catch (Exception exc) {
         exc.printStackTrace();
      }
      return false;
   }

   /**
    * Opens the file or folder with the program the desktop gives it; true when it was opened.
    */
   public boolean activateResource(String path) {
      if (path == null) {
         return false;
      }
      if (NativeCalls.shellExecute(path)) {
         return true;
      }
      try {
         if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN)) {
            java.awt.Desktop.getDesktop().open(new File(path));
            return true;
         }
      } catch (Exception exc) {
         exc.printStackTrace();
      }
      return false;
   }

   /**
    * Shows the folder in the desktop's file manager; false when it is no folder or cannot be
    * shown.
    */
   public boolean exploreDirectory(String path) {
      return path != null && new File(path).isDirectory() && activateResource(path);
   }

   // ------------------------------------------------------------------ file choosers

   /**
    * The native open dialog; "" when nothing was chosen. Several files come as the directory and
    * the names, tab separated.
    */
   public String nlGetOpenFileName(int handle, String title, String directory, String name, String filters, int flags, boolean multiSelect, boolean preview) {
      return NativeCalls.getOpenFileName(handle,title,directory,name,filters,flags,multiSelect,preview);
   }

   public String nlGetSaveFileName(int handle, String title, String directory, String name, String filters, int flags) {
      return NativeCalls.getSaveFileName(handle,title,directory,name,filters,flags);
   }

   public String nlBrowseForFolder(int handle, String title, String directory) {
      return NativeCalls.browseForFolder(handle,title,directory);
   }

   /**
    * The files chosen in the native open dialog, the owner blocked meanwhile; null when none.
    * filters is a flat list of description and pattern pairs.
    */
   public String[] getOpenFileName(int options, JFrame owner, String title, String folder, String file, String[] filters, int activeFilter, boolean multiSelect, boolean dereference) {
      return new OpenFileDialog(this,getWindowHandle(owner == null ? null : owner.getTitle()),owner,title,folder,file,
         filters == null ? new String[0] : filters,options,multiSelect,false).chooseFiles();
   }

   public String getSaveFileName(int options, JFrame owner, String title, String folder, String file, String[] filters, int activeFilter) {
      return new SaveFileDialog(this,getWindowHandle(owner == null ? null : owner.getTitle()),owner,title,folder,file,
         filters == null ? new String[0] : filters,options).chooseFile();
   }

   public String browseForFolder(int type, JFrame owner, String title, String root) {
      return new FolderDialog(this,getWindowHandle(owner == null ? null : owner.getTitle()),owner,title,root).chooseFolder();
   }

}
