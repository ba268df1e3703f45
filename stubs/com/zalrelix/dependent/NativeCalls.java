/*
 * Stand-in for the native side of com.zalrelix.dependent.NativeLink: the Windows library
 * (window handles and regions, system tray, native file choosers, shell icons) that the client
 * loads through JNI. This stand-in answers as a machine without that library: no window handles
 * (0), no system tray, no native choosers or icons, and every request refused.
 */
package com.zalrelix.dependent;

import java.io.File;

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

   static boolean hasSystemTray() {
      return false;
   }

   static boolean initializeSystemTray(int[] iconPixels, int iconWidth, int handle, int mode, int flags, String text) {
      return false;
   }

   static boolean setContextMenuItem(int id, String text) {
      return false;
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
