/*
 * A single key dispatcher, added to the current KeyboardFocusManager when getInstance first runs,
 * so it sees key events before the components do. Tab panes are held by weak references, so
 * registering one does not keep it alive. Cleared references are pruned on registration and
 * skipped on dispatch.
 */
package com.zalrelix.skin;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Ctrl+Tab and Ctrl+Shift+Tab move between the tabs of the registered tab panes, in the window
 * that has the focus.
 */
public final class SkinTabKeyHandler implements KeyEventDispatcher {

   private static SkinTabKeyHandler instance = null;

   private final ArrayList tabs = new ArrayList();

   /**
    * Private, so the dispatcher is added to the focus manager only once, through getInstance.
    */
   private SkinTabKeyHandler() {
      KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
   }

   public static synchronized SkinTabKeyHandler getInstance() {
      if (instance == null) {
         instance = new SkinTabKeyHandler();
      }
      return instance;
   }

   public synchronized void registerTab(JTabbedPane tab) {
      for (Iterator it = tabs.iterator(); it.hasNext();) {
         Object t = ((WeakReference)it.next()).get();
         if (t == null) {
            // Drops panes that have been collected while the list is being scanned for a
            // duplicate.
            it.remove();
         } else if (t == tab) {
            return;
         }
      }
      tabs.add(new WeakReference(tab));
   }

   public boolean dispatchKeyEvent(KeyEvent e) {
      if (e.getID() != KeyEvent.KEY_PRESSED || e.getKeyCode() != KeyEvent.VK_TAB || !e.isControlDown()) {
         return false;
      }
      java.awt.Window focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
      Object[] all;
      synchronized (this) {
         // The list is copied under the lock, so tabs are switched without holding it.
         all = tabs.toArray();
      }
      for (int i = 0; i < all.length; i++) {
         JTabbedPane tab = (JTabbedPane)((WeakReference)all[i]).get();
         if (tab == null) {
            continue;
         }
         // The first registered pane with at least two tabs that is showing in the focused window
         // wins; any others are left alone.
         if (tab.getTabCount() > 1 && SwingUtilities.getWindowAncestor(tab) == focused && tab.isShowing()) {
            int step = e.isShiftDown() ? -1 : 1;
            // The tab count is added before the modulo to keep the index from going negative:
            // going back from tab 0 of 3 gives (0 - 1 + 3) % 3 = 2.
            tab.setSelectedIndex((tab.getSelectedIndex() + step + tab.getTabCount()) % tab.getTabCount());
            // Returning true consumes the key, so the focused component does not also get the Tab.
            return true;
         }
      }
      return false;
   }

}
