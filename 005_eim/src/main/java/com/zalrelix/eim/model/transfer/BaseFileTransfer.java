package com.zalrelix.eim.model.transfer;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.exception.EIMExceptionNet;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the file transfer sessions of the services: keeps the listeners and hands them the
 * status and progress events the session fires.
 */
public abstract class BaseFileTransfer
{
    /**
     * Listener of the events of one transfer session.
     */
    public interface Listener
    {
        void onTransferEvent(TransferStatusEvent event);
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    protected BaseFileTransfer()
    {
    }

    /**
     * Stops the transfer; the reason is told to the other side where the service can.
     */
    public abstract void cancel(String reason) throws EIMExceptionNet;

    public void addTransferListener(Listener listener)
    {
        if (null == listener) throw new NullPointerException("listener");
        listeners.addIfAbsent(listener);
    }

    public void removeTransferListener(Listener listener)
    {
        listeners.remove(listener);
    }

    /**
     * A failing listener is logged and the others are still told.
     */
    protected void fireEvent(TransferStatusEvent event)
    {
        for (Listener listener : listeners)
        {
            try
            {
                listener.onTransferEvent(event);
            }
            catch (RuntimeException ex)
            {
                EIMLogger.getInstance().traceWarnWithError(EIMLogger.LogModule.FT, "Exception in transfer listener", ex);
            }
        }
    }
}
