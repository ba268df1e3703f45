/*
 * Runs one remote file-browser client: it builds the client's skinned widgets, keeps a tree of
 * FolderVirtual nodes for the remote side, and turns user actions into command strings queued on a
 * MessageRunnable for broadcast. Replies come back as calls such as setFileAttribute,
 * folderUpdated and rootUpdated, which fill remoteFolder, then make it openedFolder and redraw.
 * Uploads and downloads are registered with the peer FileTransferAPI, and each one is tracked by a
 * MonitorClient in monitorClients. uploadedPaths and pathTagList tie queued local files to reply
 * tags. Redraws set a pending flag and run refreshTask through Toolbox.invokeAndWait. Most methods
 * use widgets and folders that initLayout assigns, so it must run after the constructor and before
 * them.
 */
package qnext.external.services.file;

import com.zalrelix.commonutil.io.stream.StreamUtil;
import com.zalrelix.explorer.chain.ChainString;
import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceSplitter;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinParser;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import qnext.external.services.file.com.CMD;
import qnext.external.services.file.com.FileEventsStatus;
import qnext.external.services.file.com.FileSupport;
import qnext.external.services.file.com.FileTypeList;
import qnext.external.services.file.com.FolderVirtual;
import qnext.external.services.file.com.IND;
import qnext.external.services.file.com.MessageRunnable;
import qnext.external.services.file.com.VirtualList;
import qnext.external.services.file.qclient.ChainPath;
import qnext.external.services.file.qclient.FileDropTargetUpload;
import qnext.external.services.file.qclient.MonitorClient;
import qnext.external.services.file.qclient.ViewFiles;
import qnext.external.services.file.qclient.ViewPopup;
import qnext.external.services.file.qclient.viewIcons.ViewIconsLayout;
import qnext.external.services.file.qclient.viewList.RemoteTableModel;
import qnext.peernode.transfer.FileEvent;
import qnext.peernode.transfer.FileEventSubscriber;
import qnext.peernode.transfer.FileTransferAPI;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;
import qnext.services.api.SkinAPI;

/**
 * Acts as the skin callback for the loaded client template and as the listener for path-chain menu
 * items, which actionPerformed routes to pathButtonClick.
 */
public class FTPLayout implements ApplicationCallback, ActionListener{
	private boolean active = false;
	private boolean paused = false;
	/**
	 * Shared by all instances. Each constructed client takes the next value, starting at 100, and
	 * that id is appended to every component name, so several clients in one frame each find their
	 * own widgets.
	 */
	private static int clientCounter = 100;
	/**
	 * These three widths are static and are filled from skin constants in initLayout, so every
	 * client shares the values the latest initLayout loaded.
	 */
	static int hideDownloadFolderButtonWidth = 0;
	static int hideSelectDownloadFolderWidth = 0;
	static int hideResetDownloadFolderWidth = 0;
	
	/**
	 * Added to the current time in createNewTag so that two tags made in the same millisecond
	 * differ.
	 */
	private long tagCounter = 0;
	/**
	 * Maps each upload tag made in queueUploadFile to its local file path. doUploadFile looks the
	 * tag up and removes the entry.
	 */
	private VirtualList pathTagList = new VirtualList();
	public static final String KEY_ZONE_ID = "ZONE_ID";
	/**
	 * Stays true until the first rootUpdated reply arrives.
	 */
	boolean rootPending = true;
	int pathIndex = 2;
	/**
	 * Local paths of uploads handed to the transfer API in doUploadFile, removed again in
	 * removeFileEvent. While the vector is non-empty, queueUploadFile rejects duplicate paths and
	 * names, and requestServerIcons holds back.
	 */
	Vector uploadedPaths = new Vector();
	private String uploadPath = "";
	private String downloadFolderPath = "";
	/**
	 * Tag sent with downloads started through addChildFileToDownloadTransfer. Single-file
	 * downloads send the literal "0" instead.
	 */
	private String downloadFolderTag = "0";
	public InstancePanel panelIcons = null;
	InstancePanel eventsPanel = null;
	private FileEventSubscriber eventSubscriber = null;
	String subscriberId = "";
	private String clientThreadId = "";
	public InstanceTable listTable = null;
	public InstanceTable iconsTable = null;
	/**
	 * These flags are set before refreshTask runs, and the static reset helpers further down clear
	 * them.
	 */
	boolean refreshListNeeded = false;
	boolean refreshIconsNeeded = false;
	boolean firstLoad = true;
	boolean scrollPending = false;
	boolean subscriberPending = false;
	boolean needRefresh = false;
	boolean iconUpdatePending = false;
	/**
	 * Set by the two setters below and read by updateImage, which handles a server icon as a pair:
	 * first a stored icon, then the one that completes it.
	 */
	private boolean iconsServerDataType = false;
	private boolean iconsServerDataSize = false;
	private ImageIcon serverIcon = null;
	/**
	 * Scroll target stored by setViewScrollPos together with scrollPending for the next refresh
	 * run.
	 */
	JScrollPane viewScrollPane;
	int viewScrollX;
	int viewScrollY;
	Runnable refreshTask = null;
	/**
	 * Set once by closeClient. After that, updateTableGUI and refreshListView no longer run
	 * refreshTask.
	 */
	boolean clientClosed = false;
	/**
	 * pathNames and pathLabels are parallel vectors that updatePathChain rebuilds together. Index
	 * j in both describes the same chain button, and pathButtonClick reads pathNames by that
	 * index.
	 */
	private final Vector pathNames = new Vector();
	private final Vector pathLabels = new Vector();
	public ClientAPI api = null;
	private BroadcastNode broadcastNode = null;
	/**
	 * One MonitorClient per running or queued transfer. queueDownload reads it to detect a running
	 * download, and removeFileEvent and removeDownloadFolderPath take entries out.
	 */
	final Vector monitorClients = new Vector();
	/**
	 * searchName is a request waiting for startSearch, which moves it to activeSearchName so
	 * refreshRemoteDirectory can repeat it. searchCompleted marks a whole-tree search,
	 * searchPathSystem holds the one folder searched, and searchResults holds the copied list for
	 * a list search.
	 */
	String searchName = null;
	String activeSearchName = null;
	boolean searchCompleted = false;
	String searchPathSystem = null;
	Vector searchResults = new Vector();
	FolderVirtual searchFolder = null;
	/**
	 * remoteFolder is where incoming child replies are attached; openedFolder is the folder being
	 * shown. They differ while a directory request is outstanding.
	 */
	FolderVirtual remoteFolder = null;
	/**
	 * Holds the folder addChildFolder created most recently, so the attribute parsers can fill in
	 * its fields after it has been added.
	 */
	private FolderVirtual newChildFolder = null;
	public FolderVirtual openedFolder = null;
	public FileTypeList fileTypeList = null;
	/**
	 * Child count reported by the remote side, used in refreshOpenedFolderIfNeeded.
	 */
	public int levelFilesCount = 0;
	InstanceButton viewToggleButton = null;
	InstanceButton viewSelectButton = null;
	InstanceButton uploadButton = null;
	InstanceButton downloadButton = null;
	InstanceButton downloadFolderButton = null;
	InstanceButton selectDownloadFolderButton = null;
	InstanceButton resetDownloadFolderButton = null;
	InstanceLabel downloadFolderLabel = null;
	public ViewFiles viewFiles = null;
	RemoteTableModel listTableModel;
	RemoteTableModel iconsTableModel;
	String homeFolderPath = null;
	private FileTransferAPI fileTransferApi = null;
	/**
	 * Prevents a second directory request from openRemoteDirectory until folderUpdated clears this
	 * flag.
	 */
	private boolean remoteRequestSent = false;
	Timer refreshTimer = null;
	MessageRunnable messageSender = null;
	int clientId = 0;
	public SkinFrame frame = null;
	SkinAPI skinApi = null;
	public IND iND;
	InstancePanel chainPanel;
	ChainPath chainPath;
	public FileEventsStatus fileEventsStatus;
	/**
	 * Built in the constructor with the ROOT type and never reassigned. Its direct children are
	 * the top-level folders that the upload-grant and path-lookup code search.
	 */
	final FolderVirtual rootFolder;

	public FTPLayout(ClientAPI clientApi, SkinFrame skinFrame, JPanel panel, SkinAPI skinApi, BroadcastNode node) {
		this.rootFolder = new FolderVirtual(FileTypeList.ROOT);
		this.api = clientApi;
		this.frame = skinFrame;
		this.broadcastNode = node;
		this.skinApi = skinApi;
		this.clientThreadId = Integer.toString(clientApi.getClientThreadID());
		SkinParser parser = null;
		// The skin extension is loaded only by the first client, before the "PLFTPCLNT" frame
		// exists. Later clients pass a null parser to addLoader. If loading fails, the constructor
		// returns before clientId, refreshTask and messageSender are assigned.
		if (!skinApi.getUtility().frameExists("PLFTPCLNT")) {
			parser = skinApi.loadSkinExtension(this, "qnext/external/services/file/resource/client.xml", "qnext/external/services/file/resource");
			if (parser == null) return;
		}
		// Post-increment: the first client gets 100, the next 101.
		this.clientId = (clientCounter++);
		skinApi.getUtility().addChildTemplate(skinFrame, this, "PLFTPCLNT", panel, this.clientId);
		skinFrame.getSkinContentPane().addLoader("PLFTPCLNT", parser);
		// refreshTask must exist before the invokeAndWait below, and the sender is started first
		// so that messages queued during that first refresh can go out.
		this.refreshTask = new ViewUpdateRunnable(this, panel);
    	this.messageSender = new MessageRunnable(node);
    	this.messageSender.start();
    	Toolbox.invokeAndWait(this.refreshTask);
	}

	/**
	 * The flag is set first so that redraw requests arriving while shutting down are ignored.
	 * refreshTimer is created in initLayout, so this needs initLayout to have run. The subscriber
	 * is removed only if the transfer API was ever fetched.
	 */
	public void closeClient() {
		this.clientClosed = true;
		this.messageSender.stop();
		this.refreshTimer.stop();
		if (this.fileTransferApi != null) this.fileTransferApi.removeSubscriber(this.eventSubscriber);
	}

	/**
	 * Stores the position and marks it pending, then runs refreshTask synchronously so that the
	 * new position is handled before this returns.
	 */
	public void setViewScrollPos(JScrollPane scrollPane, int scrollX, int scrollY) {
		this.viewScrollPane = scrollPane;
		this.viewScrollX = scrollX;
		this.viewScrollY = scrollY;
		this.scrollPending = true;
		Toolbox.invokeAndWait(this.refreshTask);
	}

	public void writeToMacFile(String text) {
	}
	public void initMacFile(String path) {
	}
	public void closeMacFile() {
	}

	final void setPathIndex(int index) {
		this.pathIndex = index;
	}
	
	final void showViewPopup() {
		new ViewPopup(this.viewFiles, this, this.viewToggleButton);
	}
	
	/**
	 * Joins the account's web hash and this client's id, e.g. hash "h1" and id 100 give "h1:100".
	 */
	public String getClientID() {
		return this.api.getWebHash() + ":" + Integer.toString(this.clientId);
	}

	/**
	 * An event counts as this client's when its ZONE_ID contains the web hash anywhere (indexOf,
	 * not equality) and its status is none of 11, 3 or 10. For example, ZONE_ID "h1:100" with hash
	 * "h1" and status 5 gives true, and a missing ZONE_ID gives false.
	 */
	public boolean isClientActiveEvent(FileEvent event) {
		String zoneId = event.getProperty("ZONE_ID");
		if (zoneId == null) return false;
		int index = zoneId.indexOf(this.api.getWebHash());
		if (index < 0) return false;
		int status = event.getStatus();
		if ((status == 11) || (status == 3) || (status == 10)) return false;
		return true;
	}

	/**
	 * Optionally re-sorts by the folder's stored column, pushes openedFolder into both the view
	 * and the list model, flags a list refresh and runs it synchronously. It then resets the
	 * cursor, which clears any wait cursor a navigation set. openedFolder must be non-null here.
	 */
	public void setUpdateRemoteView(boolean sort, boolean clearSelection) {
		if (this.rootFolder == null) return;
		if (sort) this.openedFolder.sortChilds(this.openedFolder.getSortedColumnInd());
		this.viewFiles.setViewFolderList(this.openedFolder);
		this.listTableModel.setFolderVirtualList(this.openedFolder);
		if (clearSelection) {
			this.viewFiles.clearSelection();
			this.viewFiles.clearFocused();
		}
		this.refreshListNeeded = true;
		Toolbox.invokeAndWait(this.refreshTask);
		this.frame.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Links the monitor client to the first file child of the opened folder whose system path
	 * equals the client's, and marks that child as downloading. Folders are skipped, and nothing
	 * happens when no child matches or no folder is open.
	 */
	public void setEventChild(MonitorClient client, FileEvent event) {
		if (this.openedFolder == null) return;
		String pathSystem = client.getPathSystem();
		Vector childList = this.openedFolder.getChildList();
		for (int i = 0; i < childList.size(); i++) {
			FolderVirtual child = (FolderVirtual)childList.get(i);
			if (!child.isFile()) continue;
			if (!child.getPathSystem().equals(pathSystem)) continue;
			client.setChild(child);
			child.setDownloading(true);
			break;
		}
	}
	
	/**
	 * The cursor is reset even after close. The icon refresh itself runs only while the client is
	 * open.
	 */
	public void updateTableGUI() {
		this.frame.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		if ((this.rootFolder != null) && (!this.clientClosed)) {
			this.refreshIconsNeeded = true;
			Toolbox.invokeAndWait(this.refreshTask);
		}else return;
	}
	
	/**
	 * Same pattern as updateTableGUI, but it flags the list view instead of the icon view.
	 */
	private void refreshListView() {
		this.frame.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		if ((this.rootFolder != null) && (!this.clientClosed)) {
			this.refreshListNeeded = true;
			Toolbox.invokeAndWait(this.refreshTask);
		}else return;
	}

	/**
	 * A stored column of -1 means the folder is unsorted, so the header is left as it is.
	 */
	final void applySortState() {
		if (this.openedFolder == null) return;
		int sortedColumn = this.openedFolder.getSortedColumnInd();
		boolean sortedDown = this.openedFolder.isSortedDown();
		if (sortedColumn == -1) return;
		this.viewFiles.setListSortedColumn(sortedColumn, sortedDown);
	}
	
	/**
	 * The children are sorted here, so the redraw is asked not to sort again and to keep the
	 * selection. The header arrow is updated afterwards.
	 */
	public void sortItems(int column) {
		this.openedFolder.sortChilds(column);
		setUpdateRemoteView(false, false);
		applySortState();
	}

	/**
	 * Null and empty names are ignored, so an earlier pending name stays in place.
	 */
	public void setSearchName(String name) {
		if (name == null) return;
		if (name.length() <= 0) return;
		this.searchName = name;
	}

	/**
	 * Creates a child of remoteFolder with a normalized path. It may upload if the root grants the
	 * raw path, and otherwise it inherits remoteFolder's permission. The child is appended to the
	 * end of the child list and kept in newChildFolder for the caller.
	 */
	private void addChildFolder(String pathSystem, String name) {
        boolean bool = false;
        Vector childList = this.remoteFolder.getChildList();
        this.newChildFolder = new FolderVirtual();
        String normalizedPath = FileSupport.normalize(pathSystem);
        this.newChildFolder.setVirtualName(name);
        this.newChildFolder.setPathSystem(normalizedPath);
        this.newChildFolder.setParent(this.remoteFolder);
        bool = this.rootFolder.getChildUploadGrantState(pathSystem);
        if (bool){
        	this.newChildFolder.setCanUpload(true);
        }else {
        	bool = this.remoteFolder.isCanUpload();
        	this.newChildFolder.setCanUpload(bool);
        }
        
        localAddChild(childList);
	}

	/**
	 * Appends without checking for an existing entry with the same path.
	 */
	private void localAddChild(Vector childList) {
		childList.add(this.newChildFolder);
	}
	
	/**
	 * Reads six fields in this order: name, path, size, date, integer type and upload flag.
	 * Boolean.parseBoolean gives false for anything other than "true" in any case. Any exception
	 * is caught and only a fixed line is printed. Size and date are parsed after the child is
	 * added, so a bad number there leaves the child in the list with partial attributes.
	 */
	public void setFileAttribute(String msg)
	{
	    try
	    {
	    	String fileName = CMD.getFirstParameter(msg);
	        msg = CMD.deleteFirstParameter(msg);
	        String pathSystem = CMD.getFirstParameter(msg);
	        msg = CMD.deleteFirstParameter(msg);
	        String fileSize = CMD.getFirstParameter(msg);
	        msg = CMD.deleteFirstParameter(msg);
	        String fileDate = CMD.getFirstParameter(msg);
	        msg = CMD.deleteFirstParameter(msg);
	        int pathType = Integer.parseInt(CMD.getFirstParameter(msg));
	        msg = CMD.deleteFirstParameter(msg);
	        boolean canUpload = Boolean.parseBoolean(CMD.getFirstParameter(msg));
		    
		    // Under a parent that isn't a search folder, the block below replaces the parsed
		    // upload flag. Only children of a search folder keep the value that came in the
		    // message.
		    addChildFolder(pathSystem, fileName);
			this.newChildFolder.setVirtualName(fileName);
			this.newChildFolder.setFileSize(Long.parseLong(fileSize));
			this.newChildFolder.setFileDate(Long.parseLong(fileDate));
			this.newChildFolder.setPathType(pathType);
			this.newChildFolder.setCanUpload(canUpload);
			
			FolderVirtual parent = this.newChildFolder.getParent();
			if (parent != null && !parent.isSearchFolder()){	
				String destPath = pathSystem;
				FolderVirtual parentFolder = parent;
				FTPLayout layout = this;

		        boolean parentCanUpload = parentFolder.isCanUpload();
		        boolean exists = false;
		        // Upload is granted when a writable top-level folder of the root has exactly this
		        // path. Otherwise the parent's flag is used. For example, a child "/s" matching a
		        // writable share "/s" gets true even under a read-only parent.
		        if (layout.rootFolder != null) {
			        Vector childList = layout.rootFolder.getChildList();
			        for (int i=0; i<childList.size(); i++) {
			            FolderVirtual child = (FolderVirtual)childList.get(i);
			            if (!child.isFile()) {
			                String folderPath = child.getPathSystem();
			                if (folderPath.equals(destPath)) {
			                    if (child.isCanUpload()) {
			                        exists = true;
			                        break;
			                    }
			                }
			            }
			        }
			        // A writable top-level share with the same path grants upload to the child.
			        if (exists) {
			        	layout.newChildFolder.setCanUpload(true);
			        }else {
			        	layout.newChildFolder.setCanUpload(parentCanUpload);
			        }
		        }
			}
	      } catch (Exception ex) {
	        System.err.println("Error message data: ");
        }
    }
	
	/**
	 * The root reply uses a different field order: path, size, date, name, upload flag and then
	 * the type as a string. Here the parsed upload flag overrides the one addChildFolder set. On
	 * failure the whole message is printed.
	 */
	public void setRootFolderAttribute(String msg)
	{
		try
	    {
	        String pathSystem = CMD.getFirstParameter(msg);
	        String rest = CMD.deleteFirstParameter(msg);
	        String fileSize = CMD.getFirstParameter(rest);
	        rest = CMD.deleteFirstParameter(rest);
	        String fileDate = CMD.getFirstParameter(rest);
	        rest = CMD.deleteFirstParameter(rest);
	        String fileName = CMD.getFirstParameter(rest);
	        rest = CMD.deleteFirstParameter(rest);
	        String canUpload = CMD.getFirstParameter(rest);
	        rest = CMD.deleteFirstParameter(rest);
	        String pathType = CMD.getFirstParameter(rest);
	      
	        addChildFolder(pathSystem, fileName);
	        this.newChildFolder.setFileSize(Long.parseLong(fileSize));
	        this.newChildFolder.setFileDate(Long.parseLong(fileDate));
	        this.newChildFolder.setVirtualName(fileName);
	        this.newChildFolder.setPathType(pathType);
	        this.newChildFolder.setCanUpload(Boolean.parseBoolean(canUpload));
	               
	      } catch (Exception ex) {
	        System.err.println("Error message data: " + msg);
        }
    }

	/**
	 * Clearing remoteRequestSent lets the next openRemoteDirectory send a new request. A
	 * non-numeric hash throws after the opened folder has already been switched.
	 */
	public void folderUpdated(String hash) {
		this.openedFolder = this.remoteFolder;
		this.remoteRequestSent = false;
		long hashValue = Long.parseLong(hash);
		this.remoteFolder.setHash(hashValue);
		this.fileTypeList.setFolderIcons(this.openedFolder);
		// The folder's stored sort column is applied once the complete child list has arrived, and
		// the selection is cleared.
		setUpdateRemoteView(true, true);
		this.viewFiles.doAutoEditNewFolder();
	}

	/**
	 * Makes the root current and stores its hash. While a search name is pending, the view isn't
	 * redrawn, but rootPending is cleared in both cases. A non-numeric hash throws after
	 * openedFolder has already changed.
	 */
	public void rootUpdated(String hash)	{
		this.openedFolder = this.rootFolder;
		this.rootFolder.setHash(Long.parseLong(hash));
		this.fileTypeList.setFolderIcons(this.openedFolder);
		if (this.searchName == null) {
		 setUpdateRemoteView(true, true);
		}
		this.rootPending = false;
	}

	/**
	 * Converts the path through the root's lookup, drops the first monitor client with that system
	 * path, and then clears the downloading mark on every matching file in the opened folder. It
	 * redraws the list once for each match.
	 */
	public void removeDownloadFolderPath(String path) {
		String pathSystem = this.rootFolder.findPathSystem(path);
		int index = -1;
		MonitorClient monitorClient = null;
		for (int j = 0; j < this.monitorClients.size(); j++){
			monitorClient = (MonitorClient)this.monitorClients.get(j);
			if (pathSystem.equals(monitorClient.getPathSystem())) {
				index = j;
				break;
			}
		}
		if (index != -1) this.monitorClients.remove(index);
		if (this.openedFolder == null) return;
		
		
		Vector childList = this.openedFolder.getChildList();
		for (int k = 0; k < childList.size(); k++) {
			FolderVirtual child =(FolderVirtual)childList.get(k);
			if (!child.isFile()) continue;
			if (!child.getPathSystem().equals(pathSystem)) continue;
			child.setDownloading(false);
			refreshListView();
		}
	}

	/**
	 * Read together with downloadFolderPath by addChildFileToDownloadTransfer, so both should be
	 * set before files of a folder download arrive.
	 */
	public void setDownloadFolderPathTag(String tag) {
		this.downloadFolderTag = tag;
	}

	public void setDownloadFolderPath(String path) {
		this.downloadFolderPath = path;
	}

	/**
	 * The button shows the last path element and, when the icon API returns one, the folder's
	 * icon. The tooltip shows the full path, and the path is saved to instance data straight away.
	 */
	private void setHomePath(String path) {
		this.homeFolderPath = path;
		String name = FileSupport.getNameFromPath(path);
		this.downloadFolderButton.setText(name);
		ImageIcon icon = this.api.getIconAPI().getFileIcon(path, false, true);
		if (icon != null) {
	        this.downloadFolderButton.setIcon(icon);
	        }
		this.downloadFolderButton.setToolTipText(this.homeFolderPath);
		saveHomePath();
	}
	
	/**
	 * Uses the account path without its trailing slash plus "/files", e.g. "/acc/" gives
	 * "/acc/files". mkdir creates only the last level. The path isn't saved here, so initLayout
	 * calls saveHomePath next.
	 */
	final void createFilesDirectory() {
		this.homeFolderPath = (FileSupport.deleteLastSlash(this.api.getAccountPath()) + "/" + "files");
		File directory = new File(this.homeFolderPath);
		if (!directory.isDirectory()) directory.mkdir();
	}

	/**
	 * replace removes every occurrence of downloadFolderPath, and then one leading slash is
	 * dropped unless the path starts with "//". For example, "/share" and "/share/a/b.txt" give
	 * "a/b.txt".
	 */
	public void addChildFileToDownloadTransfer(String filePath) {
		String relativePath = filePath.replace(this.downloadFolderPath, "");
		if ((relativePath.startsWith("/")) && (!relativePath.startsWith("//"))) relativePath = relativePath.substring(1);
		String folderName = "";
		String childPath = null;
		// When a top-level folder has exactly downloadFolderPath, files go into a subfolder of the
		// home folder named after it, e.g. "/home/files/Share". Otherwise they go straight into
		// the home folder.
		Vector childList = this.rootFolder.getChildList();
		for (int i = 0; i < childList.size(); i++){
			FolderVirtual child = (FolderVirtual)childList.get(i);
			if (!child.isFolder()) continue;
			childPath = child.getPathSystem();
			if (childPath.equals(this.downloadFolderPath)) {
				folderName = "/" + child.getVirtualName();
				break;
			}
		}
		String destFolder = this.homeFolderPath + folderName;
		queueDownload(null, filePath, relativePath, this.downloadFolderPath, destFolder, this.downloadFolderTag);
	}

	/**
	 * Stops if the exact path, or any path with the same file name, is already in uploadedPaths.
	 * So "b/x.txt" blocks a later "a/x.txt". Only uploads already started in doUploadFile are
	 * counted.
	 */
	private void queueUploadFile(String filePath, String folderPath) {
		if (this.uploadedPaths.indexOf(filePath) != -1) return;
		String fileName = FileSupport.getNameFromPath(filePath);
		// Skip files whose name is already queued.
		for (int i = 0; i < this.uploadedPaths.size(); i++) {
			String uploadedPath = (String)this.uploadedPaths.get(i);
			String uploadedName = FileSupport.getNameFromPath(uploadedPath);
			if (!uploadedName.equals(fileName)) continue;
			return;
		}
		String tag = createNewTag();
		this.pathTagList.add(tag, filePath);
		// The fields are name, tag, target folder path and upload path, each followed by the same
		// separator string. doUploadFile later reads a tag from its message and looks it up in
		// pathTagList.
		String message = fileName + "<#/:\\#>" + tag + "<#/:\\#>" + folderPath + "<#/:\\#>" + this.uploadPath + "<#/:\\#>";
		this.messageSender.setBroadcastMessage(CMD.S_SET_UPLOAD_FILE + message);
	}

	public String createNewTag() {
		// For example, at time 1000 with the counter at 0 this gives "%%1000%%". A second call in
		// the same millisecond gives "%%1001%%".
		long stamp = System.currentTimeMillis() + this.tagCounter++;
		return "%%" + Long.toString(stamp) + "%%";
	}

	/**
	 * The subscriber and the transfer API are created lazily on the first upload. The message
	 * carries the destination path, the tag from queueUploadFile and the local relative folder,
	 * and a parse failure logs the message and returns.
	 */
	public void doUploadFile(String message) {
		if (this.eventSubscriber == null) initSubscriber();
		if (this.fileTransferApi == null) this.fileTransferApi = ((FileTransferAPI)this.api.accessPeerNodeAPI("File Transfer"));
		String destPath;
		String tag;
		String localPath;
		
		try {
			destPath = CMD.getFirstParameter(message);
			String rest = CMD.deleteFirstParameter(message);
			tag = CMD.getFirstParameter(rest);
			rest = CMD.deleteFirstParameter(rest);
			localPath = CMD.getFirstParameter(rest);
		} catch (Exception ex) {
			System.err.println("Error message data: " + message);
			return;
		}
		
		// The tag is consumed here: its local path moves from pathTagList to uploadedPaths, and a
		// monitor client is registered before the path check below. Those entries stay in place if
		// that check fails.
		int targetServiceID = this.api.getActiveThreadID(this.broadcastNode);
		String sendPath = this.pathTagList.get(tag);
		this.pathTagList.remove(tag);
		this.uploadedPaths.add(sendPath);
		MonitorClient monitorClient = new MonitorClient(null, sendPath, destPath, this, this.eventSubscriber, false);
		this.monitorClients.add(monitorClient);
		int index = -1;
		// The home part is whatever comes before "local folder/file name" in the send path. For
		// example, "/home/u/docs/a.txt" with local folder "docs" finds "docs/a.txt" at index 8, so
		// homePath is "/home/u/". An index of 0 or -1 is rejected.
		String relativePath = FileSupport.getNameFromPath(sendPath);
		relativePath = localPath + "/" + relativePath;
		if ((index = sendPath.indexOf(relativePath)) <= 0) {
			System.err.println("Error upload: path( " + sendPath + " ) local path( " + relativePath + ")");
			return;
		}
		String homePath = sendPath.substring(0, index);
		this.fileTransferApi.sendFile(targetServiceID, sendPath, homePath, destPath, monitorClient, true, 1);
	}

	/**
	 * Returns true only when a new request was broadcast. The loop checks only the first monitor
	 * client with the same source path and destination folder. If that client's event destination
	 * is among the subscriber's current events, the download counts as busy. Otherwise the client
	 * is removed and queueing goes on.
	 */
	private boolean queueDownload(FolderVirtual folder, String pathSystem, String fileName, String folderPath, String destFolder, String folderTag) {
		int busy = 0;
		MonitorClient monitorClient = null;
		// A matching client still listed among the active events means the download is already running.
		for (int j = 0; j < this.monitorClients.size(); j++) {
			monitorClient = (MonitorClient)this.monitorClients.get(j);
			if ((!pathSystem.equals(monitorClient.getPathSystem())) || (!destFolder.equals(monitorClient.getPathDest()))) continue;
			boolean found = false;
			FileEvent fileEvent = monitorClient.getFileEvent();
			if (fileEvent != null) {
				int l = 0;
				while (l < this.eventSubscriber.size()) {
					FileEvent event = this.eventSubscriber.get(l);
					String destinationPath = fileEvent.getDestinationPath();
					if (fileEvent.getDestinationPath().equals(event.getDestinationPath())) {
						found = true;
						break;
					}
					l++;
				}
			}
			if (found) {
				busy = 1;
				break;
			}
			this.monitorClients.remove(monitorClient);
			break;
		}
		if (busy != 0) return false;
		if (this.eventSubscriber == null) initSubscriber();
		if (this.fileTransferApi == null) this.fileTransferApi = ((FileTransferAPI)this.api.accessPeerNodeAPI("File Transfer"));
		int threadId = this.api.getActiveThreadID(this.broadcastNode);
		// The joined destination must resolve inside destFolder, and it must not already be
		// registered with the transfer API. Either failure logs and returns false without adding a
		// monitor client.
		String destPath = destFolder + "/" + fileName;
		if (!isInsideFolder(destFolder, destPath)) {
			System.err.println("Error download: path( " + pathSystem + " ) dest path( " + destPath + ")");
			return false;
		}
		if (this.fileTransferApi.hasRegisteredFile(destPath)) {
			System.err.println("hasRegisteredFile: " + pathSystem);
			return false;
		}
		MonitorClient newClient = new MonitorClient(folder, pathSystem, destFolder, this, this.eventSubscriber, true);
		this.monitorClients.add(newClient);
		// The transfer API gets the destination folder under the tag "%%" + source path + "%%",
		// and the destination file is registered with the new monitor client before the request is
		// sent.
		String virtualTag = "%%" + pathSystem + "%%";
		this.fileTransferApi.addVirtual(threadId, virtualTag, destFolder);
		this.fileTransferApi.registerFile(destPath, newClient);
		String message = pathSystem + "<#/:\\#>" + folderPath + "<#/:\\#>" + folderTag + "<#/:\\#>" + virtualTag + "<#/:\\#>";
		this.messageSender.setBroadcastMessage(CMD.S_ADD_DOWNLOAD_FILE + message);
		return true;
	}

	/**
	 * Compares canonical paths, and a separator is added to the base so that "/a/bc" doesn't count
	 * as inside "/a/b". For example, folder "/d" and path "/d/../e/x" resolve to "/e/x", which
	 * gives false. An IOException also gives false.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if (!base.endsWith(File.separator)) base = base + File.separator;
			return target.startsWith(base);
		} catch (IOException ex) {
			return false;
		}
	}

	public FolderVirtual getRoot(){
		return this.rootFolder;
	}
	
	/**
	 * Clears the root's children and leaves openedFolder null until rootUpdated answers.
	 * remoteFolder points at the root so the reply's children attach there.
	 */
	final void resetToRoot() {
		this.listTable.clearSelection();
		this.rootFolder.clearChildren(true);
		this.openedFolder = null;
		this.remoteFolder = this.rootFolder;
		String message = CMD.S_GET_ROOT_FOLDER;
		this.messageSender.setBroadcastMessage(message);
	}

	/**
	 * Upload is enabled when the view reports an upload path, and download is enabled when it
	 * accepts the current selection.
	 */
	public void setToolIconStatus(){
		this.uploadButton.setEnabled(this.viewFiles.getUploadPath() != null);
		this.downloadButton.setEnabled(this.viewFiles.isSelectItemsOkForDownload());
	}

	/**
	 * The wait cursor is set after setUpdateRemoteView has reset the cursor, and only when the
	 * parent has no children yet to show.
	 */
	public void backToParentDirectory(FolderVirtual folder){
		this.openedFolder = folder.getParent();
		setUpdateRemoteView(false, true);
		this.pathIndex = 0;
		if (this.openedFolder.getChildList().size() < 1)
			this.frame.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Walks from the opened folder up to the root, leaving the root out, and inserts at the front
	 * so the entry nearest the root comes first. For example, root > A("/s/A") > B("/s/A/B") gives
	 * names ["/s/A","/s/A/B"] and labels ["A","B"]. An opened search folder gives one entry, its
	 * own name.
	 */
	final void updatePathChain() {
		this.pathNames.removeAllElements();
		this.pathLabels.removeAllElements();
		FolderVirtual folder = this.openedFolder;
		if (folder == null) return;
		if (folder.isSearchFolder()){
			String name = folder.getVirtualName();
			this.pathNames.add(0, name);
			this.pathLabels.add(0, name);
		} else{
			while (!folder.isRoot()) {
				String name = folder.getVirtualName();
				if (folder.isSearchFolder()){
					this.pathNames.add(0, name);
					this.pathLabels.add(0, name);
				} else{
					String pathSystem = folder.getPathSystem();
					folder.getRemotePath(true);
					this.pathNames.add(0, pathSystem);
					this.pathLabels.add(0, name);
				}
				folder = folder.getParent();
			}
		}
		int count;
		// Each chain element gets its index j, which comes back to pathButtonClick and is used to
		// read pathNames.
		ChainString[] chain = new ChainString[count = this.pathNames.size()];
		for (int j = 0; j < count; j++) {
			String path = (String)this.pathNames.get(j);
			String label = (String)this.pathLabels.get(j);
			chain[j] = new ChainString(this.chainPath, label, path, j);
		}
		this.chainPath.setChain(chain);
		this.chainPanel.updateUI();
	}

	private void openFolder(FolderVirtual folder) {
		this.openedFolder = folder;
		setUpdateRemoteView(false, true);
	}

	/**
	 * A negative index means the root. If normalization returns null, the search folder is opened.
	 * "<$$$back>" takes the first child of the opened folder as the entry to go back from. Other
	 * paths are matched against the current folder and its ancestors, and the root is opened when
	 * none matches.
	 */
	public void pathButtonClick(int index) {
		String path = "<$$$root>";
		if (index >= 0){
			path = (String)this.pathNames.get(index);
			path = FileSupport.normalize(path);
		}
		FolderVirtual currentFolder = this.openedFolder;
		FolderVirtual targetFolder = this.rootFolder;
		this.viewFiles.clearSelection();
		this.viewFiles.clearEditingName();
		if (path == null) {
			if (this.searchFolder != null) openFolder(this.searchFolder);
			return;
		}
		if (path.equals("<$$$root>")) {
			this.viewFiles.clearSelection();
			this.openedFolder = this.rootFolder;
			setUpdateRemoteView(false, true);
			this.pathIndex = 0;
			return;
		}
		if (path.equals("<$$$back>")) {
			this.viewFiles.clearSelection();
			Vector childList = this.openedFolder.getChildList();
			backToParentDirectory((FolderVirtual)childList.get(0));
			return;
		}
		FolderVirtual folder = currentFolder;
		if (!folder.isSearchFolder()){
			while (!folder.isRoot()) {
				String folderPath = "";
				if (folder.isSearchFolder())
					folderPath = folder.getVirtualName(); else
					folderPath = FileSupport.normalize(folder.getPathSystem());
				if ((folderPath != null) && (folderPath.compareTo(path) == 0)) {
					targetFolder = folder;
					break;
				}
				folder = folder.getParent();
			}
		} else{
			// Inside a search folder, a click on the search-result label does nothing. Any other
			// path falls through to the root, which is the default target.
			if (path.equals(this.iND.IDS_FTP_SEARCH_RESULT)) return;
		}
		openFolder(targetFolder);
		this.pathIndex = 0;
		if (targetFolder.getChildList().size() < 1)
			this.frame.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Creates a folder node of type FOLDER with the given name, path, parent and upload flag.
	 */
	public FolderVirtual createEmptyChildFolder(FolderVirtual parent, String name, String pathSystem, boolean canUpload) {
		FolderVirtual folder = new FolderVirtual();
		folder.setVirtualName(name);
		folder.setPathSystem(pathSystem);
		folder.setPathType(FileTypeList.FOLDER);
		folder.setCanUpload(canUpload);
		folder.setParent(parent);
		return folder;
	}

	/**
	 * Finds the top-level folder with exactly this path and returns it, or takes the first one
	 * whose path is followed by "/" in it. For example, top "/s" and path "/s/a/b" build empty
	 * nodes "/s/a" and "/s/a/b" with the top folder's upload flag, after its children are cleared,
	 * and return the deepest. It returns null when no top-level folder contains the path.
	 */
	public FolderVirtual getAbsoluteFolder(FolderVirtual folder) {
		String pathSystem = folder.getPathSystem();
		FolderVirtual baseFolder = null;
		Vector childList = this.rootFolder.getChildList();
		for (int j = 0; j < childList.size(); j++){
			FolderVirtual child = (FolderVirtual)childList.get(j);
			if (!child.isFolder()) continue;
			if (pathSystemEquals(pathSystem, child)) {
				return child;
			}
			String rest = "";
			if (pathSystem.startsWith(child.getPathSystem())) rest = pathSystem.substring(child.getPathSystem().length());
			if (!rest.startsWith("/")) continue;
			baseFolder = child;
			break;
		}
		if (baseFolder == null) return null;
		String basePath = baseFolder.getPathSystem();
		baseFolder.clearChildren(true);
		String subPath = pathSystem.substring(basePath.length());
		String currentPath = basePath;
		FolderVirtual currentFolder = baseFolder;
		// Rebuild the empty folder chain below the top-level share.
		StringTokenizer tokenizer = new StringTokenizer(subPath, "/");
		while (tokenizer.hasMoreTokens()) {
			String name = tokenizer.nextToken();
			currentPath = currentPath + "/" + name;
			currentFolder = createEmptyChildFolder(currentFolder, name, currentPath, baseFolder.isCanUpload());
		}
		return currentFolder;
	}

	private static boolean pathSystemEquals(String pathSystem, FolderVirtual child) {
		return pathSystem.equals(child.getPathSystem());
	}

	/**
	 * A folder that still has children after the optional clear is shown at once. Search folders
	 * never send a request, and the root goes through resetToRoot. Other folders get a back entry
	 * and at most one directory request until folderUpdated arrives. A null path returns before
	 * the wait cursor is set.
	 */
	public void openRemoteDirectory(FolderVirtual folder, boolean keepChildren, boolean clearAll) {
		this.remoteFolder = folder;
		if (!keepChildren) this.remoteFolder.clearChildren(clearAll);
		if (this.remoteFolder.getChildCount() > 0) {
			this.openedFolder = this.remoteFolder;
			setUpdateRemoteView(false, true);
			this.pathIndex = 0;
			return;
		}
		if (this.remoteFolder.isSearchFolder())
			return;
		if (this.remoteFolder.isRoot()) {
			resetToRoot();
		} else {
			String pathSystem = null;
			this.remoteFolder.addBackFolderChild();
			if (!this.remoteRequestSent) {
				pathSystem = this.remoteFolder.getPathSystem();
				if (pathSystem == null) return;
				String message = CMD.S_GET_DIRECTORY_CHILDREN + this.rootFolder.getRemotePath(pathSystem);
				this.messageSender.setBroadcastMessage(message);
			}
			this.remoteRequestSent = true;
		}
		this.frame.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Only asks the remote side for the folder's files to download. No local state changes here.
	 */
	public void addFolderToDownloadTransfer(FolderVirtual folder) {
		String pathSystem = folder.getPathSystem();
		String message = CMD.S_GET_DIRECTORY_DOWNLOAD_FILES + pathSystem;
		this.messageSender.setBroadcastMessage(message);
	}

	/**
	 * Single files go into the home folder with tag "0" and the parent part of their path as
	 * folder path. The downloading mark is set only when queueDownload accepted the request, but
	 * the list is redrawn either way.
	 */
	public void addFileToDownloadTransfer(FolderVirtual folder) {
		String pathSystem = folder.getPathSystem();
		pathSystem = FileSupport.normalize(pathSystem);
		boolean queued = queueDownload(folder, pathSystem, folder.getVirtualName(), FileSupport.stripPath(pathSystem), this.homeFolderPath, "0");
		if (queued) folder.setDownloading(true);
		refreshListView();
	}

	/**
	 * Clears the opened folder, flips its stored sort direction and reopens it. When it is the
	 * search folder, the last search is sent again: the whole tree if searchCompleted, the stored
	 * folder if searchPathSystem is set, and otherwise the saved searchResults list. This relies
	 * on activeSearchName having been set by startSearch.
	 */
	public void refreshRemoteDirectory() {
		this.viewFiles.clearSelection();
		this.openedFolder.clearChildren(false);
		this.openedFolder.setSortedDown(!this.openedFolder.isSortedDown());
		openRemoteDirectory(this.openedFolder, false, false);
		if (( this.openedFolder != null) && (this.openedFolder.isSearchFolder())){
			String searchText;
			if (this.activeSearchName.length() > 0){
				searchText = this.activeSearchName;
				if (this.searchFolder == null)
					this.rootFolder.addSearchFolder(this.iND.IDS_FTP_SEARCH_RESULT);
				this.searchFolder = this.rootFolder.getSearchFolder();
				if (this.searchFolder != null) {
					this.searchFolder.clearChildren(true);
					this.searchFolder.addBackFolderChild();
					this.frame.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					String message = CMD.S_INIT_SEARCH;
					this.messageSender.setBroadcastMessage(message);
					message = CMD.S_SET_SEARCH_NAME;
					message = message + searchText;
					this.messageSender.setBroadcastMessage(message);
					if (this.searchCompleted){
						message = CMD.S_ROOT_SEARCH;
						message = message + searchText;
						this.messageSender.setBroadcastMessage(message);
					} else {
						if (this.searchPathSystem != null){
							message = CMD.S_ADD_SEARCH_FOLDER;
							message = message + this.searchPathSystem;
							this.messageSender.setBroadcastMessage(message);
							this.remoteFolder = this.searchFolder;
							this.openedFolder = this.searchFolder;
							setUpdateRemoteView(false, true);
							Toolbox.invokeAndWait(this.refreshTask);
							this.viewFiles.clearSelection();
							message = CMD.S_START_SEARCH;
							this.messageSender.setBroadcastMessage(message);
							return;
						}
						this.viewFiles.broadcastSearchList(this.searchResults);
						this.remoteFolder = this.searchFolder;
						this.openedFolder = this.searchFolder;
						setUpdateRemoteView(false, true);
						Toolbox.invokeAndWait(this.refreshTask);
						this.viewFiles.clearSelection();
						message = CMD.S_START_SEARCH;
						this.messageSender.setBroadcastMessage(message);
                    }
				}
			}
		}
	}

	/**
	 * Recurses into subfolders and builds the relative folder path on the way. For example,
	 * dropping "docs" that contains "docs/img/a.png" queues the file with folder path "docs/img".
	 * A missing directory, or a null from listFiles, ends that branch.
	 */
	private void addFilesFromDirectory(File directory, String folderPath){
		if (!directory.exists()) return;
		File[] files = directory.listFiles();
		if (files == null) return;
		for (int i = 0; i < files.length; i++) {
			String filePath = files[i].getAbsolutePath();
			filePath = FileSupport.normalize(filePath);
			if (files[i].isFile())
				queueUploadFile(filePath, folderPath);
			 else{
				String subFolderPath = folderPath + "/" + files[i].getName();
				addFilesFromDirectory(files[i], subFolderPath);
			}
		}
	}

	private void queueFileForUpload(File file, String folderPath){
		String filePath = file.getAbsolutePath();
		filePath = FileSupport.normalize(filePath);
		queueUploadFile(filePath, folderPath);
	}

	/**
	 * Needs openedFolder to be non-null.
	 */
	public boolean isDropOkForUpload(){
		return this.openedFolder.isCanUpload();
	}

	/**
	 * The new child becomes remoteFolder, so the attribute replies that follow are attached under
	 * this search-result folder.
	 */
	public void addSearchFolderPath(String path) {
		if (this.searchFolder == null) return;
		Vector childList = this.searchFolder.getChildList();
		FolderVirtual folder = new FolderVirtual();
		path = FileSupport.normalize(path);
		folder.setVirtualName(FileSupport.getNameFromPath(path));
		folder.setPathSystem(path);
		folder.setParent(this.searchFolder);
		childList.add(folder);
		this.remoteFolder = folder;
	}

	public void searchFinished() {
		if (this.searchFolder == null) return;
		this.openedFolder = this.searchFolder;
		this.fileTypeList.setFolderIcons(this.openedFolder);
		setUpdateRemoteView(false, true);
	}

	/**
	 * Entries that aren't File objects are skipped. Loose files get an empty folder path, and
	 * directories start with their own name as folder path.
	 */
	public void addFilesToUpload(List list){

		this.uploadPath = this.viewFiles.getUploadPath();
		if (this.uploadPath == null) return;
		this.uploadPath = FileSupport.normalize(this.uploadPath);
		for (int i = 0; i < list.size(); i++){
			Object item;
			File file;
			if (!((item = list.get(i)) instanceof File)) continue;
			file = (File)item;
			if (file.isFile())
				queueFileForUpload(file, "");
			 else
				addFilesFromDirectory(file, file.getName());
		}
	}

	public void doRenameSelectFolder(){
		this.viewFiles.doRenameSelectFolder();
	}

	/**
	 * The wait cursor stays until a later redraw resets it.
	 */
	public void doDeleteSelectFolder(){
		this.frame.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.viewFiles.doDeleteSelectFolder();
	}

	public void doCreateNewFolder(){
		this.frame.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.viewFiles.doCreateNewFolder();
	}

	/**
	 * The picker returns null when cancelled. Chosen files are queued with an empty folder path,
	 * and chosen directories are walked with their name as root, the same way as drag-and-drop.
	 */
	public void folderUploadToolClick(){
		if (!this.uploadButton.isEnabled()) return;
		this.uploadPath = this.viewFiles.getUploadPath();
		if (this.uploadPath == null) return;
		this.uploadPath = FileSupport.normalize(this.viewFiles.getUploadPath());
		int windowReference = this.skinApi.getWindowReference(2);
		String[] filters = { this.skinApi.getSkin().findStringTableEntry("ft.all.files"), "*.*" };
		String[] fileNames;
		if ((fileNames = this.skinApi.getUtility().getOpenFileName(windowReference, this.frame.getFrame(), "Select file(s) to transfer", "", "", filters, 0, true, true)) == null) return;
		File file;
		for (int j = 0; j < fileNames.length; j++){
			file = new File(fileNames[j]);
			if (file.isFile())
				queueFileForUpload(file, "");
			 else
				addFilesFromDirectory(file, file.getName());
		}
	}
 
	public void setViewIcon(Icon icon) {
		this.viewToggleButton.setIcon(icon);
		applySortState();
	}

	/**
	 * Removes the monitor client, and then removes the send path from uploadedPaths both as it is
	 * and with a leading "/". Events without a send path stop after the client removal.
	 */
	public void removeFileEvent(MonitorClient client, FileEvent event) {
		this.monitorClients.remove(client);
		String sendPath;
		if ((sendPath = event.getSendPath()) == null) return;
		this.uploadedPaths.remove(sendPath);
		String slashedPath = "/" + sendPath;
		this.uploadedPaths.remove(slashedPath);
		refreshOpenedFolderIfNeeded();
		if (this.fileTransferApi == null) this.fileTransferApi = ((FileTransferAPI)this.api.accessPeerNodeAPI("File Transfer"));
		refreshListView();
	}

	public void setIconsServerDataType(boolean value){
		this.iconsServerDataType = value;
	}
	
	public void setIconsServerDataSize(boolean value){
		this.iconsServerDataSize = value;
	}
	
	/**
	 * The subscriber itself is made later by initSubscriber, which the pending flag leaves for
	 * refreshTask. Folder icons are refreshed only when both this id and the thread id are
	 * non-empty.
	 */
	public void initFileEventSubscriber(String id){
		this.subscriberId = id;
		this.subscriberPending = true;
		if ((this.subscriberId.length() > 0) && (this.clientThreadId.length() > 0)) {
			this.fileTypeList.setFolderIcons(this.openedFolder);
		}
		Toolbox.invokeAndWait(this.refreshTask);
	}

	/**
	 * Returns without a subscriber while the transfer API is unavailable or the id is empty. The
	 * id must parse as an integer.
	 */
	final void initSubscriber(){
		if (this.fileTransferApi == null) this.fileTransferApi = ((FileTransferAPI)this.api.accessPeerNodeAPI("File Transfer"));
		if (this.fileTransferApi == null) return;
		if (this.subscriberId.length() < 1) return;
		this.eventSubscriber = this.fileTransferApi.addSubscriber(Integer.parseInt(this.subscriberId), this.eventsPanel, this.iND.IDS_FTP_NO_ACTIVE_FILE_TRANSFER);
		if (this.eventSubscriber != null) {
			// Drop events that belong to other clients.
			int removed;
			// Removing an event shifts the indices, so each pass stops after one removal and the
			// scan starts over. The loop ends after a full pass that keeps every event.
			do {
				removed = 0;
				for (int i = 0; i < this.eventSubscriber.size(); i++) {
					FileEvent event = this.eventSubscriber.get(i);
					if (isClientActiveEvent(event)) continue;
					this.eventSubscriber.removedEvent(event);
					this.eventSubscriber.revalidate();
					removed = 1;
					break;
				}
			} while (removed != 0);
		}
		
		if (this.eventSubscriber == null) return;
		// The splitter is placed so that the events pane is one event row plus 2 pixels tall.
		int eventHeight = this.eventSubscriber.getEventHeight() + 2;
		InstanceSplitter splitter;
		splitter = (InstanceSplitter)this.frame.getSkinContentPane().findComponent("FTCLNT.Splitter." + this.clientId, InstanceSplitter.class);

		splitter.setDividerLocation(splitter.getHeight() - eventHeight);
		splitter.setBorder(null);
		this.eventSubscriber.revalidate();
		this.subscriberPending = false;
	}
	
	/**
	 * With the size flag set, the icon is only stored and the method waits for the next call.
	 * Otherwise the stored and new icons are passed on together, and clearing iconUpdatePending
	 * lets requestServerIcons send the next request.
	 */
	public void updateImage(ImageIcon icon) {
		if (this.iconsServerDataSize){
			this.serverIcon = icon;
			return;
		}
		this.fileTypeList.updateServerIcons(this.serverIcon, icon, this.iconsServerDataType);
		this.iconUpdatePending  = false;
		this.updateTableGUI();
	}
	
	/**
	 * A non-numeric count throws NumberFormatException to the caller.
	 */
	public void setLevelFilesCount(String count){
		this.levelFilesCount = Integer.parseInt(count);
	}

	public void setNeedRefreshFlag(boolean value){
		this.needRefresh = value;
		this.pathIndex = 0;
	}

	/**
	 * No refresh while any child is downloading or a directory request is outstanding. There is
	 * also none while uploads are pending and the opened folder has exactly levelFilesCount + 1
	 * children, e.g. 4 and 5.
	 */
	final void refreshOpenedFolderIfNeeded(){
		if (this.openedFolder == null) return;
		Vector childList = this.openedFolder.getChildList();
		if (FolderVirtual.isAnyChildTreeDoDownload(childList)) return;
		if (this.remoteRequestSent) return;
		if ((this.uploadedPaths.size() > 0) && (this.levelFilesCount + 1 == childList.size())) return;
		this.needRefresh = false;
		refreshRemoteDirectory();
	}

	final void saveHomePath(){
		this.api.setInstanceData("service.file.home.path", this.homeFolderPath, false);
	}
	
	/**
	 * Opens and closes the file to test that it can be read. Any exception gives false.
	 */
	static boolean canOpenFile(String path) {
		try {
			new FileInputStream(path).close();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	public void parseAction(InstanceQuery query, String[] args, int state){
	}
	
	/**
	 * A menu item's id of 0 or more is treated as a path-chain index.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() instanceof InstanceMenuItem) {
			InstanceMenuItem menuItem = (InstanceMenuItem)event.getSource();
			int menuItemId;
			if ((menuItemId = this.api.skin.getSkin().skinMenu.getMenuItemID(menuItem)) >= 0) this.pathButtonClick(menuItemId);
		}
	}

	/**
	 * Clears the flag whatever value is passed and always returns false. The other static reset
	 * helpers follow the same pattern.
	 */
	static boolean resetFirstLoad(FTPLayout layout, boolean value) {
		layout.firstLoad = false;
		return false;
	}

	// Builds the client's components from the loaded skin and starts the refresh timer.
	static void initLayout(FTPLayout layout) {
		layout.initMacFile("//test.txt");
		layout.fileTypeList = new FileTypeList(layout.api);
		layout.iND = new IND(layout.skinApi.getSkin());
		layout.fileEventsStatus = new FileEventsStatus(layout.skinApi.getSkin());
		// These width constants come from the skin's string table and are written to the static
		// fields shared by all clients.
		hideDownloadFolderButtonWidth = layout.iND.getIntConstant("HIDE_DOWNLOAD_FOLDER_BUTTON_WIDTH");
		hideSelectDownloadFolderWidth = layout.iND.getIntConstant("HIDE_SELECT_DOWNLOAD_FOLDER_WIDTH");
		hideResetDownloadFolderWidth = layout.iND.getIntConstant("HIDE_RESET_DOWNLOAD_FOLDER_WIDTH");
		// Each component name ends with this client's id, matching the suffix used when the
		// template was added in the constructor.
		layout.viewToggleButton = (InstanceButton)layout.frame.getSkinContentPane().findComponent("FTCLNT.Button.View.Toggle." + layout.clientId, InstanceButton.class);
		layout.viewSelectButton = (InstanceButton)layout.frame.getSkinContentPane().findComponent("FTCLNT.Button.View.Select." + layout.clientId, InstanceButton.class);
		layout.uploadButton = (InstanceButton)layout.frame.getSkinContentPane().findComponent("FTCLNT.Button.Upload." + layout.clientId, InstanceButton.class);
		layout.downloadButton = (InstanceButton)layout.frame.getSkinContentPane().findComponent("FTCLNT.Button.Download." + layout.clientId, InstanceButton.class);
		layout.downloadFolderButton = (InstanceButton)layout.frame.getSkinContentPane().findComponent("FTCLNT.Button.DownloadFolder." + layout.clientId, InstanceButton.class);
		layout.selectDownloadFolderButton = (InstanceButton)layout.frame.getSkinContentPane().findComponent("FTCLNT.Button.Select.DownloadFolder." + layout.clientId, InstanceButton.class);
		layout.resetDownloadFolderButton = (InstanceButton)layout.frame.getSkinContentPane().findComponent("FTCLNT.Button.Reset.DownloadFolder." + layout.clientId, InstanceButton.class);
		layout.downloadFolderLabel = (InstanceLabel)layout.frame.getSkinContentPane().findComponent("FTCLNT.Label.DownloadFolder." + layout.clientId, InstanceLabel.class);
		layout.downloadFolderButton.setHorizontalAlignment(SwingConstants.LEFT);
		layout.listTable = (InstanceTable)layout.frame.getSkinContentPane().findComponent("FTCLNT.Table.List." + layout.clientId, InstanceTable.class);
		layout.listTable.setBorder(null);
		layout.iconsTable = (InstanceTable)layout.frame.getSkinContentPane().findComponent("FTCLNT.Table.Icons." + layout.clientId, InstanceTable.class);
		layout.iconsTable.setBorder(null);
		InstanceSplitter splitter = (InstanceSplitter)layout.frame.getSkinContentPane().findComponent("FTCLNT.Splitter." + layout.clientId, InstanceSplitter.class);
		// The events pane starts 90 pixels tall until initSubscriber resizes it to the event row
		// height.
		splitter.setDividerLocation(splitter.getHeight() - 90);
		splitter.setBorder(null);
		splitter.setResizeWeight(1.0);
		layout.eventsPanel = (InstancePanel)layout.frame.getSkinContentPane().findComponent("FTCLNT.Events.Panel." + layout.clientId, InstancePanel.class);
		layout.eventsPanel.setBorder(null);
		InstancePanel listPanel = (InstancePanel)layout.frame.getSkinContentPane().findComponent("FTCLNT.Panel.List." + layout.clientId, InstancePanel.class);
		layout.panelIcons = (InstancePanel)layout.frame.getSkinContentPane().findComponent("FTCLNT.Panel.Icons." + layout.clientId, InstancePanel.class);
		layout.panelIcons.setLayout(new BorderLayout());
		layout.iconsTable.getFrameComponent().setSkinBounded(false);
		Container tableParent = layout.iconsTable.getParent();
		// The icons table's scroll pane sits two levels above it, and its skin bounds are turned
		// off so that ViewIconsLayout can size it.
		InstanceScrollPane scrollPane = (InstanceScrollPane)tableParent.getParent();
		scrollPane.getFrameComponent().setSkinBounded(false);
		layout.panelIcons.getFrameComponent().setSkinBounded(false);
		layout.panelIcons.getParent().setLayout(new ViewIconsLayout(layout.iconsTable.getTableHeader()));
		layout.chainPanel = (InstancePanel)layout.frame.getSkinContentPane().findComponent("FTCLNT.Panel.Chain." + layout.clientId, InstancePanel.class);
		layout.chainPath = new ChainPath(layout.skinApi, layout, layout.chainPanel);
		layout.viewFiles = new ViewFiles(layout.api, layout, layout.rootFolder, layout.listTable, layout.iconsTable);
		layout.listTableModel = new RemoteTableModel(layout.fileTypeList, layout.listTable, layout.api, layout.rootFolder, layout.iND, false);
		layout.iconsTableModel = new RemoteTableModel(layout.fileTypeList, layout.listTable, layout.api, layout.rootFolder, layout.iND, true);
		layout.viewFiles.createIconPanel(layout.iconsTableModel, layout.panelIcons, layout.messageSender);
		layout.viewFiles.createListPanel(layout.listTableModel, listPanel, layout.messageSender);
		// The root is made current before drop targets and buttons are wired, so handlers that
		// read openedFolder find it non-null.
		layout.openedFolder = layout.rootFolder;
		layout.listTable.setDropTarget(new FileDropTargetUpload(layout, layout.viewFiles));
		listPanel.setDropTarget(new FileDropTargetUpload(layout, layout.viewFiles));
		// The home path comes from instance data first, and then from the first line of
		// "path_download.txt" in the account's ftp folder, read as UTF-8. An empty file gives null
		// from readLine.
		String homePath = (String)layout.api.getInstanceData("service.file.home.path");
		if (homePath == null) {
			// Fall back to the download path stored in the account's ftp file.
			String ftpPath = layout.api.getAccountPath() + "ftp";
			String pathFile = ftpPath + "/" + "path_download.txt";
			if (canOpenFile(pathFile)) {
				FileInputStream stream = null;
				try {
					stream = new FileInputStream(pathFile);
					BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF8"));
					homePath = reader.readLine();
				} catch (Exception ex) {
				} finally {
					StreamUtil.close(stream);
				}
			}
		}
		// A stored path that is no longer a directory is dropped, so the default "files" folder is
		// created and saved instead.
		if (homePath != null) {
			File homeDirectory = new File(homePath);
			if (!homeDirectory.isDirectory()) {
				homePath = null;
			} else {
				layout.api.setInstanceData("service.file.home.path", homePath, false);
			}
		}
		if (homePath == null) {
			layout.createFilesDirectory();
			layout.saveHomePath();
		}
		// Read back from instance data, so the value saved by whichever branch ran above is the
		// one used.
		layout.homeFolderPath = (String)layout.api.getInstanceData("service.file.home.path");
		layout.setHomePath(layout.homeFolderPath);
		layout.updatePathChain();
		layout.panelIcons.getParent().addComponentListener(new ResizeListener(layout));
		layout.resetDownloadFolderButton.addActionListener(new ReloadFolderListener(layout));
		layout.selectDownloadFolderButton.addActionListener(new LayoutActionListener(layout));
		layout.downloadFolderButton.addActionListener(new ExploreDirectoryListener(layout));
		layout.downloadButton.addActionListener(new DownloadActionListener(layout));
		layout.uploadButton.addActionListener(new FolderUploadActionListener(layout));
		layout.viewSelectButton.addActionListener(new ReloadActionListener(layout));
		layout.viewToggleButton.addActionListener(new ToggleViewTypeListener(layout));
		layout.viewFiles.showRemoteView();
		// Sends the root request. The timer then calls FolderRefreshListener every 1000 ms until
		// closeClient stops it.
		layout.resetToRoot();
		layout.panelIcons.setFocusable(true);
		layout.panelIcons.setEnabled(true);
		FolderRefreshListener timerListener = new FolderRefreshListener(layout);
		layout.refreshTimer = new Timer(1000, timerListener);
		layout.refreshTimer.start();
		layout.messageSender.setBroadcastMessage(CMD.S_GET_SERVER_UID);
		layout.viewFiles.setViewType(ViewFiles.viewType);
	}

	static boolean resetScrollPending(FTPLayout layout, boolean value) {
		layout.scrollPending = false;
		return false;
	}

	static boolean resetRefreshListNeeded(FTPLayout layout, boolean value) {
		layout.refreshListNeeded = false;
		return false;
	}

	static boolean resetRefreshIconsNeeded(FTPLayout layout, boolean value) {
		layout.refreshIconsNeeded = false;
		return false;
	}

	static boolean resetSubscriberPending(FTPLayout layout, boolean value) {
		layout.subscriberPending = false;
		return false;
	}

	/**
	 * searchName must be non-null, and it is used up here. An existing search folder gets its date
	 * reset to now, and a new one is created otherwise. The first branch covers three cases: the
	 * search folder is open, nothing is selected, or the view's selection test fails. It searches
	 * the opened subfolder, or the whole tree when the root or the search folder is open. The
	 * other case broadcasts the opened folder's whole child list.
	 */
	static void startSearch(FTPLayout layout) {
		if (layout.searchName.length() > 0) {
			String searchText = layout.searchName;
			layout.activeSearchName = layout.searchName;
			layout.searchCompleted = false;
			layout.searchPathSystem = null;
			layout.searchName = null;
			if (layout.searchFolder == null) {
				layout.rootFolder.addSearchFolder(layout.iND.IDS_FTP_SEARCH_RESULT);
			} else {
				layout.searchFolder.setFileDate(System.currentTimeMillis());
			}
			layout.searchFolder = layout.rootFolder.getSearchFolder();
			if (layout.searchFolder != null) {
				layout.searchFolder.clearChildren(true);
				layout.searchFolder.addBackFolderChild();
				layout.frame.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				layout.messageSender.setBroadcastMessage(CMD.S_INIT_SEARCH);
				layout.messageSender.setBroadcastMessage(CMD.S_SET_SEARCH_NAME + searchText);
				int selectedCount = layout.viewFiles.getSelectedItemsCount();
				boolean searchFolderSelected = layout.viewFiles.isSearchFolderSelected(layout.openedFolder);
				// The open folder stays current until the request is queued, because its path is
				// read for a subfolder search.
				if (layout.openedFolder.isSearchFolder() || selectedCount < 1 || !searchFolderSelected) {
					if (!layout.openedFolder.isRoot() && !layout.openedFolder.isSearchFolder()) {
						// Search inside the opened folder.
						String folderPath = FileSupport.normalize(layout.openedFolder.getPathSystem());
						layout.messageSender.setBroadcastMessage(CMD.S_ADD_SEARCH_FOLDER + folderPath);
						layout.searchPathSystem = folderPath;
						layout.remoteFolder = layout.searchFolder;
						layout.openedFolder = layout.searchFolder;
						layout.setUpdateRemoteView(false, true);
						Toolbox.invokeAndWait(layout.refreshTask);
						layout.viewFiles.clearSelection();
						layout.messageSender.setBroadcastMessage(CMD.S_START_SEARCH);
						return;
					}
					layout.viewFiles.clearSelection();
					layout.remoteFolder = layout.searchFolder;
					layout.openedFolder = layout.searchFolder;
					layout.setUpdateRemoteView(false, true);
					Toolbox.invokeAndWait(layout.refreshTask);
					// Marks a whole-tree search so refreshRemoteDirectory can repeat it with the
					// same command.
					layout.searchCompleted = true;
					layout.messageSender.setBroadcastMessage(CMD.S_ROOT_SEARCH + searchText);
					return;
				}
				// Search within the selected items.
				layout.searchResults.removeAllElements();
				Vector childList = layout.openedFolder.getChildList();
				layout.searchResults.addAll(childList);
				layout.viewFiles.broadcastSearchList(layout.openedFolder.getChildList());
				layout.remoteFolder = layout.searchFolder;
				layout.openedFolder = layout.searchFolder;
				layout.setUpdateRemoteView(false, true);
				Toolbox.invokeAndWait(layout.refreshTask);
				layout.viewFiles.clearSelection();
				layout.messageSender.setBroadcastMessage(CMD.S_START_SEARCH);
			}
		}
	}

	// Requests the next server icon once no transfers are running.
	static void requestServerIcons(FTPLayout layout) {
		// Only one request is in flight at a time: iconUpdatePending is set here and cleared in
		// updateImage. The extension list is used first, and when its first extension is empty no
		// request is sent. The exclusion list is read only when the extension list is empty, and
		// neither list is shortened here.
		if (layout.uploadedPaths.size() <= 0 && layout.monitorClients.size() <= 0) {
			if (layout.subscriberId.length() >= 1 && !layout.iconUpdatePending) {
				if (layout.fileTypeList.serverExtList.size() > 0) {
					String extension = (String)layout.fileTypeList.serverExtList.get(0);
					String path = (String)layout.fileTypeList.serverPathList.get(0);
					if (extension.length() > 0) {
						layout.iconUpdatePending = true;
						layout.messageSender.setBroadcastMessage(CMD.S_GET_FILE_ICONS_EXT + path);
					}
					return;
				}
				String exclusion;
				if (layout.fileTypeList.serverExclusionList.size() > 0
						&& (exclusion = (String)layout.fileTypeList.serverExclusionList.get(0)).length() > 0) {
					layout.iconUpdatePending = true;
					layout.messageSender.setBroadcastMessage(CMD.S_GET_FILE_ICONS_EXCL + exclusion);
				}
			}
			return;
		}
	}

	static boolean resetNeedRefresh(FTPLayout layout, boolean value) {
		layout.needRefresh = false;
		return false;
	}

	static void changeHomePath(FTPLayout layout, String path) {
		layout.setHomePath(path);
	}

	/**
	 * The folder browser returns null when cancelled. A chosen folder is normalized, its trailing
	 * slash is removed, and then it is shown and saved through setHomePath.
	 */
	static void browseHomePath(FTPLayout layout) {
		int windowReference = layout.skinApi.getWindowReference(2);
		String folder;
		if ((folder = layout.skinApi.getUtility().browseForFolder(windowReference, layout.frame.getFrame(), layout.iND.IDS_FTP_SELECT_FOLDER, layout.homeFolderPath)) != null) {
			layout.homeFolderPath = FileSupport.deleteLastSlash(FileSupport.normalize(folder));
			layout.setHomePath(layout.homeFolderPath);
		}
	}

}
