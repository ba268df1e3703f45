package com.zalrelix.eim.service.mailcheck;

import com.zalrelix.eim.service.oscar.client.connection.Connection2;
import com.zalrelix.eim.service.oscar.client.connection.session.ServiceSession;
import com.zalrelix.eim.service.oscar.client.connection.session.family.AbstractService;
import com.zalrelix.eim.service.oscar.protocol.cmd.conn.ContactList;
import com.zalrelix.eim.service.oscar.protocol.cmd.mailcheck.MailActivateCommand;
import com.zalrelix.eim.service.oscar.protocol.cmd.mailcheck.MailCheckCommands;
import com.zalrelix.eim.service.oscar.protocol.cmd.mailcheck.MailStatusRequest;
import com.zalrelix.eim.service.oscar.protocol.cmd.mailcheck.MailUpdateCommand;
import com.zalrelix.eim.service.snac.factory.SnacPacketEvent;
import com.zalrelix.eim.service.oscar.protocol.snac.SnacCommand;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.mailcheck.MailCheckServiceListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service for family 0x18. It starts mail checking once connected and hands each mail update to
 * its listeners.
 */
public class MailCheckService extends AbstractService implements MailCheckListenerRegistry {

    private static final com.zalrelix.eim.service.oscar.logging.Logger2 LOG = com.zalrelix.eim.service.oscar.logging.LoggerFactory.getLogger("MailCheckService");

    private final CopyOnWriteArrayList<MailCheckServiceListener> listeners =
            new CopyOnWriteArrayList<MailCheckServiceListener>();

    public ContactList getServiceInfo() {
        return MailCheckCommands.FAMILY_INFO;
    }

    public MailCheckService(Connection2 connection, ServiceSession session) {
        // 0x18 must equal MailCheckFamily.getFamilyId().
        super(connection, session, 0x18);
    }


    @Override
    public void serviceConnected() {
        LOG.debug("mail service connected - sending status request and  activation commands");
        sendSnac(new MailStatusRequest());
        sendSnac(new MailActivateCommand());
        // Marks the service ready right after queuing both commands, without waiting for any
        // reply.
        setReady();        
    }


    @Override
    public void handleMailUpdate(SnacPacketEvent e) {
        SnacCommand packet = e.getSnacCommand();
        // Packets of any other type are dropped without a log entry.
        if (packet instanceof MailUpdateCommand) {
            MailUpdateCommand message = (MailUpdateCommand)packet;
            if(LOG.isDebugEnabled())
                LOG.debug("got mail update : "+message);
            // The loop walks a snapshot of the copy-on-write list. A listener removed during a
            // callback still gets this update, and one added during it does not.
            for (MailCheckListener l : (CopyOnWriteArrayList<MailCheckListener>) (CopyOnWriteArrayList) listeners) {
                // Each listener receives its own MailCheckUpdate instance.
                l.mailUpdated(this, new MailCheckUpdate(message.getUnreadCount(), message.getDomain(),message.getMailUrl(),
                        message.getAlertTitle(), message.getFlags()));
            }
        }
    }


    /**
     * Registering the same listener twice has no effect.
     */
    public void addListener(MailCheckListener l) {
        ((CopyOnWriteArrayList) listeners).addIfAbsent(l);
    }

    public void removeListener(MailCheckListener l) {
        listeners.remove(l);
    }

}
