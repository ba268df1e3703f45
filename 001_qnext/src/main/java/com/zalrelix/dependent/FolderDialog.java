/*
 * Runs a native folder browser on its own thread while the calling thread waits in a modal
 * ModalBlocker. run stores the chosen path and then hides the blocker, so chooseFolder returns it
 * once the blocker's setVisible returns. Paths go to the native call with backslashes and come
 * back with forward slashes.
 */
package com.zalrelix.dependent;

import javax.swing.JFrame;

public final class FolderDialog extends Thread {
  private NativeLink nativeLink;
  private int windowHandle;
  private JFrame parent;
  private String title;
  private String initialDir;

  private String selectedFolder = null;
  private volatile ModalBlocker blocker = null;

  public FolderDialog(
    NativeLink nativeLink, int handle, JFrame parent,
    String title, String initialDir) {

    this.nativeLink = nativeLink;
    windowHandle = handle;
    this.parent = parent;
    this.title = title;
    this.initialDir = initialDir;
  }

  public String chooseFolder() {
    start();
    blocker = new ModalBlocker(parent);
    blocker.showBlocker();
    return selectedFolder;
  }

  private String runBrowse() {
    try {
      // A null initialDir throws here and the catch returns null, so no browser is shown.
      initialDir = initialDir.replace('/', '\\');
      String folder = nativeLink.nlBrowseForFolder(windowHandle, title, initialDir);
      // An empty answer becomes null, and a null or failing call also ends as null through the
      // catch.
      return (folder.length() < 1)? null : folder.replace('\\', '/');
    }
    catch (Throwable thr) {
      return null;
    }
  }

  public void run() {
    selectedFolder = runBrowse();
    // Polls until chooseFolder's blocker is showing, then releases the waiting caller.
    while (blocker == null || !blocker.isShowing()) {
      try { sleep(100); } catch (InterruptedException ex) {}
    }
    blocker.hideBlocker();
  }
}
