/*
 * Serves a remote peer's requests against locally shared folders. handleMessage matches each
 * incoming text command by prefix and routes it to a private worker, which replies by broadcasting
 * command-prefixed strings or icons to the requesting thread. The root-folder request parses the
 * share configuration into rootFolder, and almost every other command depends on that field, so it
 * must arrive first. sentCount limits the replies of one listing or search to about 64000 entries.
 * pendingNames carries destination keys from a directory-download listing to the later file
 * requests, and commands that delete, create or rename are kept in step with the scanner index.
 */
package qnext.external.services.file;

import com.zalrelix.filescan.FileEntry;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;

import qnext.external.services.file.com.AddFileRegisterRunnable;
import qnext.external.services.file.com.CMD;
import qnext.external.services.file.com.FileSupport;
import qnext.external.services.file.com.FileTypeList;
import qnext.external.services.file.com.FolderLevelScanRunnable;
import qnext.external.services.file.com.FolderVirtual;
import qnext.external.services.file.com.IND;
import qnext.external.services.file.com.OldFTPParser;
import qnext.external.services.file.com.SendFilesRunnable;
import qnext.external.services.file.com.SystemUtil;
import qnext.external.services.file.com.VirtualList;
import qnext.peernode.transfer.FileTransferAPI;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ServiceAPI;

final class FileCommandHandler {

  /**
   * Share configuration in two formats; when xml is empty, the root request parses oldXml with the
   * older parser instead.
   */
  private String oldXml, xml;

  /**
   * Refreshed on every handleMessage call, so the private workers can broadcast only after at
   * least one message has been handled.
   */
  private ServiceAPI serviceAPI;

  /**
   * Maps generated "%%…%%" keys to destination directories; sendDirectoryFiles adds an entry and
   * sendFiles looks it up and removes it once the peer echoes the key back.
   */
  private VirtualList pendingNames = new VirtualList();

  /* The Send Files Thread */
  private SendFilesRunnable sendFilesThread = null;

  /* The Add File register Thread */
  private AddFileRegisterRunnable addFileRegisterThread = null;

  /* The Folder Lower level scan Thread */
  private FolderLevelScanRunnable levelScanThread = null;

  /* The Root Virtual Folder */
  private FolderVirtual rootFolder;

  /* The selected search paths */
  private final Vector selectedPaths = new Vector();
  /**
   * Stored upper-cased by the search-name command and matched by FileSupport.isSearchedName while
   * a search walks the folders.
   */
  private String searchName;
  /**
   * Counts attribute messages sent in the current reply; each listing or search resets it, and
   * every loop stops once it passes 64000.
   */
  private int sentCount;

  /* The Main file Sharing Service */
  private FileShareService shareService;

  /**
   * Added to the current time so that keys made within the same millisecond still differ; for
   * example, time 1700 with counters 5 and 6 gives 1705 and 1706.
   */
  private long uniqueCounter = 0L;

  /**
   * Constructor
   */
  public FileCommandHandler() {
  }

  /**
   * Must run before the first message, because the delete, rename, transfer and upload commands
   * use the service and threads stored here; the fileTransfer argument is not kept.
   */
  public final void init(FileShareService shareService, String oldXml, String xml, SendFilesRunnable sendFilesThread,
          AddFileRegisterRunnable addFileRegisterThread, FileTransferAPI fileTransfer) {
    this.shareService = shareService;
    this.oldXml = oldXml;
    this.xml = xml;
    this.sendFilesThread = sendFilesThread;
    this.addFileRegisterThread = addFileRegisterThread;
  }

  /**
   * sendSearchResults
   *
   * @param threadID int
   */
  private void sendSearchResults(int threadID) {
    // Each selected path is searched with primary set, so the starting folder itself is never
    // reported; the finished marker is sent even when the cap cut the search short.
    sentCount = 0;
    for (int i = 0; i < selectedPaths.size(); i++) {
      searchAndSend(threadID, (String) selectedPaths.get(i), true);
    }
    serviceAPI.broadcast(CMD.C_SEARCH_FINISHED, threadID, 0);
  }

  /**
   * sendFileInfo
   *
   * @param threadID int
   * @param file File
   * @return long
   */
  private long sendFileInfo(int threadID, File file) {
    // Returns FileSupport.toHash of the entry rather than a byte count, and sendFolderListing sums
    // these values; entries that fail isRemoteFile return 0, send nothing and leave sentCount
    // unchanged.
    long size = 0;
    if (FileSupport.isRemoteFile(file)) {
      size = FileSupport.toHash(file);
      int type = FileTypeList.FOLDER;
      if (file.isFile()) {
        type = FileTypeList.FILE;
      }
      // Upload permission is inherited from the parent share setting, but a child that has its own
      // upload grant turns it on regardless.
      boolean uploads = rootFolder.getParentUploadFlag(file.getAbsolutePath());
      String subPath = FileSupport.normalize(file.getAbsolutePath());
      String remotePath = rootFolder.getRemotePath(subPath);
      boolean isEntry = rootFolder.getChildUploadGrantState(subPath);
      if (isEntry) {
        uploads = true;
      }
      // A missing remote path is only logged, so the message still goes out with "null" in the
      // path field.
      if (remotePath == null) {
        System.err.println("Br. Error File Path: " + subPath);
      }
      // Field order is name, remote path, length, last-modified, type and upload flag, each
      // followed by the same delimiter; the peer splits on that delimiter, so the order must not
      // change.
      String message =
              file.getName() + "<#/:\\#>" + remotePath
                      + "<#/:\\#>" + Long.toString(file.length())
                      + "<#/:\\#>" + Long.toString(file.lastModified())
                      + "<#/:\\#>" + Integer.toString(type)
                      + "<#/:\\#>" + Boolean.toString(uploads)
                      + "<#/:\\#>";
      if (IND.TRACE_SERVER_MESSAGES) {
        System.err.println(message);
      }
      serviceAPI.broadcast(CMD.C_FILE_ATTRIBUTE + message, threadID, 0);
      sentCount++;
    }
    return size;
  }

  /**
   * sendFolderListing
   *
   * @param threadID int
   * @param filePath String
   */
  private void sendFolderListing(int threadID, String filePath) {
    // Accumulates the hashes returned by sendFileInfo and is appended to the folder-updated reply.
    long size = 0;
    sentCount = 0;

    if (IND.TRACE_SERVER_MESSAGES) {
      System.err.println(filePath);
    }

    // The peer sends a virtual path; when it maps to no system path, an update carrying 0 is sent
    // at once so the peer still gets a reply.
    filePath = rootFolder.findPathSystem(filePath);
    if (filePath == null) {
      serviceAPI.broadcast(CMD.C_FOLDER_UPDATED + size, threadID, 0);
      return;
    }
    // A bare drive such as "C:" gets a slash, because java.io.File treats "C:" as the current
    // directory of that drive rather than its root.
    if (filePath.length() == 2) {
      if (filePath.substring(1).equals(":")) {
        filePath = filePath + "/";
      }
    }

    File parent = new File(filePath);
    // listFiles returns null for a non-directory or on an I/O error; then only the update with
    // size 0 is sent.
    File[] dir = parent.listFiles();

    if (dir != null) {
      for (int i = 0; i < dir.length; i++) {
        size = size + sendFileInfo(threadID, dir[i]);
        // Stops after the entry that pushes the count past 64000, so at most 64001 entries are
        // sent.
        if (sentCount > 64000) {
          break;
        }
      }
    }
    serviceAPI.broadcast(CMD.C_FOLDER_UPDATED + size, threadID, 0);
  }

  /**
   * searchAndSend
   *
   * @param threadID int
   * @param workPath String
   * @param primary boolean
   */
  private void searchAndSend(int threadID, String workPath, boolean primary) {
    // Depth-first recursion; primary is true only for the top-level call, so a matching start
    // directory is skipped, while a matching start file is still reported.
    try {
      File searchFile = new File(workPath);

      // Checked before touching the path, so an exhausted budget cuts off the rest of the tree,
      // including siblings in callers that check again after each child.
      if (sentCount > 64000) {
        return;
      }

      if (searchFile.isDirectory()) {
        /* Test directory */
        boolean nameMatches = FileSupport.isSearchedName(searchFile, searchName);
        if (nameMatches && (primary == false)) {
          sendFileInfo(threadID, searchFile);
        }

        File[] list = searchFile.listFiles();
        if (list == null) {
          return;
        }

        for (int i = 0; i < list.length; i++) {
          searchAndSend(threadID, list[i].getAbsolutePath(), false);
          if (sentCount > 64000) {
            return;
          }
        }
      }
      else if (searchFile.isFile()) {
        /* Test File */
        if (FileSupport.isSearchedName(searchFile, searchName)) {
          sendFileInfo(threadID, searchFile);
        }
      }
    }
    catch (SecurityException e) {
      // A failure abandons only this subtree; the caller's loop goes on with the next sibling.
      return;
    }
    catch (Exception e2) {
      return;
    }
  }

  /**
   * isInsideSharedFolder
   *
   * @param path String
   * @return boolean
   */
  private boolean isInsideSharedFolder(String path) {
    // Both sides are canonicalized, so ".." segments and links are resolved before the comparison.
    // The separator added to the prefix stops "/data/share2" from counting as inside
    // "/data/share". Only top-level shares are compared, and a null path or an I/O error gives
    // false.
    if (path == null) {
      return false;
    }
    try {
      String target = new File(path).getCanonicalPath();
      Vector curList = rootFolder.getChildList();
      for (int i = 0; i < curList.size(); i++) {
        FolderVirtual vf = (FolderVirtual) curList.get(i);
        String base = new File(vf.getPathSystem()).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (target.equals(base) || target.startsWith(prefix)) {
          return true;
        }
      }
    }
    catch (IOException e) {
      return false;
    }
    return false;
  }

  /**
   * deleteRecursively
   *
   * @param file File
   * @return boolean
   */
  private static boolean deleteRecursively(File file) {
    // Children are deleted before their directory, because File.delete removes only empty
    // directories; the first failure returns false and leaves the remaining items in place.
    if (file.isDirectory()) {
      String[] list = file.list();
      boolean flag = false;

      for (int i = 0; i < list.length; i++) {
        flag = deleteRecursively(new File(file, list[i]));
        if (flag == false) {
          return false;
        }
      }
    }
    return file.delete();
  }

  /**
   * removeFromScanner
   *
   * @param file File
   */
  private void removeFromScanner(File file) {
    // Looks up the scanner index entry for this exact File and drops it when present.
    FileEntry entry = shareService.getScanner().getAPI().get(file);
    if (entry != null) {
      shareService.getScanner().getAPI().remove(entry);
      if (IND.TRACE_BACK_SCANNER) {
        System.err.println("FS Back Scanner Dalete: " + file.getAbsolutePath());
      }
    }
  }

  /**
   * removeScannerEntries
   *
   * @param file File
   */
  private void removeScannerEntries(File file) {
    // Recurses into subdirectories, removing index entries for eligible files; the directory's own
    // entry is removed only when its listing succeeded, and exceptions end the walk quietly.
    try {
      if (FileSupport.isRemoteFile(file) == false) {
        return;
      }

      File[] dir = file.listFiles();
      if (dir != null) {
        for (int i = 0; i < dir.length; i++) {
          if (dir[i].isDirectory()) {
            removeScannerEntries(dir[i]);
          }
          else if (FileSupport.isRemoteFile(dir[i])) {
            removeFromScanner(dir[i]);
          }
        }
        removeFromScanner(file);
      }
    }
    catch (SecurityException e) {
      return;
    }
    catch (Exception e2) {
      return;
    }
  }

  /**
   * deleteLocalPath
   *
   * @param filePath String
   * @return boolean
   */
  private boolean deleteLocalPath(String filePath) {
    // Returns true whenever no exception occurs, even if nothing was deleted, such as when the
    // path is missing, is an OS folder or File.delete fails.
    try {
      File file = new File(filePath);

      if (file.exists()) {
        if (file.isDirectory()) {
          /* Check if this is an system path */
          if (SystemUtil.isOSFolder(file.getAbsolutePath()) == false) {
            // Index entries are removed first, because removeScannerEntries walks the tree on disk
            // and would find nothing once it has been deleted.
            removeScannerEntries(file);
            deleteRecursively(file);
          } 
        } else {
          removeFromScanner(file);
          file.delete();
        }
      }
      return true;
    }
    catch (SecurityException e) {
      return false;
    }
    catch (Exception e2) {
      return false;
    }
  }

  /**
   * sendDirectoryFiles
   *
   * @param threadID int
   * @param directory String
   * @param destination String
   */
  private void sendDirectoryFiles(int threadID, String directory, String destination) {
    // For each eligible file in the tree, sends a path-tag message followed by a download-file
    // message with its remote path. The tag is a fresh key registered in pendingNames when a
    // destination is given, otherwise "0", which sendFiles reads as resolving the destination
    // itself.
    try {
      // Same bare-drive handling as in sendFolderListing, so "C:" lists the drive root.
      if (directory.length() == 2) {
        if (directory.substring(1).equals(":")) {
          directory = directory + "/";
        }
      }
      File file = new File(directory);

      if (FileSupport.isRemoteFile(file)) {

        File[] dir = file.listFiles();

        if (dir != null) {
          for (int i = 0; i < dir.length; i++) {
            String localFilePath = dir[i].getAbsolutePath();

            if (dir[i].isDirectory()) {
              sendDirectoryFiles(threadID, localFilePath, destination);
            }
            else if (FileSupport.isRemoteFile(dir[i])) {
              String subPath = FileSupport.normalize(localFilePath);

              String remotePath = rootFolder.getRemotePath(subPath);

              if (destination != null) {
                // For example, time 1700 with counter 5 yields the key "%%1705%%"; the counter
                // also advances past keys already handed out.
                long timeGenerator = System.currentTimeMillis() + (uniqueCounter++);
                String key = "%%" + Long.toString(timeGenerator) + "%%";
                pendingNames.add(key, destination);
                serviceAPI.broadcast(CMD.C_CHILD_DOWNLOAD_PATH_TAG + key, threadID, 0);
              }
              else {
                serviceAPI.broadcast(CMD.C_CHILD_DOWNLOAD_PATH_TAG + "0", threadID, 0);
              }
              serviceAPI.broadcast(CMD.C_CHILD_DOWNLOAD_FILE + remotePath, threadID, 0);
            }
          }
        }
      }
    }
    catch (SecurityException e) {
      return;
    }
    catch (Exception e2) {
      return;
    }
  }

  /**
   * Sends a big-icon marker followed by the folder icon, then a small-icon marker followed by the
   * file icon, and the peer reads them in that order. When the path yields no icon, a generic one
   * is fetched with an empty path.
   */
  private void sendFileIcons(int threadID, String path) {
    try {
      String systemPath = rootFolder.findPathSystem(path);
      ImageIcon imageFolder = serviceAPI.getIconAPI().getFileIcon(systemPath, true, false);
      ImageIcon imageFile = serviceAPI.getIconAPI().getFileIcon(systemPath, false, false);
      if (imageFolder == null) {
        imageFolder = serviceAPI.getIconAPI().getFileIcon("", true, false);
      }
      if (imageFile == null) {
        imageFile = serviceAPI.getIconAPI().getFileIcon("", false, false);
      }
      serviceAPI.broadcast(CMD.C_FILE_ICON_BIG, threadID, 0);
      serviceAPI.broadcast(imageFolder, threadID, 0);
      serviceAPI.broadcast(CMD.C_FILE_ICON_SMALL, threadID, 0);
      serviceAPI.broadcast(imageFile, threadID, 0);
    }
    catch (Exception e) {
      // Any failure, including an unresolved path, is only logged, so the peer may receive none of
      // the four messages.
      System.err.println("Error message data: " + path);
    }
  }

  /**
   * searchVirtualFiles
   *
   * @param threadID int
   * @param sequence String
   */
  private void searchVirtualFiles(int threadID, String sequence) {
    // Case-insensitive substring search: both the sequence and the names are upper-cased. It first
    // scans the virtual names of the top-level shares, then the names of every entry in the
    // scanner index.
    sentCount = 0;
    sequence = sequence.toUpperCase();
    Vector localList = rootFolder.getChildList();
    for (int i = 0; i < localList.size(); i++) {
      FolderVirtual vf = (FolderVirtual) localList.get(i);
      String name = vf.getVirtualName();
      name = name.toUpperCase();

      int test = name.indexOf(sequence);
      if (test >= 0) {
        int type = FileTypeList.FOLDER;
        vf.getFileSize();
        vf.getFileDate();

        if (vf.isFolder() == false) {
          type = FileTypeList.FILE;
        }

        // Shares whose system path no longer exists are skipped and not counted.
        File file = new File(vf.getPathSystem());
        boolean isExists = file.exists();
        if (isExists) {
          String strSize = Long.toString(file.length());
          String strBackDate = Long.toString(file.lastModified());
          String subPath = FileSupport.normalize(vf.getPathSystem());

          String remotePath = rootFolder.getRemotePath(subPath);
          // IF error
          if (remotePath == null) {
            System.err.println("do1. Error File Path: " + subPath);
          }

          String message =
                  vf.getVirtualName() + "<#/:\\#>" + remotePath
                          + "<#/:\\#>" + strSize
                          + "<#/:\\#>" + strBackDate
                          + "<#/:\\#>" + Integer.toString(type)
                          + "<#/:\\#>" + Boolean.toString(vf.isCanUpload()) +
                          "<#/:\\#>";
          if (IND.TRACE_SERVER_MESSAGES) {
            System.err.println(message);
          }
          serviceAPI.broadcast(CMD.C_FILE_ATTRIBUTE + message, threadID, 0);

          sentCount++;
          // When the cap is hit here, the finished marker is sent and the scanner phase is skipped
          // entirely.
          if (sentCount > 64000) {
            serviceAPI.broadcast(CMD.C_SEARCH_FINISHED, threadID, 0);
            return;
          }
        }
      }
    }

    // Now use the scanner for the file Sharing
    FileCollectionIterateEx p = new FileCollectionIterateEx();
    // Collects every scanner entry through the iterator object; finishProcess is called before the
    // list is read.
    shareService.getScanner().getAPI().iterate(null, false, p);
    p.finishProcess();
    Vector fileList = p.getFileEntryList();

    // Now process the finale list
    for (int i = 0; i < fileList.size(); i++) {
      FileEntry fe = (FileEntry) fileList.get(i);
      String name = fe.getName();
      name = name.toUpperCase();

      int test = name.indexOf(sequence);
      if (test >= 0) {
        int type = FileTypeList.FOLDER;
        long size = fe.getSize();
        long date = fe.getLastModified();

        // Here the upload flag comes only from the parent setting, without the child-grant check
        // used in sendFileInfo.
        boolean canUpload = rootFolder.getParentUploadFlag(fe.getPath());
        if (fe.isFolder() == false) {
          type = FileTypeList.FILE;
        }
        String subPath = FileSupport.normalize(fe.getPath());
        String remotePath = rootFolder.getRemotePath(subPath);
        // IF error
        if (remotePath == null) {
          System.err.println("do2. Error File Path: " + subPath);
        }

        String vName = FileSupport.normalize(fe.getName());
        String message =
                vName + "<#/:\\#>" + remotePath
                        + "<#/:\\#>" + Long.toString(size)
                        + "<#/:\\#>" + Long.toString(date)
                        + "<#/:\\#>" + Integer.toString(type)
                        + "<#/:\\#>" + Boolean.toString(canUpload) +
                        "<#/:\\#>";
        if (IND.TRACE_SERVER_MESSAGES) {
          System.err.println(message);
        }
        serviceAPI.broadcast(CMD.C_FILE_ATTRIBUTE + message, threadID, 0);
        sentCount++;
        if (sentCount > 64000) {
          // Breaking rather than returning makes sure the finished marker below is sent exactly
          // once.
          break;
        }
      }
    }

    serviceAPI.broadcast(CMD.C_SEARCH_FINISHED, threadID, 0);
  }

  /**
   * Takes the first matching branch of the if-else chain, so a prefix that begins another prefix
   * must be tested after it. Parameters are read from index 3, which assumes every command prefix
   * is three characters; for example, "ABCpath" yields "path".
   */
  public final void handleMessage(ServiceAPI serviceapi, BroadcastNode node, String index) {
    this.serviceAPI = serviceapi;
    int threadID = serviceapi.getActiveThreadID(node);
    String message = index;
    String parameter = null;

    if (IND.TRACE_SERVER_MESSAGES) {
      System.err.println(message);
    }

    if (message.startsWith(CMD.S_GET_ROOT_FOLDER)) {
      // An empty new-format string selects the older parser for oldXml.
      if (xml.length() <= 0) {
        // Check older version support
        OldFTPParser oldXML = new OldFTPParser();
        rootFolder = oldXML.XMLParse(oldXml);
      }
      else {
        FTPParser xmlParser = new FTPParser();
        rootFolder = xmlParser.XMLParse(xml);
      }

      // Reports each top-level share; a file share that no longer exists is reported as a removed
      // file, and any other share whose path is not a directory as a removed folder.
      Vector curList = rootFolder.getChildList();
      for (int i = 0; i < curList.size(); i++) {
        FolderVirtual vf = (FolderVirtual) curList.get(i);
        String pathSystem = vf.getPathSystem();
        String virtualName = vf.getVirtualName();
        boolean canUpload = vf.isCanUpload();
        int itemType = vf.getPathType();
        try {
          File file = new File(pathSystem);
          if (itemType == FileTypeList.FILE) {
            if (file.exists() == false) {
              itemType = FileTypeList.REMOVED_FILE;
            }
          }
          else {
            if (file.isDirectory() == false) {
              itemType = FileTypeList.REMOVED_FOLDER;
            }
          }

          String subPath = rootFolder.getRemotePath(pathSystem);

          // Root attributes use a different field order from file attributes: remote path, length,
          // last-modified, virtual name, upload flag, type.
          String info =
                  subPath + "<#/:\\#>" + Long.toString(file.length())
                          + "<#/:\\#>" + Long.toString(file.lastModified())
                          + "<#/:\\#>" + virtualName
                          + "<#/:\\#>" + Boolean.toString(canUpload)
                          + "<#/:\\#>" + Integer.toString(itemType)
                          + "<#/:\\#>";
          if (IND.TRACE_SERVER_MESSAGES) {
            System.err.println(info);
          }
          serviceAPI.broadcast(CMD.C_ROOT_FOLDER_ATTRIBUTE + info, threadID, 0);
        }
        catch (SecurityException e) {}
        catch (Exception e2) {}
      }
      // The hash of the whole parsed root is sent last and marks the end of the root listing.
      long id = rootFolder.calcHash();
      serviceAPI.broadcast(CMD.C_ROOT_UPDATED + id, threadID, 0);

      // Start the Folder Level Scan
      if (levelScanThread == null) {
        levelScanThread = new FolderLevelScanRunnable(serviceAPI, rootFolder);
        levelScanThread.start();
      }
    }
    else if (message.startsWith(CMD.S_GET_SERVER_UID)) {
      int id = serviceapi.getServerThreadID();
      serviceapi.broadcast(CMD.C_SET_SERVER_UID + Integer.toString(id), threadID, 0);
    }
    else if (message.startsWith(CMD.S_UPDATE_REMOTE_VIEW)) {
      serviceapi.broadcast(CMD.C_UPDATE_REMOTE_VIEW, threadID, 0);
    }
    else if (message.startsWith(CMD.S_GET_DIRECTORY_CHILDREN)) {
      parameter = message.substring(1 + 2);
      sendFolderListing(threadID, parameter);
    }
    else if (message.startsWith(CMD.S_GET_DIRECTORY_DOWNLOAD_FILES)) {
      parameter = message.substring(1 + 2);
      sendDirectories(threadID, parameter);
    }
    else if (message.startsWith(CMD.S_ADD_DOWNLOAD_FILE)) {
      parameter = message.substring(1 + 2);
      sendFiles(threadID, parameter);
    }
    else if (message.startsWith(CMD.S_SET_UPLOAD_FILE)) {
      parameter = message.substring(1 + 2);
      addUploadRegister(threadID, parameter);
    }
    else if (message.startsWith(CMD.S_ROOT_SEARCH)) {
      parameter = message.substring(1 + 2);
      searchVirtualFiles(threadID, parameter);
    }
    else if (message.startsWith(CMD.S_INIT_SEARCH)) {
      // A search is built up by commands in order: this one clears the paths, then the search name
      // is set, folders are added one at a time, and the start command runs it.
      selectedPaths.removeAllElements();
    }
    else if (message.startsWith(CMD.S_SET_SEARCH_NAME)) {
      parameter = message.substring(1 + 2);
      searchName = parameter.toUpperCase();
    }
    else if (message.startsWith(CMD.S_ADD_SEARCH_FOLDER)) {
      parameter = message.substring(1 + 2);
      // The system path is stored, so searchAndSend can walk the disk directly.
      parameter = rootFolder.findPathSystem(parameter);
      selectedPaths.add(parameter);
    }
    else if (message.startsWith(CMD.S_START_SEARCH)) {
      sendSearchResults(threadID);
    }
    else if (message.startsWith(CMD.S_DO_DELETE_FOLDER)) {
      parameter = message.substring(1 + 2);
      parameter = rootFolder.findPathSystem(parameter);
      // Deletion happens only inside a share, but the refresh request is broadcast either way so
      // the peer reloads its view.
      if (isInsideSharedFolder(parameter)) {
        deleteLocalPath(parameter);
      }
      serviceapi.broadcast(CMD.C_NEED_REFRESH_LIST, threadID, 0);
    }
    else if (message.startsWith(CMD.S_DO_NEW_FOLDER)) {
      parameter = message.substring(1 + 2);
      parameter = rootFolder.findPathSystem(parameter);
      try {
        File file = new File(parameter);
        // The folder is created only inside a share and only when absent, and is then added to the
        // scanner index.
        if (isInsideSharedFolder(parameter) && file.exists() == false) {
          file.mkdir();
          shareService.getScanner().getAPI().add(file, null, null);

          if (IND.TRACE_BACK_SCANNER) {
            System.err.println("FS Back Scanner New Folder: " + parameter);
          }
        }
      }
      catch (SecurityException e) {}
      catch (Exception e2) {}

      serviceapi.broadcast(CMD.C_NEED_REFRESH_LIST, threadID, 0);
    }
    else if (message.startsWith(CMD.S_DO_RENAME_FOLDER)) {
      parameter = message.substring(1 + 2);

      try {
        // The parameter carries the source and destination virtual paths, and both must resolve
        // inside a share.
        String token1 = CMD.getFirstParameter(parameter);
        String token2 = CMD.getFirstParameter(CMD.deleteFirstParameter(parameter));

        String name1 = rootFolder.findPathSystem(token1);
        String name2 = rootFolder.findPathSystem(token2);

        File source = new File(name1);
        File destination = new File(name2);

        if (source.exists() && isInsideSharedFolder(name1) && isInsideSharedFolder(name2)) {

          // Fetched before renaming, because the index entry is keyed by the source path, which no
          // longer exists afterwards.
          FileEntry fe = shareService.getScanner().getAPI().get(source);

          if (source.renameTo(destination)) {
            if (fe != null) {
              shareService.getScanner().getAPI().remove(fe);
            }
            // The old entry is swapped for the destination only when renameTo succeeds.
            shareService.getScanner().getAPI().add(destination, null, null);
            if (IND.TRACE_BACK_SCANNER) {
              System.err.println("FS Back Scanner RENAME From: " + name1 + "-->" + name2);
            }
          }
        }
      }
      catch (SecurityException e) {}
      catch (Exception e2) {}

      serviceapi.broadcast(CMD.C_NEED_REFRESH_LIST, threadID, 0);
    }
    else if (message.startsWith(CMD.S_HASH_DATA)) {
      parameter = message.substring(1 + 2);
      StringTokenizer st;
      String token1, token2;

      // The parameter has the form "first,path"; only the path is mapped to a system path before
      // both go to the level-scan queue, so this needs the thread created by an earlier root
      // request.
      st = new StringTokenizer(parameter, ",");
      token1 = st.nextToken();
      token2 = st.nextToken();

      token2 = rootFolder.findPathSystem(token2);

      // Queue a level scan for the folder
      levelScanThread.addLevelScan(Integer.toString(threadID), token1, token2);
    }
    else if (message.startsWith(CMD.S_GET_FILE_ICONS_EXT)) {
      // The marker is sent before the icons so the peer knows which kind of icon request the four
      // messages answer.
      serviceapi.broadcast(CMD.C_FILE_ICONS_EXT, threadID, 0);
      sendFileIcons(threadID, message.substring(1 + 2));
    }
    else if (message.startsWith(CMD.S_GET_FILE_ICONS_EXCL)) {
      serviceapi.broadcast(CMD.C_FILE_ICONS_EXCL, threadID, 0);
      sendFileIcons(threadID, message.substring(1 + 2));
    }
  }


  /**
   * sendFiles
   *
   * @param threadID int
   * @param key String
   */
  private void sendFiles(int threadID, String key) {
    try {
      if (IND.TRACE_SERVER_MESSAGES) {
        System.err.println(key);
      }

      // Get all the parameters
      String first = CMD.getFirstParameter(key);
      key = CMD.deleteFirstParameter(key);
      String remote = CMD.getFirstParameter(key);
      key = CMD.deleteFirstParameter(key);
      String directoryDest = CMD.getFirstParameter(key);
      key = CMD.deleteFirstParameter(key);
      String name = CMD.getFirstParameter(key);

      String localPath = rootFolder.findPathSystem(first);
      String destination;
      // Tag "0" resolves the destination from the remote path, falling back to
      // FileSupport.stripPath of the local path; any other tag is a pendingNames key, removed so
      // it serves only one file.
      if (directoryDest.equals("0")) {
        destination = rootFolder.findPathSystem(remote);
        if (destination == null) {
          destination = FileSupport.stripPath(localPath);
        }
      }
      else {
        destination = pendingNames.get(directoryDest);
        pendingNames.remove(directoryDest);
      }
      /* Now create a transfer thread */
      if (isInsideSharedFolder(localPath) == false
              || sendFilesThread.addFileTransfer(Integer.toString(threadID), localPath, destination, name) == false) {
        serviceAPI.broadcast(CMD.C_CHILD_DOWNLOAD_FILE_NOT_EXIST + first, threadID, 0);
      }
    }
    catch (Exception e) {
      System.err.println("Error message data: ");
    }
  }

  /**
   * addUploadRegister
   *
   * @param threadID int
   * @param key String
   */
  private void addUploadRegister(int threadID, String key) {
    try {
      if (IND.TRACE_SERVER_MESSAGES) {
        System.err.println(key);
      }

      // Get all the parameters
      String requestID = CMD.getFirstParameter(key);
      String rest = CMD.deleteFirstParameter(key);
      String destination = CMD.getFirstParameter(rest);
      rest = CMD.deleteFirstParameter(rest);
      String crc = CMD.getFirstParameter(rest);
      rest = CMD.deleteFirstParameter(rest);
      String name = CMD.getFirstParameter(rest);

      /* Now see if you can accept this transfer */
      addFileRegisterThread.addFileUploadRegister(Integer.toString(threadID), requestID, destination, crc, name);
    }
    catch (Exception e) {
      System.err.println("Error message data: " + key);
    }
  }

  /**
   * sendDirectories
   *
   * @param threadID int
   * @param key String
   */
  private void sendDirectories(int threadID, String key) {
    // Paths from the Linux root can come out of normalize with a doubled slash, which is collapsed
    // to one here.
    boolean startFromLinuxRoot = FileSupport.isStartFromLinuxRoot(key);
    String first = rootFolder.findPathSystem(key);
    first = FileSupport.normalize(first);
    if (startFromLinuxRoot) {
      first = first.replace("//", "/");
    }
    String stripped = FileSupport.stripPath(first);

    // The remote path of the stripped path is sent when found, and the key exactly as received
    // otherwise; both branches send tag "0" first.
    String remote = rootFolder.getRemotePath(stripped);
    if (remote == null) {
      // Send director move command
      serviceAPI.broadcast(CMD.C_CHILD_DOWNLOAD_PATH_TAG + "0", threadID, 0);
      serviceAPI.broadcast(CMD.C_CHILD_DOWNLOAD_PATH + key, threadID, 0);
    }
    else {
      // Send director move command
      serviceAPI.broadcast(CMD.C_CHILD_DOWNLOAD_PATH_TAG + "0", threadID, 0);
      serviceAPI.broadcast(CMD.C_CHILD_DOWNLOAD_PATH + remote, threadID, 0);
    }

    // Called with a null destination, so every file in the tree is announced with tag "0" and
    // sendFiles resolves its destination from the remote path.
    sendDirectoryFiles(threadID, first, null);
  }



}
