/*
 * Service family with id 0x18 that builds MailCheckService instances and keeps one listener list
 * shared across them. Each service it creates gets the same proxy as its listener. The proxy
 * forwards calls to every listener registered here, so registrations can come before or after a
 * service is created.
 */
package com.zalrelix.eim.service.mailcheck;

import com.zalrelix.eim.service.oscar.client.connection.Connection2;
import com.zalrelix.eim.service.oscar.client.connection.session.ServiceSession;
import com.zalrelix.eim.service.oscar.client.connection.session.family.FamilyConfig;
import com.zalrelix.eim.service.oscar.client.connection.session.family.ServiceContext;
import com.zalrelix.eim.service.oscar.client.connection.session.family.ServiceFamily;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.mailcheck.MailCheckServiceListener;

import java.util.concurrent.CopyOnWriteArrayList;

public class MailCheckFamily extends ServiceFamily<MailCheckService> implements MailCheckListenerRegistry {
    private final CopyOnWriteArrayList<MailCheckServiceListener> listeners =
            new CopyOnWriteArrayList<MailCheckServiceListener>();
    // forwards every call to all listeners registered on this family
    private final MailCheckListener listenerProxy = com.zalrelix.eim.util.exception.ListenerProxy.create(
            listeners, MailCheckListener.class);


    public MailCheckFamily(FamilyConfig config) {
        super(config);
    }

    @Override
    public int getFamilyId() {
        return 0x18;
    }


    @Override
    protected MailCheckService createService(Connection2 connection,
                                                   ServiceSession service) {
        MailCheckService serviceImpl = new MailCheckService(connection, service);
        // Without this, listeners added to the family would never hear from the service.
        serviceImpl.addListener(listenerProxy);
        return serviceImpl;
    }

    /**
     * Both hooks are empty, so service creation and initialisation do no extra work here.
     */
    protected void onServiceCreated(MailCheckService familyService) {
    }

    protected void onServiceInit(MailCheckService familyService, ServiceContext context) {
    }

    /**
     * addIfAbsent keeps a listener registered twice as one entry, so it is notified once per
     * event.
     */
    public void addListener(MailCheckListener l) {
        ((CopyOnWriteArrayList) listeners).addIfAbsent(l);
    }

    public void removeListener(MailCheckListener l) {
        listeners.remove(l);
    }

}
