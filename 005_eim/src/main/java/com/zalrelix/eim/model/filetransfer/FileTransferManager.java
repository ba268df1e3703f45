/*
 * Connects the file transfer sessions of a service to the client's transfer API. An offer arrives
 * through handleInvitation and is wrapped in an Incoming transfer, which listens to the request's
 * callback from the moment it is built. The offer then goes to the invitation listeners. Outgoing
 * transfers come from createOutgoing after its paths are checked, and open their service session
 * only when invite is called. Both directions share Transfer: it takes service events in
 * onTransferEvent, keeps the running progress under its own lock, maps statuses through toState
 * and passes the result to its own listeners until disconnect.
 */
package com.zalrelix.eim.model.filetransfer;

import com.zalrelix.eim.FileTransferEvent;
import com.zalrelix.eim.FileTransferInvitationEvent;
import com.zalrelix.eim.FileTransferState;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IFileTransfer;
import com.zalrelix.eim.IFileTransferIncoming;
import com.zalrelix.eim.IFileTransferInvitationListener;
import com.zalrelix.eim.IFileTransferListener;
import com.zalrelix.eim.IFileTransferOutgoing;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.EIMSession;
import com.zalrelix.eim.model.ListenerRegistry;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.event.FileSendRequest;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.session.EIMClientSession;
import com.zalrelix.eim.model.transfer.BaseFileTransfer;
import com.zalrelix.eim.model.transfer.FileTransferCallback;
import com.zalrelix.eim.model.transfer.ProgressEvent;
import com.zalrelix.eim.model.transfer.SharedFile;
import com.zalrelix.eim.model.transfer.TransferStatusEvent;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * File transfers of one client: hands the files offered by users to the invitation listeners,
 * and opens the sending of files through the service. Each transfer turns the events of its
 * service session into FileTransferEvents for its listeners.
 */
public final class FileTransferManager
{
    private static final EIMLogger log = EIMLogger.getInstance();

    private final IClient client;
    private final UidUser uidOwner;
    private final EIMSession service;
    /**
     * Invitation listeners live in a ListenerRegistry subclass, so handleInvitation hands each
     * offer to them through notifyListeners.
     */
    private final InvitationNotifier listeners = new InvitationNotifier();

    public FileTransferManager(final IClient client, final UidUser uidOwner, final EIMSession service)
    {
        // All three checks run before any field is set, so no manager exists without a client, an
        // owner or a service.
        if (null == client) throw new NullPointerException("client");
        if (null == uidOwner) throw new NullPointerException("uidOwner");
        if (null == service) throw new NullPointerException("service");
        this.client = client;
        this.uidOwner = uidOwner;
        this.service = service;
    }

    public void addListener(final IFileTransferInvitationListener listener)
    {
        listeners.addListener(listener);
    }

    public void removeListener(final IFileTransferInvitationListener listener)
    {
        listeners.removeListener(listener);
    }

    /**
     * @param paths the files to send; each must be an existing file
     * @throws IllegalArgumentException if there is no path or a path is not a file
     */
    public IFileTransferOutgoing createOutgoing(final UidUser uidUser, final String[] paths)
    {
        if (null == uidUser) throw new NullPointerException("uidUser");
        if (null == paths || paths.length == 0) throw new IllegalArgumentException("No file to send");
        // The LinkedHashSet keeps the order of the paths and drops duplicates, so a path given
        // twice is sent once and counted once in the total size.
        final Set<File> files = new LinkedHashSet<File>(paths.length);
        for (final String path : paths)
        {
            final File file = new File(path);
            // One path that is not an existing regular file, a directory for example, rejects the
            // whole request before any transfer is made.
            if (false == file.isFile()) throw new IllegalArgumentException("Not a file: " + path);
            files.add(file);
        }
        // Nothing reaches the network yet: the service session opens only when invite is called on
        // the returned transfer.
        return new Outgoing(uidUser, files);
    }

    /**
     * Offers the files of the request to the invitation listeners.
     */
    public void handleInvitation(final FileSendRequest request)
    {
        // Building the Incoming registers it on the request's callback, so service events are
        // tracked even before any listener answers the offer.
        final Incoming transfer = new Incoming(request);
        final FileTransferInvitationEvent event = new FileTransferInvitationEvent(transfer);
        // The guard skips building the log text when FT info logging is off.
        if (log.canLogInfo(LogModule.FT))
            log.traceInfo(LogModule.FT, client.getName() + ": " + event);
        listeners.notify(event);
    }

    private static final class InvitationNotifier extends ListenerRegistry<IFileTransferInvitationListener>
    {
        void notify(final FileTransferInvitationEvent event)
        {
            // The anonymous Notifier captures the event, and the registry calls deliver for its
            // listeners.
            notifyListeners(new Notifier<IFileTransferInvitationListener>()
            {
                public void deliver(final IFileTransferInvitationListener listener)
                {
                    listener.receivedInvitation(event);
                }
            });
        }
    }

    /**
     * State and listeners common to both directions.
     */
    private abstract class Transfer implements IFileTransfer, BaseFileTransfer.Listener
    {
        /**
         * Copy-on-write lets onTransferEvent walk the listeners outside the lock while other
         * threads add or remove listeners.
         */
        private final CopyOnWriteArrayList<IFileTransferListener> fileListeners =
            new CopyOnWriteArrayList<IFileTransferListener>();
        private final String[] fileNames;
        private final long fileSize;
        /**
         * These three fields are guarded by this transfer's lock. doneBefore sums the files
         * already passed, so the total progress is doneBefore plus currentProgress.
         */
        private SharedFile currentFile = null;
        private long currentProgress = 0;
        private long doneBefore = 0;
        /**
         * Once set, this flag makes onTransferEvent return at once for every later event.
         */
        private boolean disconnected = false;

        Transfer(final String[] fileNames, final long fileSize)
        {
            this.fileNames = fileNames;
            this.fileSize = fileSize;
        }

        public final int getFileCount()
        {
            return fileNames.length;
        }

        public final String[] getFileNames()
        {
            // Returns a clone, so callers cannot change the names this transfer reports.
            return fileNames.clone();
        }

        public final long getFileSize()
        {
            return fileSize;
        }

        public final synchronized long getCurrentFileProgress()
        {
            return currentProgress;
        }

        /**
         * Example: a first file of 100 bytes is done and 30 bytes of the second have arrived, so
         * this returns 100 + 30 = 130.
         */
        public final synchronized long getFileProgress()
        {
            return doneBefore + currentProgress;
        }

        public final void addFileSessionListener(final IFileTransferListener listener)
        {
            if (null == listener) throw new NullPointerException("listener");
            // addIfAbsent makes a second registration of the same listener do nothing, so that
            // listener is told once per event.
            fileListeners.addIfAbsent(listener);
        }

        public final void removeFileSessionListener(final IFileTransferListener listener)
        {
            fileListeners.remove(listener);
        }

        public final void disconnect()
        {
            // The flag is set under the lock first, so an event that enters onTransferEvent
            // afterwards is dropped. An event already past that check may still reach the
            // listeners of its snapshot.
            synchronized (this)
            {
                disconnected = true;
            }
            // The callback listener is removed and the listeners cleared outside the lock, so the
            // service's removal never runs while this transfer's monitor is held.
            detach();
            fileListeners.clear();
        }

        /** Stops listening to the service session. */
        abstract void detach();

        /**
         * A new file starts when the progress names another file: the size of the finished one
         * counts as done.
         */
        public final void onTransferEvent(final TransferStatusEvent event)
        {
            // The state, file name and progress are copied inside the lock, so the event below is
            // built and delivered without holding it.
            final FileTransferState state;
            String fileName = null;
            long progress = 0;
            synchronized (this)
            {
                if (disconnected) return;
                if (event instanceof ProgressEvent)
                {
                    final ProgressEvent pe = (ProgressEvent) event;
                    final SharedFile file = pe.getFile();
                    // When a progress event names another file, the previous file counts as done
                    // at the larger of its size and the bytes seen. Example: a 100-byte file at
                    // progress 80, followed by progress for file B, adds 100 to doneBefore.
                    if (null != currentFile && null != file && false == currentFile.equals(file))
                        doneBefore += Math.max(currentFile.getSize(), currentProgress);
                    // A progress event without a file keeps the current file and updates only its
                    // byte count.
                    if (null != file)
                        currentFile = file;
                    currentProgress = pe.getProgress();
                    fileName = (null != currentFile) ? currentFile.getName() : null;
                    progress = currentProgress;
                }
                // For an event that is not about progress, the fileName stays null and the
                // progress stays 0 in the event built below.
                state = toState(event);
            }
            // A status with no mapped state may still have changed the progress fields above, but
            // it produces no event.
            if (null == state) return;
            final FileTransferEvent fte = new FileTransferEvent(this, state, fileName, progress,
                event.getMessage(), event.getError());
            // The loop runs over a snapshot of the listeners. A listener that throws a
            // RuntimeException is logged, and the rest are still told.
            for (final IFileTransferListener listener : fileListeners)
            {
                try
                {
                    listener.receivedState(this, fte);
                }
                catch (RuntimeException ex)
                {
                    log.traceWarnWithError(LogModule.FT, "Exception in file transfer listener", ex);
                }
            }
        }
    }

    /**
     * State the listeners see for a service status; the service's own intermediate states
     * (created, cancelling) are not reported.
     */
    static FileTransferState toState(final TransferStatusEvent event)
    {
        switch (event.getStatus())
        {
            // The service's Negotiate status reaches the listeners as Connected; the other listed
            // statuses keep their names.
            case Negotiate:  return FileTransferState.Connected;
            case Accepted:   return FileTransferState.Accepted;
            case Rejected:   return FileTransferState.Rejected;
            case Started:    return FileTransferState.Started;
            case InProgress: return FileTransferState.InProgress;
            case Finished:   return FileTransferState.Finished;
            case Cancelled:  return FileTransferState.Cancelled;
            case Failed:     return FileTransferState.Failed;
            // Any other status maps to null, which onTransferEvent treats as nothing to report.
            default:         return null;
        }
    }

    private final class Outgoing extends Transfer implements IFileTransferOutgoing
    {
        private final UidUser recipient;
        private final Set<File> files;
        /**
         * Set by invite under this object's lock; null means no session has been opened yet.
         */
        private EIMClientSession session = null;

        Outgoing(final UidUser recipient, final Set<File> files)
        {
            // The names and the total size are taken once here, so later changes to the files on
            // disk do not show in getFileSize.
            super(names(files), size(files));
            this.recipient = recipient;
            this.files = files;
        }

        public String getRecipient()
        {
            return recipient.getName();
        }

        public String getSender()
        {
            return uidOwner.getName();
        }

        /**
         * Opens the service session once and offers the files.
         */
        public void invite() throws EIMExceptionNet
        {
            final EIMClientSession opened;
            synchronized (this)
            {
                // A transfer opens one session only. Once a session is set, invite throws; if
                // openSession throws or returns null, the session stays null and invite can be
                // tried again.
                if (null != session) throw new IllegalStateException("Already invited: " + this);
                session = service.openSession(recipient, files);
                if (null == session) throw new IllegalStateException("Service cannot send files: " + this);
                opened = session;
            }
            // The listener is added before the offer is sent, outside the lock, so statuses fired
            // during invite reach this transfer.
            opened.addTransferListener(this);
            opened.invite();
        }

        public void cancel(final String reason) throws EIMExceptionNet
        {
            final EIMClientSession current;
            synchronized (this)
            {
                // Cancelling before invite does nothing, since no session exists to cancel.
                current = session;
            }
            if (null != current) current.cancel(reason);
        }

        void detach()
        {
            final EIMClientSession current;
            synchronized (this)
            {
                current = session;
            }
            // Before invite there is no session, so there is no listener to remove.
            if (null != current) current.removeTransferListener(this);
        }

        @Override
        public String toString()
        {
            return "-> Out FT " + uidOwner + " to " + recipient + " " + files;
        }
    }

    /**
     * The names follow the set's iteration order, which is the path order given to createOutgoing.
     */
    private static String[] names(final Set<File> files)
    {
        final String[] names = new String[files.size()];
        int i = 0;
        for (final File file : files) names[i++] = file.getName();
        return names;
    }

    /**
     * Sums the file lengths at call time; File.length gives 0 for a file that no longer exists.
     */
    private static long size(final Set<File> files)
    {
        long size = 0;
        for (final File file : files) size += file.length();
        return size;
    }

    private final class Incoming extends Transfer implements IFileTransferIncoming
    {
        private final UidUser sender;
        private final FileTransferCallback callback;
        private File directory = null;

        Incoming(final FileSendRequest request)
        {
            // The request's array of names is cloned, so later changes to it do not reach this
            // transfer.
            super(request.getFiles().clone(), request.getSize());
            this.sender = request.getUser();
            this.callback = request.getSession();
            // The transfer listens to the callback from construction on; detach, through
            // disconnect, removes it.
            callback.addTransferListener(this);
        }

        public String getSender()
        {
            return sender.getName();
        }

        public synchronized void setSaveToDirectory(final File directory)
        {
            this.directory = directory;
        }

        public void accept() throws EIMExceptionNet
        {
            final File target;
            synchronized (this)
            {
                // The directory is read under the lock, and the callback calls run outside it;
                // setDestination comes before accept, as the callback requires.
                target = directory;
            }
            // Without an earlier setSaveToDirectory, accept throws before the service is told
            // anything.
            if (null == target) throw new IllegalStateException("No directory to save to: " + this);
            callback.setDestination(target);
            callback.accept();
        }

        public void reject(final String reason) throws EIMExceptionNet
        {
            // reject and cancel go straight to the callback and need no save directory.
            callback.reject(reason);
        }

        public void cancel(final String reason) throws EIMExceptionNet
        {
            callback.cancel(reason);
        }

        void detach()
        {
            callback.removeTransferListener(this);
        }

        @Override
        public String toString()
        {
            return "<- In FT " + uidOwner + " from " + sender + " " + java.util.Arrays.toString(getFileNames());
        }
    }
}
