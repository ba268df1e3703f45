package com.zalrelix.eim.service.oscarimpl.protocol.client.core.service.messaging.transfer;

import com.zalrelix.eim.service.oscarimpl.protocol.client.core.service.messaging.transfer.events.FileTransferEvent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One OSCAR file transfer: it holds the state and tells the observers of its changes and events.
 * The connection that moves the data reports through changeState and fireEvent; cancel ends the
 * transfer from this side.
 */
public class FileTransfer implements FileTransferSession {
    private final CopyOnWriteArrayList<FileTransferObserver> observers = new CopyOnWriteArrayList<FileTransferObserver>();
    private FileTransferState state = FileTransferState.WAITING;

    public void addListener(final FileTransferObserver observer) {
        observers.addIfAbsent(observer);
    }

    public void removeListener(final FileTransferObserver observer) {
        observers.remove(observer);
    }

    public synchronized FileTransferState getState() {
        return state;
    }

    public boolean isActive() {
        return !getState().isTerminal();
    }

    /**
     * Moves to the new state and tells the observers, once; a transfer that is over stays over.
     *
     * @return whether the state changed
     */
    public boolean changeState(final FileTransferState newState, final FileTransferEvent reason) {
        synchronized (this) {
            if (state == newState || state.isTerminal()) {
                return false;
            }
            state = newState;
        }
        for (final FileTransferObserver observer : observers) {
            observer.onStateChange(this, newState, reason);
        }
        return true;
    }

    public void fireEvent(final FileTransferEvent event) {
        for (final FileTransferObserver observer : observers) {
            observer.onEvent(this, event);
        }
    }

    /** Ends the transfer from this side, unless it is over already. */
    public void cancel() {
        changeState(FileTransferState.CANCELLED, new FileTransferEvent("cancelled locally"));
    }

    @Override
    public String toString() {
        return "FileTransfer{" + getState() + '}';
    }
}
