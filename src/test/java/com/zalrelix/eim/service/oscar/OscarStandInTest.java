package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.model.StandInClients;

import im.StandIn;
import im.oscar.OscarServer;

import org.junit.Test;

/**
 * Two AIM accounts, or two ICQ accounts, log on to the OSCAR stand-in through the program's
 * client: a wrong password is refused, each has the other in its contact list with its presence,
 * a message goes both ways, the other's log-off shows. (iChat is the AIM client with its own
 * settings file.)
 */
public class OscarStandInTest {

    private static void talk(final int service, final String a, final String b) throws Exception {
        final OscarServer server = new OscarServer(0, StandIn.of(new String[0], a + ":secret", b + ":pass"));
        try {
            new StandInClients(service, server.start()).talk(a, "secret", b, "pass");
        } finally {
            server.close();
        }
    }

    @Test(timeout = 60000)
    public void aimAccountsSeeEachOtherAndTalk() throws Exception {
        talk(10, "bob", "alice");
    }

    @Test(timeout = 60000)
    public void icqAccountsSeeEachOtherAndTalk() throws Exception {
        talk(20, "111111", "222222");
    }

    @Test(timeout = 90000)
    public void theIcqListKeepsWhatTheClientEdits() throws Exception {
        try (OscarServer server = new OscarServer(0, StandIn.of(new String[0], "111111:secret", "222222:pass"))) {
            new StandInClients(20, server.start()).editList("111111", "secret", "111111", "222222", "pass", "222222", true);
        }
    }
}
