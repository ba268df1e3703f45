package com.zalrelix.eim.model;

import com.zalrelix.eim.IClient;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.email.EIMEventEmailBoxCount;
import com.zalrelix.eim.email.IEIMListenerEmailBox;
import com.zalrelix.eim.email.IEIMManipulatorEmailBox;
import com.zalrelix.eim.model.event.EmailEvent;

import java.util.Enumeration;

/**
 * Manipulates the new email listeners
 */
final class EmailBoxManipulator implements IEIMManipulatorEmailBox
{
    private static final EIMLogger log = EIMLogger.getInstance();
    private static final EIMLogger.LogModule logCategory = EIMLogger.LogModule.EMAILBOX;
    /**
     * This is read once when the class loads, so later changes to the log level do not affect the
     * trace calls guarded by it.
     */
    private static final boolean logEnabled = log.canLogInfo(logCategory);
    private static final boolean alwaysEnabled = true;
    private final ListenerNotifier/*<IEIMListenerEmailBox, EmailEvent>*/ listeners = new ListenerNotifier();
    private final IClient client;
    private boolean notifiedBefore = false;

    /**
     * Creates a manipulator with the given client instance.
     *
     * @param client Client instance passed to the listeners with each event
     */
    EmailBoxManipulator(IClient client)
    {
        this.client = client;
    }

    /**
     * Adds an email box listener.
     *
     * @param listener email box listener to add
     */
    public void addListener(IEIMListenerEmailBox listener)
    {
        listeners.addListener(listener);
    }

    /**
     * Removes an email box listener.
     *
     * @param listener email box listener to remove
     */
    public void removeListener(IEIMListenerEmailBox listener)
    {
        listeners.removeListener(listener);
    }

    /**
     * Dispatches the EmailEvent to the listeners.
     *
     * @param event email event to dispatch
     */
    void dispatchEvent(EmailEvent event)
    {
        listeners.notifyListeners(event);
    }

    private final class ListenerNotifier extends ListenerRegistry
    {
        /**
         * Notifies the listeners with the email box counts of the given event.
         */
        void notifyListeners(EmailEvent event)
        {
            // With no listeners the event is dropped, and notifiedBefore stays unchanged for the
            // next event.
            if (isEmpty())
            {
                if (logEnabled) log.traceWarn(logCategory, "Manipulator - No listeners");
                return;
            }

            EIMEventEmailBoxCount emailEventCount = new EIMEventEmailBoxCount(
                event.getNewCount(), event.getUnreadCount(), event.getEmails());

            int unreadCount = emailEventCount.getCountUnread();
            // Once an event with unread mail has been sent, later events are skipped unless they
            // report new mail. Events with no unread mail always pass and never reset the flag.
            if (unreadCount > 0)
            {
                if (notifiedBefore && emailEventCount.getCountNew() <= 0)
                {
                    if (logEnabled)
                        log.traceInfo(logCategory, "Skip notify with Manipulator event: " + emailEventCount);
                    return;
                }

                notifiedBefore = true;
            }

            if (logEnabled) log.traceInfo(logCategory, "Notify with Manipulator event: " + emailEventCount);

            Enumeration listeners = getListeners();
            while(listeners.hasMoreElements())
            {
                IEIMListenerEmailBox listener = (IEIMListenerEmailBox) listeners.nextElement();
                // Each listener's failure is caught and logged, whatever logEnabled says, so the
                // remaining listeners are still notified.
                try
                {
                    listener.onReceiveEvent(client, emailEventCount);
                }
                catch(Exception e)
                {
                    log.traceWarnWithError(logCategory, "Exception in notifying listener " + listener +
                        " with event " + emailEventCount, e);
                }
            }
        }
    }
}
