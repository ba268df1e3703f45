/*
 * Shows a native open-file dialog on a separate thread while the caller waits in a modal
 * ModalBlocker, and returns the chosen paths once run hides it. Filters are joined into one
 * tab-separated string and the start directory is sent with backslashes. The tab-separated answer
 * is split back into full paths with forward slashes, and an empty answer or any failure in the
 * call gives null.
 */
package com.zalrelix.dependent;

import java.util.StringTokenizer;

import javax.swing.JFrame;

public final class OpenFileDialog extends Thread {
  private NativeLink nativeLink;
  private int windowHandle;
  private JFrame parent;
  private String title;
  private String directory;
  private String defaultName;
  private String filters[];
  private int flags;
  private boolean multiSelect;
  private boolean preview;

  private String selectedFiles[] = null;
  private volatile ModalBlocker blocker = null;

  public OpenFileDialog(
    NativeLink nativeLink, int handle, JFrame parent, String title,
    String directory, String deflt, String filters[], int flags,
    boolean multiSelect, boolean preview) {

    this.nativeLink = nativeLink;
    windowHandle = handle;
    this.parent = parent;
    this.title = title;
    this.directory = directory;
    defaultName = deflt;
    this.filters = filters;
    this.flags = flags;
    this.multiSelect = multiSelect;
    this.preview = preview;
  }

  public String[] chooseFiles() {
    // The thread starts before blocker is set; run polls until it is showing. selectedFiles is
    // read only after run hides the blocker.
    start();
    blocker = new ModalBlocker(parent);
    blocker.showBlocker();
    return selectedFiles;
  }

  private String[] runOpenDialog() {
    // Each filter is followed by a tab and two more tabs close the list, e.g. {"a","b"} gives
    // "a\tb\t\t\t", and an empty array gives "\t\t".
    String filtersString = "";
    for (int i = 0; i < filters.length; i++)
      filtersString += filters[i] + "\t";
    filtersString += "\t\t";

    if (directory == null) directory = "";
    if (defaultName == null) defaultName = "";

    directory = directory.replace('/', '\\');
    try {
      String selection = nativeLink.nlGetOpenFileName(
        windowHandle, title, directory, defaultName, filtersString,
        flags, multiSelect, preview);

      if (selection.length() < 1)
        return null;

      // A multiple selection comes as the directory followed by the file names
      StringTokenizer st = new StringTokenizer(selection, "\t");
      // A single token is one full path, returned with only its slashes changed.
      if (st.countTokens() == 1) {
        String paths[] = new String[1];
        paths[0] = st.nextToken().replace('\\', '/');
        return paths;
      }

      // Otherwise the first token is the directory and each later token a file name, e.g.
      // "C:\d\tx\ty" gives "C:/d/x" and "C:/d/y", with the slash added after the directory.
      String paths[] = new String[st.countTokens() - 1];
      if (paths.length < 1)
        return null;

      String dir = st.nextToken().replace('\\', '/');
      if (!dir.endsWith("/"))
        dir += "/";
      for (int i = 0; i < paths.length; i++)
        paths[i] = dir + st.nextToken().replace('\\', '/');

      return paths;
    }
    catch (Throwable thr) {
      return null;
    }
  }

  public void run() {
    selectedFiles = runOpenDialog();
    while (blocker == null || !blocker.isShowing()) {
      try { sleep(100); } catch (InterruptedException ex) {}
    }
    blocker.hideBlocker();
  }
}
