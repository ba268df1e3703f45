package com.zalrelix.eim.service.session.transfer;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.transfer.TransferException;
import com.zalrelix.eim.model.transfer.TransferKey;
import com.zalrelix.eim.model.transfer.TransferStatus;
import com.zalrelix.eim.service.session.TransferListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The file transfer sessions of one connection, by key. Every change of a session's state is
 * reported to its listener, outside the lock of the registry. A session that ends is removed.
 */
public final class FileTransferRegistry {

    private final Map<TransferKey, FileTransferSession> sessions = new LinkedHashMap<TransferKey, FileTransferSession>();

    /**
     * A session that sends files.
     *
     * @param files the local files, as File objects
     */
    public FileTransferSession createSession(TransferKey key, String message, Set files, TransferListener listener) {
        return register(FileTransferSession.create(key, message, files, listener));
    }

    /**
     * A session that receives the files offered by the other side.
     */
    public FileTransferSession createSession(TransferKey key, String message, Set files) {
        return register(FileTransferSession.create(key, message, files, null));
    }

    private FileTransferSession register(FileTransferSession session) {
        synchronized (sessions) {
            if (sessions.containsKey(session.getTransferKey())) {
                throw new IllegalStateException("Session already exists: " + session.getTransferKey());
            }
            sessions.put(session.getTransferKey(), session);
        }
        notifyState(session, FileTransferSession.State.Created);
        return session;
    }

    public FileTransferSession getSession(TransferKey key) throws TransferException {
        final FileTransferSession session;
        synchronized (sessions) {
            session = sessions.get(key);
        }
        if (null == session) {
            throw new TransferException("Unknown FT session: " + key);
        }
        return session;
    }

    private FileTransferSession findSession(TransferKey key) {
        synchronized (sessions) {
            return sessions.get(key);
        }
    }

    /**
     * A copy, so sessions may be removed while it is walked.
     */
    public Set<TransferKey> getSessions() {
        synchronized (sessions) {
            return new LinkedHashSet<TransferKey>(sessions.keySet());
        }
    }

    public void updateRelayHost(TransferKey key, String relayHost) throws TransferException {
        for (FileEntry entry : getSession(key).getEntries()) {
            entry.setRelayHost(relayHost);
        }
    }

    public void acceptSession(TransferKey key) throws TransferException {
        changeState(getSession(key), FileTransferSession.State.Accepted);
    }

    public void rejectSession(TransferKey key) {
        end(key, FileTransferSession.State.Rejected, null);
    }

    public void markCancelling(TransferKey key) throws TransferException {
        changeState(getSession(key), FileTransferSession.State.Cancelling);
    }

    /**
     * The next file to send, which becomes the current one; null when all files are done.
     */
    public FileEntry nextFile(TransferKey key) throws TransferException {
        final FileTransferSession session = getSession(key);
        final FileEntry entry = session.nextPending();
        if (null != entry) {
            session.setCurrentFile(entry);
        }
        return entry;
    }

    /**
     * The named file is being negotiated with the other side.
     */
    public void registerFile(TransferKey key, String fileName) throws TransferException {
        final FileTransferSession session = getSession(key);
        session.setCurrentFile(session.getFileEntry(fileName));
        changeState(session, FileTransferSession.State.Negotiate);
    }

    /**
     * The named file starts to move.
     */
    public FileEntry openFile(TransferKey key, String fileName) throws TransferException {
        final FileTransferSession session = getSession(key);
        final FileEntry entry = session.getFileEntry(fileName);
        session.setCurrentFile(entry);
        changeState(session, FileTransferSession.State.Accepted);
        return entry;
    }

    /**
     * The current file is sent. The session is finished once no file is left.
     */
    public void completeSession(TransferKey key) throws TransferException {
        final FileTransferSession session = getSession(key);
        session.getCurrentFile().setDone();
        if (null == session.nextPending()) {
            end(key, FileTransferSession.State.Finished, null);
        }
    }

    public void closeSession(TransferKey key) {
        end(key, FileTransferSession.State.Finished, null);
    }

    /**
     * True while the session runs and has files that are not done.
     */
    public boolean isActive(TransferKey key) {
        final FileTransferSession session = findSession(key);
        return null != session && !session.getState().isStopped() && null != session.nextPending();
    }

    public void removeSession(TransferKey key) {
        end(key, FileTransferSession.State.Cancelled, null);
    }

    public void failSession(TransferKey key, Throwable cause) {
        end(key, FileTransferSession.State.Failed, cause);
    }

    /**
     * A failed file fails its whole session.
     */
    public void failSession(TransferKey key, String fileName, Throwable cause) {
        end(key, FileTransferSession.State.Failed, cause);
    }

    /**
     * Cancels the session with the user that has the given token, whichever side started it.
     */
    public void cancelUser(UidUser user, String token) {
        for (TransferKey key : getSessions()) {
            if (key.getUser().equals(user) && key.getToken().equals(token)) {
                end(key, FileTransferSession.State.Cancelled, null);
            }
        }
    }

    public void cancelUser(UidUser user) {
        for (TransferKey key : getSessions()) {
            if (key.getUser().equals(user)) {
                end(key, FileTransferSession.State.Cancelled, null);
            }
        }
    }

    /**
     * Reports the progress of a file. A finished file is marked done.
     *
     * @return true when the transfer must stop because the session is being cancelled or has
     *         ended
     */
    public boolean onProgress(TransferKey key, String fileName, EventTransferProgress progress) throws TransferException {
        final FileTransferSession session = getSession(key);
        final FileEntry entry = session.getFileEntry(fileName);
        if (EventTransferProgress.State.Finished == progress.getState()) {
            entry.setDone();
        }
        final TransferListener listener = (null != entry.getListener()) ? entry.getListener() : session.getListener();
        if (null != listener) {
            listener.onProgress(toStatus(progress.getState()), entry.getSharedFile(), progress);
        }
        final FileTransferSession.State state = session.getState();
        return FileTransferSession.State.Cancelling == state || state.isStopped();
    }

    private static TransferStatus toStatus(EventTransferProgress.State state) {
        switch (state) {
            case Started:
                return TransferStatus.Started;
            case Cancelling:
                return TransferStatus.Cancelling;
            case Cancelled:
                return TransferStatus.Cancelled;
            case Finished:
                return TransferStatus.Finished;
            case Failed:
                return TransferStatus.Failed;
            default:
                return TransferStatus.InProgress;
        }
    }

    private void changeState(FileTransferSession session, FileTransferSession.State state) {
        session.setState(state);
        notifyState(session, state);
    }

    /**
     * Removes the session and reports its last state; an unknown key is ignored.
     */
    private void end(TransferKey key, FileTransferSession.State state, Throwable cause) {
        final FileTransferSession session;
        synchronized (sessions) {
            session = sessions.remove(key);
        }
        if (null == session) {
            return;
        }
        session.setState(state);
        final TransferListener listener = session.getListener();
        if (null != listener && null != cause) {
            listener.onFailure(key, cause);
        }
        notifyState(session, state);
    }

    private static void notifyState(FileTransferSession session, FileTransferSession.State state) {
        final TransferListener listener = session.getListener();
        if (null != listener) {
            listener.onStatus(session.getTransferKey(), state);
        }
    }
}
