/*
 * Runs the mail-check exchange on one SNAC processor and turns server mail updates into listener
 * callbacks. Construction registers the command factory and this object as a packet listener.
 * serviceConnected then sends the status request and the activation command and marks the service
 * ready. onSnacPacket reacts only to MailUpdateCommand, giving each listener a MailUpdate built
 * from the unread count.
 */
package com.zalrelix.eim.service.mailcheck;

import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.mailcheck.MailCheckArbiter;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.mailcheck.MailUpdate;
import com.zalrelix.eim.service.oscar.protocol.cmd.mailcheck.MailActivateCommand;
import com.zalrelix.eim.service.oscar.protocol.cmd.mailcheck.MailCheckCommands;
import com.zalrelix.eim.service.oscar.protocol.cmd.mailcheck.MailStatusRequest;
import com.zalrelix.eim.service.oscar.protocol.cmd.mailcheck.MailUpdateCommand;
import com.zalrelix.eim.service.snac.factory.SnacPacketEvent;
import com.zalrelix.eim.service.snac.factory.Request;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;
import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.mailcheck.MailCheckListener;

import java.util.concurrent.CopyOnWriteArrayList;

public class MailCheckService implements MailCheckArbiter, SnacProcessor.PacketListener {

    private static final com.zalrelix.eim.service.oscarcore.logging.OscarLogger LOG = com.zalrelix.eim.service.oscarcore.logging.LoggerFactory.getLogger("MailCheckService");

    private final CopyOnWriteArrayList<MailCheckListener> listeners =
            new CopyOnWriteArrayList<MailCheckListener>();
    private final SnacProcessor processor;
    /**
     * The field is volatile so that threads other than the one running serviceConnected see the
     * change; it goes from false to true once and is never reset.
     */
    private volatile boolean ready = false;

    public int[] getServiceInfo() {
        return MailCheckCommands.FAMILY_INFO;
    }

    /** Runs on the processor of the connection to the family-0x18 server. */
    public MailCheckService(SnacProcessor processor) {
        this.processor = processor;
        processor.getCmdFactoryMgr().registerFactory(new MailCheckCommands());
        processor.addPacketListener(this);
    }

    public boolean isReady() {
        return ready;
    }

    private void setReady() {
        ready = true;
    }

    private void sendSnac(SnacCommand command) {
        processor.sendRequest(new Request(command, null));
    }


    public void serviceConnected() {
        LOG.debug("mail service connected - sending status request and  activation commands");
        sendSnac(new MailStatusRequest());
        sendSnac(new MailActivateCommand());
        // ready becomes true as soon as both requests are handed to the processor, not when the
        // server replies.
        setReady();        
    }


    @Override
    public void onSnacPacket(SnacPacketEvent e) {
        SnacCommand packet = e.getSnacCommand();
        // Every other packet type is ignored.
        if (packet instanceof MailUpdateCommand) {
            MailUpdateCommand message = (MailUpdateCommand)packet;
            if(LOG.isDebugEnabled())
                LOG.debug("got mail update : "+message);
            // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners added or removed
            // during dispatch take effect from the next update, and no
            // ConcurrentModificationException is thrown.
            for (MailCheckListener l : (CopyOnWriteArrayList<MailCheckListener>) (CopyOnWriteArrayList) listeners) {
                // Each listener receives its own MailUpdate instance.
                l.mailUpdated(this, MailUpdate.ofCount(message.getUnreadCount()));
            }
        }
    }


    /**
     * Adding a listener that is already present has no effect, so each listener is called once per
     * update.
     */
    public void addListener(MailCheckListener l) {
        ((CopyOnWriteArrayList) listeners).addIfAbsent(l);
    }

    public void removeListener(MailCheckListener l) {
        listeners.remove(l);
    }

}
