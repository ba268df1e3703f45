/*
 * A pop-up factory, installed as Swing's shared one, that makes every pop-up a TranslucentPopup
 * and tracks the active one. Pop-ups call activate when shown and deactivate when hidden; activate
 * tells the registered listeners. The listener list and the active field are guarded by the
 * factory's own lock.
 */
package com.zalrelix.skin;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
 * The pop-up factory of the application (installed as the shared one): its pop-ups are
 * translucent, and its listeners learn which one is active.
 */
public class TranslucentPopupFactory extends PopupFactory {

   private final ArrayList listeners = new ArrayList();
   private TranslucentPopup active = null;

   /**
    * Makes a TranslucentPopupFactory the shared factory, once.
    */
   public static synchronized TranslucentPopupFactory install() {
      // Installation is idempotent: an already installed factory is returned and no second one is
      // made.
      PopupFactory current = PopupFactory.getSharedInstance();
      if (current instanceof TranslucentPopupFactory) {
         return (TranslucentPopupFactory)current;
      }
      TranslucentPopupFactory factory = new TranslucentPopupFactory();
      PopupFactory.setSharedInstance(factory);
      return factory;
   }

   @Override
   public Popup getPopup(Component owner, Component contents, int x, int y) {
      // Each request gets a new pop-up tied to this factory.
      return new TranslucentPopup(this,owner,contents,x,y);
   }

   public synchronized void addListener(TranslucentPopupListener listener) {
      listeners.add(listener);
   }

   public synchronized void removeListener(TranslucentPopupListener listener) {
      listeners.remove(listener);
   }

   public synchronized TranslucentPopup getActivePopup() {
      return active;
   }

   void activate(TranslucentPopup popup) {
      Object[] all;
      synchronized (this) {
         // The listener list is copied under the lock and the listeners are called outside it, so
         // a listener may add or remove listeners safely.
         active = popup;
         all = listeners.toArray();
      }
      for (int i = 0; i < all.length; i++) {
         ((TranslucentPopupListener)all[i]).popupActivated(popup,true);
      }
   }

   synchronized void deactivate(TranslucentPopup popup) {
      // Cleared only if this pop-up is still the active one, so hiding an older pop-up after a
      // newer one was shown keeps the newer one active.
      if (active == popup) {
         active = null;
      }
   }

}
