package com.zalrelix.skin;

/**
 * Told when a translucent pop-up becomes the active one.
 */
public interface TranslucentPopupListener {

   /**
    * @param findHierarchy true when the pop-up was made for another component tree than the
    *    listener's
    */
   void popupActivated(TranslucentPopup popup, boolean findHierarchy);

}
