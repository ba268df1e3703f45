package com.zalrelix.eim.service.session.transfer;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.transfer.SharedFile;
import com.zalrelix.eim.model.transfer.TransferException;
import com.zalrelix.eim.model.transfer.TransferKey;
import com.zalrelix.eim.service.session.TransferListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One file transfer with a user: its files in the order they are sent, its state and the
 * listener told of its changes. The registry makes all changes.
 */
public final class FileTransferSession {

    public enum State {
        Created, Negotiate, Accepted, Rejected, Cancelling, Cancelled, Failed, Finished;

        /**
         * Offered and not answered yet, so the other side may still accept or reject it.
         */
        public boolean isActive() {
            return this == Created || this == Negotiate;
        }

        /**
         * Files are moving; the session can only be cancelled.
         */
        public boolean isCancellable() {
            return this == Accepted;
        }

        /**
         * The session has ended.
         */
        public boolean isStopped() {
            return this == Rejected || this == Cancelled || this == Failed || this == Finished;
        }
    }

    private final TransferKey key;
    private final String message;
    private final List<FileEntry> files;
    private TransferListener listener;
    private State state = State.Created;
    private FileEntry current;

    FileTransferSession(TransferKey key, String message, List<FileEntry> files, TransferListener listener) {
        this.key = key;
        this.message = message;
        this.files = files;
        this.listener = listener;
    }

    public TransferKey getTransferKey() {
        return key;
    }

    public UidUser getUser() {
        return key.getUser();
    }

    /**
     * The token that names the session on the service.
     */
    public String getToken() {
        return key.getToken();
    }

    /**
     * As the transfer manager reads it: true on the side the files come in to, which accepts,
     * rejects or declines the offer (the answers go out from it).
     */
    public boolean isOutgoing() {
        return key.isIncoming();
    }

    public String getMessage() {
        return message;
    }

    /**
     * The files of the session as offered.
     */
    public Set<SharedFile> getFiles() {
        final Set<SharedFile> result = new LinkedHashSet<SharedFile>(files.size());
        for (FileEntry entry : files) {
            result.add(entry.getSharedFile());
        }
        return result;
    }

    public synchronized State getState() {
        return state;
    }

    synchronized void setState(State state) {
        this.state = state;
    }

    public synchronized TransferListener getListener() {
        return listener;
    }

    public synchronized void setListener(TransferListener listener) {
        this.listener = listener;
    }

    public FileEntry getFileEntry(String name) throws TransferException {
        for (FileEntry entry : files) {
            if (entry.getFileName().equals(name)) {
                return entry;
            }
        }
        throw new TransferException("No file " + name + " in " + this);
    }

    /**
     * The file that is being negotiated or moved; on the receiving side, before the sender names
     * one, the first file not received yet.
     */
    public synchronized FileEntry getCurrentFile() throws TransferException {
        if (null == current) {
            current = nextPending();
        }
        if (null == current) {
            throw new TransferException("No current file in " + this);
        }
        return current;
    }

    synchronized void setCurrentFile(FileEntry entry) {
        current = entry;
    }

    /**
     * The first file not moved yet, or null when all are done.
     */
    synchronized FileEntry nextPending() {
        for (FileEntry entry : files) {
            if (!entry.isDone()) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Where received files go. A directory takes every file under its own name; a plain file
     * takes the file being negotiated, or the first one not received yet.
     */
    public synchronized void setLocalFile(File target) {
        if (target.isDirectory()) {
            for (FileEntry entry : files) {
                entry.getSharedFile().setLocalFile(new File(target, entry.getFileName()));
            }
        } else {
            final FileEntry entry = (null != current) ? current : nextPending();
            if (null != entry) {
                entry.getSharedFile().setLocalFile(target);
            }
        }
    }

    List<FileEntry> getEntries() {
        return Collections.unmodifiableList(files);
    }

    @Override
    public synchronized String toString() {
        return key + " " + state + " " + files;
    }

    static FileTransferSession create(TransferKey key, String message, Set<?> files, TransferListener listener) {
        final List<FileEntry> entries = new ArrayList<FileEntry>(files.size());
        for (Object file : files) {
            final LocalSharedFile shared = (file instanceof File) ? new LocalSharedFile((File) file) : new LocalSharedFile((SharedFile) file);
            entries.add(new FileEntry(shared));
        }
        return new FileTransferSession(key, message, entries, listener);
    }
}
