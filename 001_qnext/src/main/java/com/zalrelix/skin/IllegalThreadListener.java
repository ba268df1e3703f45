package com.zalrelix.skin;

/**
 * Told of Swing work trapped off the event dispatch thread: type 0 for a call that had to be on
 * it (Skin.validateThread), type 1 for a repaint requested from another thread.
 */
public interface IllegalThreadListener {

   void operationTrapped(int type);

}
