package com.zalrelix.eim.service.msn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IGroup;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.model.EIMClientIdentAuth;
import com.zalrelix.eim.model.EIMFactoryClient;
import com.zalrelix.eim.model.EIMMessage;
import com.zalrelix.eim.storage.TempStorageProvider;

import im.msn.MsnServer;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two MSN accounts sign in to the server stand-in through the program's client: a wrong password
 * is refused, each has the other in its contact list with its presence, a message goes both ways.
 */
public class MsnStandInTest {

    private MsnServer server;

    @Before
    public void start() throws Exception {
        Map<String, String> accounts = new LinkedHashMap<String, String>();
        accounts.put("ann@example.com", "annpass");
        accounts.put("bob@example.com", "bobpass");
        server = new MsnServer(0, accounts);
        Thread t = new Thread(new Runnable() {
            public void run() {
                server.run();
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private IClient connect(String login, String password, BlockingQueue<Object> events) throws Exception {
        IClient client = EIMFactoryClient.getInstance().createClient(
                new EIMClientIdentAuth("", 30, "", login, password, null), null, new TempStorageProvider());
        client.addListener(recorder(events));
        assertTrue(client.connect(new PropertiesConnection("127.0.0.1", server.getPort(), 5000)));
        return client;
    }

    private static IContact waitForStatus(IClient client, String contact, int status) throws InterruptedException {
        IContact found = null;
        for (int i = 0; i < 200; i++) {
            for (IContact c : client.getContactList().getContacts()) {
                if (contact.equalsIgnoreCase(c.getName())) {
                    found = c;
                }
            }
            if (found != null && found.getStatus() == status) {
                return found;
            }
            Thread.sleep(50);
        }
        return found;
    }

    @Test(timeout = 60000)
    public void twoAccountsSeeEachOtherAndTalk() throws Exception {
        BlockingQueue<Object> refused = new LinkedBlockingQueue<Object>();
        IClient wrong = connect("ann@example.com", "nope", refused);
        assertEquals(IClientListener.ReasonClose.LOGIN_ERR_PASSWORD, refused.poll(20, TimeUnit.SECONDS));
        assertFalse(wrong.isOnline());

        BlockingQueue<Object> annGot = new LinkedBlockingQueue<Object>();
        BlockingQueue<Object> bobGot = new LinkedBlockingQueue<Object>();
        IClient ann = connect("ann@example.com", "annpass", annGot);
        IContact bob = waitForStatus(ann, "bob@example.com", 0);
        assertEquals(1, ann.getContactList().getContactCount());
        assertEquals(0, bob.getStatus());

        IClient bobClient = connect("bob@example.com", "bobpass", bobGot);
        assertEquals(1, waitForStatus(ann, "bob@example.com", 1).getStatus());
        assertEquals(1, waitForStatus(bobClient, "ann@example.com", 1).getStatus());

        assertTrue(ann.sendMessage(new EIMMessage(IMessage.IM, "ann@example.com", "bob@example.com", "hello bob", new Date())));
        IMessage toBob = (IMessage) bobGot.poll(20, TimeUnit.SECONDS);
        assertEquals("ann@example.com", toBob.getSender().toLowerCase());
        assertTrue(toBob.getMessage(), toBob.getMessage().contains("hello bob"));

        assertTrue(bobClient.sendMessage(new EIMMessage(IMessage.IM, "bob@example.com", "ann@example.com", "hi ann", new Date())));
        IMessage toAnn = (IMessage) annGot.poll(20, TimeUnit.SECONDS);
        assertTrue(toAnn.getMessage(), toAnn.getMessage().contains("hi ann"));

        bobClient.disconnect();
        assertEquals(0, waitForStatus(ann, "bob@example.com", 0).getStatus());
        ann.disconnect();
    }

    private static IClientListener recorder(final BlockingQueue<Object> into) {
        return new IClientListener() {
            public void connectionLost(IClient c, ReasonClose reason) {
                into.add(reason);
            }

            public void incomingContact(IClient c, IContact contact) {
            }

            public void incomingGroupNotification(IClient c, int nType, IGroup group) {
            }

            public void removedContact(IClient c, IContact contact) {
            }

            public void incomingOwnerNotification(IClient c, int nType) {
            }

            public void incomingMessage(IClient c, IMessage msg) {
                into.add(msg);
            }

            public void adminMessage(IClient c, IMessage msg) {
            }
        };
    }
}
