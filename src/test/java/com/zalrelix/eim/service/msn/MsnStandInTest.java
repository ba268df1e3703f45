package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.model.StandInClients;

import im.StandIn;
import im.msn.MsnServer;

import org.junit.Test;

/**
 * Two MSN accounts sign in to the server stand-in through the program's client: a wrong password
 * is refused, each has the other in its contact list with its presence, a message goes both ways.
 */
public class MsnStandInTest {

    @Test(timeout = 60000)
    public void twoAccountsSeeEachOtherAndTalk() throws Exception {
        try (MsnServer server = new MsnServer(0, StandIn.of(new String[0], "ann@example.com:annpass", "bob@example.com:bobpass"))) {
            new StandInClients(30, server.start()).talk("ann@example.com", "annpass", "bob@example.com", "bobpass");
        }
    }

    @Test(timeout = 60000)
    public void aDeclinedFileIsRejectedAtTheSender() throws Exception {
        try (MsnServer server = new MsnServer(0, StandIn.of(new String[0], "ann@example.com:annpass", "bob@example.com:bobpass"))) {
            new StandInClients(30, server.start()).sendFile("ann@example.com", "annpass", "ann@example.com", "bob@example.com",
                    "bobpass", "bob@example.com", false);
        }
    }

    @Test(timeout = 90000)
    public void aFileSentArrivesWhole() throws Exception {
        try (MsnServer server = new MsnServer(0, StandIn.of(new String[0], "ann@example.com:annpass", "bob@example.com:bobpass"))) {
            new StandInClients(30, server.start()).sendFile("ann@example.com", "annpass", "ann@example.com", "bob@example.com",
                    "bobpass", "bob@example.com");
        }
    }

    @Test(timeout = 90000)
    public void theListKeepsWhatTheClientEdits() throws Exception {
        try (MsnServer server = new MsnServer(0, StandIn.of(new String[0], "ann@example.com:annpass", "bob@example.com:bobpass"))) {
            new StandInClients(30, server.start()).editList("ann@example.com", "annpass", "ann@example.com", "bob@example.com",
                    "bobpass", "bob@example.com", false); // b allows a already: not asked again
        }
    }
}
