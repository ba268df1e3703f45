/*
 * Shows a native save-file dialog on a separate thread while the caller waits in a modal
 * ModalBlocker, and returns the chosen path after run hides the blocker. The filter list is packed
 * into tab-separated text as in the open dialog, and the returned path has its backslashes turned
 * into forward slashes.
 */
package com.zalrelix.dependent;

import javax.swing.JFrame;

public final class SaveFileDialog extends Thread {
  private NativeLink nativeLink;
  private int windowHandle;
  private JFrame parent;
  private String title;
  private String directory;
  private String defaultName;
  private String filters[];
  private int flags;

  private String result = null;
  private volatile ModalBlocker blocker = null;

  public SaveFileDialog(
    NativeLink nativeLink, int handle, JFrame parent,
    String title, String directory, String deflt, String filters[], int flags) {

    this.nativeLink = nativeLink;
    windowHandle = handle;
    this.parent = parent;
    this.title = title;
    this.directory = directory;
    defaultName = deflt;
    this.filters = filters;
    this.flags = flags;
  }

  public String chooseFile() {
    // The thread starts before blocker is set; run polls until it is showing. result is read only
    // after run hides the blocker.
    start();
    blocker = new ModalBlocker(parent);
    blocker.showBlocker();
    return result;
  }

  private String openSaveDialog() {
    // accepting only native separators
    String filtersString = "";
    for (int i = 0; i < filters.length; i++)
      filtersString += filters[i] + "\t";
    filtersString += "\t\t";

    // A null directory or default name becomes an empty string, so the replace below and the
    // native call get text.
    if (directory == null) directory = "";
    if (defaultName == null) defaultName = "";

    directory = directory.replace('/', '\\');

    try {
      String path = nativeLink.nlGetSaveFileName(
        windowHandle, title, directory, defaultName, filtersString, flags);
      // An empty path becomes null, as does any failing call through the catch.
      return (path.length() < 1)? null : path.replace('\\', '/');
    }
    catch (Throwable thr) {
      return null;
    }
  }

  public void run() {
    result = openSaveDialog();
    while (blocker == null || !blocker.isShowing()) {
      try { sleep(100); } catch (InterruptedException ex) {}
    }
    blocker.hideBlocker();
  }
}
