/*
 * Runs file transfers for a service: it feeds the transfer dialog and keeps track of the download
 * folder. queueTransferWithOptions builds a FileTransferTransaction and requests it under the
 * current tag and target. Completed requests come back through enqueueCompletedTransfer, which
 * batches them onto the event dispatch thread, where processTransfer registers each in
 * fileInfoTable (keyed by target Resolution) and adds a dialog row. Progress events from the
 * transfer library are queued in incomingEvents and drained on the event dispatch thread; each one
 * updates the row that findTransfer finds by local path. transferTag stays null until
 * setTransferTarget has run. destroy blocks new events and disposes the dialog and every
 * registered transfer.
 */
package qnext.external.services.common.gui;

import com.zalrelix.common.dialog.base.AbstractShowable;
import com.zalrelix.common.dialog.base.IHideListener;
import com.zalrelix.common.dialog.choosers.folder.FolderChooserDialog;
import com.zalrelix.common.dialog.overwrite.OverwriteDlg;
import com.zalrelix.common.dialog.overwrite.OverwriteItemFile;
import com.zalrelix.common.dialog.overwrite.OverwriteItemFileUnknown;
import com.zalrelix.common.dialog.util.DefaultExtensionFileFilter;
import com.zalrelix.skin.InstanceButton;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

import qnext.external.services.common.base.KBaseClient;
import qnext.external.services.common.context.app.AppContext;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.transfer.FileTransferTransaction;
import qnext.external.services.common.data.event.listener.Resolver;
import qnext.external.services.common.gui.table.model.SizeCell;
import qnext.external.services.common.gui.table.model.TransferException;
import qnext.external.services.common.gui.filetransferdialog.model.FileTransferItem;
import qnext.external.services.common.gui.filetransferdialog.FileTransferDialog;
import qnext.external.services.common.gui.filetransferdialog.FileTransferListener;
import qnext.external.services.common.gui.filetransferdialog.layout.FileTransferLayout;
import qnext.external.services.common.gui.filetransferdialog.state.TransferState;
import qnext.external.services.common.gui.skin.SkinLabels;
import qnext.external.services.common.network.filetransfer.KFileTransfer;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.lib.command.core.RequestBuilder;
import qnext.external.services.lib.core.session.Service;
import qnext.external.services.lib.core.util.FileNames;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.lib.files.paths.tags.Resolution;
import qnext.external.services.lib.files.paths.tags.TransferPath;
import qnext.peernode.transfer.FileEvent;
import qnext.peernode.transfer.FileEventSubscriber;
import qnext.services.api.BaseAPI;
import qnext.services.api.ClientAPI;
import qnext.services.api.IconAPI;
import qnext.services.api.SkinAPI;

public class FileTransferController implements FileTransferListener, KFileTransfer.TransferListener, Disposable {
    /**
     * Static, so shared by every controller; browseFolder starts from it, and chooseFolder and
     * FolderSelectListener.hidden replace it with the last folder picked.
     */
    private static File lastDirectory = FileSystemView.getFileSystemView().getDefaultDirectory();
    public static final boolean DEBUG_ENABLED = false;
    private static final boolean TRACE_ENABLED = false;

    protected final AppContext context;
    protected final FileTransferDialog fileTransferDialog;
    protected final KFileTransfer kFileTransfer;
    /**
     * Maps a target Resolution to its TransferInfo; every access synchronizes on the table itself.
     */
    protected final Hashtable fileInfoTable = new Hashtable();
    protected final Service service;
    protected final Context sessionHolder;
    protected final int clientId;
    protected Resolution currentTarget;
    /**
     * Built by setTransferTarget and passed with every request, so the library can tie incoming
     * files to the target registered under the same tag.
     */
    protected String transferTag;
    private static final String TAG_PREFIX = "DOVF";
    /**
     * Static and only ever incremented, so each setTransferTarget call on any controller gets a
     * new tag number.
     */
    private static int tagCounter;
    protected static String[] fileNames;
    protected static int MODE_NORMAL = 0;
    protected static int RESULT_ASK = -1;
    protected static int RESULT_SKIP = -2;
    protected static int RESULT_OVERWRITE = -3;
    protected static int RESULT_RENAME = -4;
    /**
     * Holds MODE_NORMAL or a remembered result code; resolveOverwrite returns any value other than
     * MODE_NORMAL without showing the dialog, until setTransferTarget or showDialog resets it.
     */
    protected int overwriteMode = MODE_NORMAL;

    // manages completed transfers pending for processing
    private final LinkedList pendingQueue = new LinkedList();

    // transfer events waiting to be handled on the event dispatch thread
    private final LinkedList incomingEvents = new LinkedList();

    /**
     * Guarded by the flushTask monitor; true from the moment a flush is handed to invokeLater
     * until it finishes, so a burst of completions causes only one scheduled flush.
     */
    private boolean flushScheduled;

    // save-as names keyed by duid
    private Hashtable saveAsNames = new Hashtable();

    private FileTransferLayout dialogHolder;
    private BaseAPI baseApi;
    private String currentFolder = null;
    private String instanceData;
    private FileEventSubscriber eventSubscriber;

    /**
     * Synchronized on the runnable itself, the same lock enqueueCompletedTransfer takes, so no
     * entry can be added while the queue is walked and cleared. A TransferException from one entry
     * is printed and the loop moves on to the next.
     */
    private final Runnable flushTask = new Runnable() {
        public synchronized void run() {
            for (final Object o : pendingQueue) {
                Object[] v = (Object[]) o;
                final FileTransferTransaction xfer = (FileTransferTransaction) v[0];
                final Resolution pt = (Resolution) v[1];

                try {
                    processTransfer(xfer, pt);
                } catch (TransferException e) {
                    e.printStackTrace();
                }
            }

            pendingQueue.clear();
            flushScheduled = false;
        }
    };

    public static final String PHOTOS_DIR = "photos";

    /**
     * Builds the dialog, looks up the transfer library, peer node and base API from the session
     * builder, then registers as the library's listener and subscriber. It also wires the three
     * folder buttons. If the transfer library is missing, it logs and dumps the builder
     * environment and carries on.
     */
    public FileTransferController(final AppContext context) {
        this.context = context;

        // skin plugin
        final SkinAPI skinAPI = context.getSkinAPI();

        // filetransfer ui
        this.dialogHolder = new FileTransferLayout();
        this.dialogHolder.getSkinSettings().setSkinApi(skinAPI);
        this.dialogHolder.getSkinSettings().setBundle(context.getResources().getBundle());

        this.fileTransferDialog = (FileTransferDialog) dialogHolder.create(FileTransferDialog.class);
        fileTransferDialog.jbInit(this, 2);

        // Starts with an empty path until setTransferTarget or chooseFolderTarget replaces it.
        this.currentTarget = new Resolution("");

        final RequestBuilder builder = context.getSessionContext().getBuilder();

        // file transfer library
        this.kFileTransfer = (KFileTransfer)builder.get(((Object)new KFileTransfer()).getClass());
        if(null == kFileTransfer){
            DebugLog.log("PSS: File transfer is not initialized!!!\nEnvironment:", DebugLog.LogLevel.ERROR, false);
            builder.dumpEnvironment();
        }
        // peernode core
        final KBaseClient peerNode = (KBaseClient)builder.get(KBaseClient.class);

        // basic common library
        this.baseApi = (BaseAPI) builder.get(BaseAPI.class);
        // The peer id becomes the owner of the event subscriber and of every tag registered in
        // setTransferTarget.
        this.clientId = peerNode.getPeerID();

        this.service = context.getService();

        this.sessionHolder = context.getSessionContext();

        // register with peernode
        kFileTransfer.setFileListener(this);

        String title = SkinLabels.getLabel(skinAPI, SkinLabels.FILE_TRANSFERS);
        // The subscriber's event list is what processTransfer scans for a receive already in
        // progress.
        eventSubscriber = kFileTransfer.addSubscriber(clientId, dialogHolder.getPanel(), title);
        eventSubscriber.revalidate();

        InstanceButton downloadFolderButton = dialogHolder.getDownloadFolderButton();
        downloadFolderButton.setHorizontalAlignment(SwingConstants.LEFT);
        downloadFolderButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // On the first click with no folder set, the photos folder is created and used.
                if (currentFolder == null)
                    currentFolder = ensurePhotosFolder(baseApi);

                if (currentFolder != null)
                    baseApi.exploreDirectory(currentFolder);
            }
        });

        dialogHolder.getSelectFolderButton().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The data is saved even if the browse was cancelled, in which case the unchanged
                // folder is written again.
                changeFolder();
                saveInstanceData();
            }
        });

        dialogHolder.getResetFolderButton().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                currentFolder = ensurePhotosFolder(baseApi);
                updateFolderButton(currentFolder);
                saveInstanceData();
            }
        });
    }

    public void setFilterText(String s) {
        dialogHolder.setFilterText(s);
    }

    public void setStatusText(String s) {
        dialogHolder.setStatusText(s);
    }

    /**
     * Returns null when the browse returns null or when the canonical path of lastDirectory cannot
     * be resolved; callers treat null as no choice.
     */
    private static String browseFolder(AppContext context) {
        SkinAPI skinAPI = context.getSkinAPI();
        String title = context.getLabel(SkinLabels.SELECT_FOLDER);
        int wndRef = skinAPI.getWindowReference(1);
        try {
            return skinAPI.getUtility().browseForFolder(
                    wndRef,
                    skinAPI.getFrame(1),
                    title,
                    lastDirectory.getCanonicalPath());
        } catch (IOException e1) {
            DebugLog.logException(e1);
        }

        return null;
    }

    public static String chooseFolder(AppContext context) {
        String path = browseFolder(context);
        if (path == null)
            return null;

        // Only a real choice updates the shared start folder.
        lastDirectory = new File(path);
        return path;
    }

    /**
     * Offers a single filter built from the upper-cased extension, so the loop runs once. A
     * non-null result goes through FileNames.withExtension with a dot prefixed, e.g. "jpg" gives
     * the filter "JPG" and the suffix ".jpg"; null (no file chosen) is returned as is.
     */
    public static String chooseSaveFile(AppContext context, String title, String folder, String extension) {
        SkinAPI skinAPI = context.getSkinAPI();
        int wndRef = skinAPI.getWindowReference(1);
        FileFilter[] fileFilters = {new DefaultExtensionFileFilter(extension.toUpperCase())};
        String[] filterNames = new String[fileFilters.length];

        for (int i = 0; i < fileFilters.length; i++) {
            filterNames[i] = fileFilters[i].toString();
        }

        String filterName = skinAPI.getUtility().getSaveFileName(wndRef,
                skinAPI.getFrame(1), folder, null, title, filterNames, 0);

        if (null != filterName)
            filterName = FileNames.withExtension(filterName, "." + extension);

        return filterName;
    }

    public static void showFolderChooser(final AppContext context, final FolderSelectListener listener) {
        String path = chooseFolder(context);
        if (path != null)
            listener.onFolderSelected(path);
    }

    /**
     * Unlike setTransferTarget, this neither resets the target nor registers a new tag; a
     * cancelled browse returns null and leaves currentTarget unchanged.
     */
    public Resolution chooseFolderTarget() {
        String folder = chooseFolder(context);
        if (folder != null) {
            this.currentTarget = new Resolution(folder, true);
            return this.currentTarget;
        }

        return null;
    }

    /**
     * Each call clears the remembered overwrite answer and registers a fresh tag for the target.
     * Example: with tagCounter at 0 the tag is "%%DOVF0%%", and the next call gets "%%DOVF1%%".
     */
    public void setTransferTarget(final Resolution target) {
        this.currentTarget = target;
        this.currentTarget.reset();
        overwriteMode = MODE_NORMAL;
        transferTag = "%%" + TAG_PREFIX + tagCounter + "%%";
        tagCounter++;
        kFileTransfer.addTagName(clientId, transferTag, currentTarget);
    }

    public void showDialog() {
        fileTransferDialog.setVisible(true);
        overwriteMode = MODE_NORMAL;
    }

    public void queueTransfer(Duid duid, int deliveryMode) {
        queueTransferWithOptions(duid, deliveryMode, null, null, null);
    }

    /**
     * Options and resolver are applied before init, and the save-as name is stored before the
     * request so processTransfer can consume it. A second name for the same duid replaces the
     * first.
     */
    public void queueTransferWithOptions(Duid duid, int deliveryMode, String saveAsName,
            Map options, Resolver resolver) {
        FileTransferTransaction xfer = new FileTransferTransaction(this, duid);
        xfer.setService(this.service);
        xfer.setContext(this.sessionHolder);

        // if a set of options is present, apply them
        if(null!=options){
            xfer.setOptions(options);
        }

        if (null != resolver) {
            xfer.setResolver(resolver);
        }

        xfer.init();

        if (null != saveAsName) {
            saveAsNames.put(duid, saveAsName);
        }

        xfer.request(transferTag, currentTarget);
    }

    /**
     * Callable from any thread; the pair is queued and processed later by flushTask on the event
     * dispatch thread.
     */
    public void enqueueCompletedTransfer(FileTransferTransaction xfer, Resolution pt) {
        synchronized (flushTask) {
            pendingQueue.add(new Object[] {xfer, pt});

            if (false == flushScheduled) {
                flushScheduled = true;
                SwingUtilities.invokeLater(flushTask);
            }
        }
    }

    /**
     * Takes the save-as name out of the map first, so it is used up even when the loop below skips
     * the transfer. If a transfer with the same duid is registered and active, its row and
     * transaction are removed before the new one is registered. The transaction is started only
     * after registration, so its events can already be matched by findTransfer.
     */
    public void processTransfer(final FileTransferTransaction xfer, final Resolution pt) throws TransferException {
        final Duid duid = xfer.getDuid();
        final String saveAsName = (String) saveAsNames.remove(duid);
        if (null != saveAsName) {
            kFileTransfer.setSaveAsName(pt, saveAsName);
        }

        // skip if an unfinished event already receives into this path
        final String path = pt.getPath();
        for (int i = 0; i < eventSubscriber.size(); i++) {
            final FileEvent s = eventSubscriber.get(i);
            final int status = s.getStatus();

            // Events with status 3, 10 or 11 do not block the path; any other status with the same
            // receive path makes this transfer return without being registered.
            if (3 != status) {
                if (10 != status) {
                    if (11 != status) {
                        if (path.equals(s.getReceivePath())) {
                            return;
                        }
                    }
                }
            }
        }

        final TransferInfo tinfo = new TransferInfo(duid, xfer, pt);

        TransferInfo existingTinfo = findMatchingTransfer(tinfo);

        if (null != existingTinfo) {
            if (existingTinfo.isActive()) {
                removeTransfer(existingTinfo);
            }
        }

        registerTransfer(tinfo);
        xfer.start();
    }

    /** link to the file transfer events from PeerNode */
    public void onEventUpdate(qnext.external.services.common.network.filetransfer.TransferInfo event, boolean updateAlreadyInProcess) {
        handleTransferEvent(event);
    }

    private final void handleTransferEvent(qnext.external.services.common.network.filetransfer.TransferInfo event) {
        // Status 10 is logged before the dispose check, so it is logged even during disposal.
        if(event.getStatus() == 10){
            DebugLog.log("Receive failed event: " + event, DebugLog.LogLevel.WARNING, false);
        }

        // Once destroy has started, new events are dropped; events already queued are still
        // drained.
        if(disposeState == 1)
            return;

        synchronized(incomingEvents){
            incomingEvents.addLast(event);
        }

        try{
            // One runnable is posted per event, but each drain empties the whole queue, so later
            // runnables often find it empty and return at once.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try{
                        drainEvents();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    // takes queued events one at a time and applies them to the dialog model
    private void drainEvents(){
        // Each event is taken under the incomingEvents lock and applied under this controller's
        // lock, so producers are never blocked while the dialog model is updated. An event whose
        // path has no TransferInfo ends this drain, and the events behind it wait for the next
        // posted runnable.
        for(;;){
            qnext.external.services.common.network.filetransfer.TransferInfo event = null;

            synchronized(incomingEvents){
                if(0 == incomingEvents.size())
                    return;

                event = (qnext.external.services.common.network.filetransfer.TransferInfo)incomingEvents.removeFirst();
            }

            synchronized (this) {
                if(fileTransferDialog == null){
                    return;
                }

                Resolution eventPath = event.getLocalPath();
                int status = event.getStatus();
                int error = event.getReason();
                TransferInfo tinfo = findTransfer(eventPath);

                if (tinfo != null) {
                    final long duid = tinfo.getDuid().longValue();
                    // the row was added with size 0: the transfer's events tell the file's size
                    SizeCell size = (SizeCell) fileTransferDialog.getModel().getCellById(duid, FileTransferItem.SIZE);
                    // Sizes of zero or less are ignored, so the 0 that registerTransfer put in the
                    // row stays until an event reports a real size.
                    if (size != null && event.getSize() > 0)
                        size.setBytes(event.getSize());

                    switch (status) {
                        case 4:
                        case 5:
                            // Percent is scaled to a fraction, e.g. 50 becomes 0.5.
                            fileTransferDialog.getModel().updateProgressById(duid, event.getPercent() / 100.0, status,
                                    event.getBps());
                            break;

                        case 6:
                            fileTransferDialog.getModel().setProgressById(duid, 6);
                            break;

                        case 10:

                            // Reason 3 shows the row as -102; any other reason shows status 10.
                            if (error == 3) {
                                if (tinfo != null) {
                                    fileTransferDialog.getModel().setProgressById(duid, -102);
                                }
                            } else {
                                fileTransferDialog.getModel().setProgressById(duid, 10);
                            }

                            break;

                        case 11:
                            fileTransferDialog.getModel().updateProgressById(duid, event.getPercent() / 100.0,
                                    11, event.getBps());
                            break;

                        case 12:
                            fileTransferDialog.getModel().setProgressById(duid, 12);
                            break;

                        // Any other status is passed to the row unchanged.
                        default:
                            fileTransferDialog.getModel().setProgressById(duid, status);
                            break;
                    }

                    fileTransferDialog.onSelectionChanged();
                    if(tinfo != null){
                        // Stores the library's raw status, which isActive and onTransferCancelled
                        // then read.
                        tinfo.status = status;
                    }
                } else {
                    DebugLog.log("Cannot find file info for: " + eventPath, DebugLog.LogLevel.WARNING, false);
                    return;
                }
            }
        }
    }

    public void onEventFinished(qnext.external.services.common.network.filetransfer.TransferInfo event) {
    }

    public boolean onReceiveConfirm(qnext.external.services.common.network.filetransfer.TransferInfo event) {
        // A receive is accepted only for a path that processTransfer has registered.
        return findTransfer(event.getLocalPath()) != null;
    }

    public void onSendPrepare(qnext.external.services.common.network.filetransfer.TransferInfo event) {
    }

    /**
     * Every listed transfer that still has a row is removed, whatever isPaused says.
     * removeTransfer locks the same table again, which the reentrant monitor allows.
     */
    public void onTransferStateChanged(long[] pausedTransferIds, boolean isPaused) {
        synchronized (fileInfoTable) {
            for (int i = 0; i < pausedTransferIds.length; i++) {
                TransferInfo info = findTransferById(pausedTransferIds[i]);
                if (info != null) {
                    removeTransfer(info);
                }
            }
        }
    }

    public void onTransferRequested(long[] requestedTransferIds) {
        for (int i = 0; i < requestedTransferIds.length; i++) {
            TransferInfo info = findTransferById(requestedTransferIds[i]);
            // The transfer is null once TransferInfo.destroy has run, so destroyed entries are not
            // retried.
            if (info != null && info.transfer != null) {
                info.transfer.retry();
            }
        }
    }

    public void onTransferCancelled(long[] cancelledTransferIds) {
        for (int i = 0; i < cancelledTransferIds.length; i++) {
            TransferInfo info = findTransferById(cancelledTransferIds[i]);
            if (info != null) {
                // Only a cancelled transfer whose last status was 11 is confirmed to the library.
                if (info.status == 11) {
                    kFileTransfer.confirmView(info.fileTarget.getId());
                }
            }
        }
    }

    public void onDialogClosed() {

    }

    /**
     * A null or empty folder falls back to the photos folder; either path ends in
     * updateFolderButton, which sets currentFolder. Nothing is saved here.
     */
    public void setFolder(String folder) {
        if (null == folder || 0 == folder.length()) {
            currentFolder = ensurePhotosFolder(baseApi);
            updateFolderButton(currentFolder);
        } else {
            updateFolderButton(folder);
        }
    }

    public String getCurrentFolder() {
        return currentFolder;
    }

    /**
     * The button shows only the last path element, e.g. "/home/u/photos" shows "photos"; the full
     * path goes in the tooltip.
     */
    private void updateFolderButton(String name) {
        currentFolder = name;
        File file = new File(name);
        String dirName = file.getName();
        InstanceButton downloadFolderButton = dialogHolder.getDownloadFolderButton();
        downloadFolderButton.setText(dirName);
        ImageIcon icon = baseApi.getIconAPI().getFileIcon(name, false, true);
        if (icon != null) {
            downloadFolderButton.setIcon(icon);
        }

        downloadFolderButton.setToolTipText(currentFolder);
    }

    private void saveInstanceData() {
        // Nothing is stored until setInstanceDataKey has supplied the instance key.
        if (null == instanceData) {
            return;
        }
        final Context sessionContext = context.getSessionContext();

        ClientAPI xApi = (ClientAPI) sessionContext.getBuilder().get(ClientAPI.class);

        xApi.setInstanceData(instanceData, currentFolder, false);

    }

    public void setInstanceDataKey(String instanceData) {
        this.instanceData = instanceData;
    }

    /**
     * A separator is added only if the account path lacks one, e.g. "/data/acct" gives
     * "/data/acct/photos". The result of mkdir is not checked, so the path is returned whether or
     * not the folder exists.
     */
    public static String ensurePhotosFolder(BaseAPI baseApi) {
        String path = baseApi.getAccountPath();

        if (!path.endsWith(File.separator) && !path.endsWith("/"))
            path += "/";

        String filename = path + PHOTOS_DIR;
        File photosDir = new File(filename);

        if (!photosDir.isDirectory()) {
            photosDir.mkdir();
        }

        return filename;
    }

    /**
     * Browses from the current folder; a cancelled browse (null) leaves the folder and button
     * unchanged.
     */
    public void changeFolder() {
        SkinAPI skinAPI = context.getSkinAPI();
        int wnd = skinAPI.getWindowReference(2);
        String title = context.getLabel(SkinLabels.SELECT_FOLDER);
        String newDir = context.getSkinAPI().getUtility().browseForFolder(wnd,
                skinAPI.getFrame(1), title, currentFolder);
        if (null == newDir)
            return;

        currentFolder = newDir;
        updateFolderButton(currentFolder);
    }

    /**
     * Matching is by duid only, so the first entry with the same duid is returned, whatever its
     * target.
     */
    protected TransferInfo findMatchingTransfer(TransferInfo tinfo) {
        TransferInfo matching = null;

        synchronized (fileInfoTable) {
            for (Enumeration en = fileInfoTable.elements(); en.hasMoreElements();) {
                final TransferInfo tester = (TransferInfo)en.nextElement();
                if (tester.matchesTransfer(tinfo)) {
                    matching = tester;
                    break;
                }
            }

            return matching;
        }
    }

    /**
     * An empty table gives false; otherwise the result is true only if every registered transfer
     * is active.
     */
    public boolean allTransfersReady() {
        boolean allReady;

        synchronized (fileInfoTable) {
            allReady = fileInfoTable.size() > 0;
            for (Enumeration en = fileInfoTable.elements(); en.hasMoreElements();) {
                final TransferInfo tester = (TransferInfo)en.nextElement();
                allReady = allReady && tester.isActive();
            }
        }

        return allReady;
    }

    /**
     * A path with no existing file gives RESULT_OVERWRITE without asking. Answers 0, 1 and 2 apply
     * to this file only, and a rename appends the new name to newPath. Answers 3 and 4 are
     * remembered as the all-files mode, and any other answer is remembered as RESULT_ASK. Because
     * RESULT_ASK differs from MODE_NORMAL, later calls return it without asking until the mode is
     * reset.
     */
    protected int resolveOverwrite(Resolution pt, StringBuffer newPath, long aSize, Date aDate) {
        if (new File(pt.getPath()).exists()) {
            // a remembered "all" answer applies without asking again
            if (overwriteMode != MODE_NORMAL)
                return overwriteMode;

            int resolved;
            SkinAPI skinAPI = context.getSkinAPI();
            IconAPI iconAPI = (IconAPI) context.getSessionContext().getBuilder().get(IconAPI.class);

            OverwriteItemFileUnknown ofu = new OverwriteItemFileUnknown(skinAPI,
                    pt.getPath(), null, new Long(aSize), aDate);

            OverwriteItemFile k_of = new OverwriteItemFile(skinAPI, iconAPI,
                    new File(pt.getPath()));

            OverwriteDlg dlg = new OverwriteDlg(skinAPI, this.fileTransferDialog, k_of, ofu);
            dlg.show(0);

            switch (dlg.getAnswerCode()) {
                case 0:
                    resolved = RESULT_OVERWRITE;
                    break;

                case 1:
                    resolved = RESULT_SKIP;
                    break;

                case 2:
                    newPath.append(dlg.getNewName());
                    resolved = RESULT_RENAME;
                    break;

                case 3:
                    overwriteMode = RESULT_OVERWRITE;
                    resolved = overwriteMode;
                    break;

                case 4:
                    overwriteMode = RESULT_SKIP;
                    resolved = overwriteMode;
                    break;

                default:
                    overwriteMode = RESULT_ASK;
                    resolved = overwriteMode;
                    break;
            }
            return resolved;
        } else {
            return RESULT_OVERWRITE;
        }
    }

    /**
     * Ties a duid and its transaction to the target path that fileInfoTable keys it by.
     */
    protected static class TransferInfo implements Disposable {
        private Duid duid;
        private FileTransferTransaction transfer;
        private Resolution fileTarget;
        /**
         * Starts at STATUS_NEW; drainEvents later overwrites it with the library's status codes.
         */
        private int status;

        public static final int STATUS_NEW      = 0;
        public static final int STATUS_RUNNING  = STATUS_NEW + 1;
        public static final int STATUS_FINISHED = STATUS_RUNNING + 1;

        public TransferInfo(Duid duid, FileTransferTransaction xfer, Resolution fileTarget) {
            super();
            this.duid = duid;
            this.transfer = xfer;
            this.fileTarget = fileTarget;
            this.status = STATUS_NEW;
        }

        public boolean matchesTransfer(TransferInfo other) {
            return duid.equals(other.getDuid());
        }

        public Duid getDuid() {
            return duid;
        }

        public boolean isActive() {
            return TransferState.isActiveState(status);
        }

        public FileTransferTransaction getTransfer() {
            return transfer;
        }

        /**
         * Clears the transaction so later lookups through onTransferRequested skip it; a second
         * call would find transfer null.
         */
        public void destroy() {
            transfer.destroy();
            transfer = null;
        }

        @Override
        public String toString() {
            return "duid=" + duid + "; name=" + fileTarget + "; status=" + status;
        }
    }

    /**
     * The table entry, the library's file registration and the dialog row are all made under one
     * lock. The row starts with size 0 and the transaction's description, with the target as its
     * user object for findTransferById.
     */
    private final void registerTransfer(TransferInfo tinfo) throws TransferException {
        synchronized (fileInfoTable) {
            fileInfoTable.put(tinfo.fileTarget, tinfo);
            // the file the service sends is received into the target only once registered
            kFileTransfer.registerFile(new TransferPath(tinfo.fileTarget.getPath()));
            fileTransferDialog.getModel().addRow(tinfo.getDuid().longValue(), tinfo.fileTarget
                    .getPath(), 0, "***", tinfo.transfer.getDescription(), 0, 0, -1, tinfo.fileTarget);
        }
    }

    private final void removeTransfer(TransferInfo tinfo) {
        synchronized (fileInfoTable) {
            // A target missing from the table is logged, but its row is still removed and the
            // transaction destroyed.
            if(null == fileInfoTable.remove(tinfo.fileTarget)){
                DebugLog.log("Cannot delete from file info queue: " + tinfo.fileTarget,DebugLog.LogLevel.ERROR,true);
            }
            fileTransferDialog.getModel().removeById(tinfo.getDuid().longValue());
        }

        tinfo.destroy();
    }

    private final TransferInfo findTransferById(long duid) {
        // Goes through the dialog row, so a duid without a row gives null.
        FileTransferItem item = fileTransferDialog.getModel().getItemById(duid);
        return (null == item) ? null : this.findTransfer((Resolution) item.getUserObject());
    }

    /**
     * Lookup is by the Resolution key, so it relies on Resolution's equals and hashCode matching
     * the event's local path.
     */
    private final TransferInfo findTransfer(Resolution fileTarget) {
        TransferInfo tinfo;

        synchronized (fileInfoTable) {
            tinfo = (TransferInfo) fileInfoTable.get(fileTarget);
        }

        return tinfo;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Disposable
    // 0 = alive, 1 = disposing
    private volatile int disposeState = 0;

    /**
     * The first call moves the state to 1, and later calls return at once. Every registered
     * transaction is destroyed, but the table entries are left in place.
     */
    public void destroy() {
        if (disposeState == 0)
            disposeState = 1;
        else if (disposeState == 1)
            return;

        if (null == fileTransferDialog)
            return;

        Disposer.dispose(fileTransferDialog);

        for (Map.Entry<Resolution, TransferInfo> e : (Set<Map.Entry<Resolution, TransferInfo>>) fileInfoTable
        .entrySet()) {
            e.getValue().destroy();
        }

        this.dialogHolder = null;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // inner classes
    public static abstract class FolderSelectListener implements IHideListener {
        /**
         * Only a confirmed dialog reports a folder, and the subclass is called before the shared
         * lastDirectory is updated.
         */
        public void hidden(AbstractShowable showable) {
            FolderChooserDialog dlg = (FolderChooserDialog) (Object) showable;

            if (dlg.isConfirmed()) {
                File selectedFolder = dlg.getChooser().getSelectedFolder();
                onFolderSelected(selectedFolder.getPath());
                FileTransferController.lastDirectory = selectedFolder;
            }
        }

        protected abstract void onFolderSelected(String selectedFolder);
    }

}
