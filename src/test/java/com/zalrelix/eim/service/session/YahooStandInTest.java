/*
 * Runs whole client sessions against an in-process Yahoo! server from im.yahoo. Before each test,
 * a temporary lib folder gets a yim.properties that points every host and URL the client reads at
 * that server's TCP and HTTP ports. The client factory singleton is then told to load its
 * properties from that folder. After each test the singleton is reset to null, the server is
 * closed and the folder is removed. Each test hands the started server to a StandInClients driver
 * that uses the two accounts registered at setup.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.eim.model.EIMFactoryClient;
import com.zalrelix.eim.model.StandInClients;

import im.StandIn;
import im.yahoo.YahooServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two Yahoo! accounts log in to the server stand-in through the program's client, with the token
 * URLs of lib/yim.properties pointed at it: a wrong password is refused, each has the other in its
 * contact list with its presence, a message goes both ways.
 */
public class YahooStandInTest {

    private YahooServer server;
    private File lib;

    @Before
    public void start() throws Exception {
        // Ports of 0 leave the choice to the server; the real ports are read back with getPort and
        // getHttpPort. Each account is given as address:password.
        server = new YahooServer(0, 0, StandIn.of(new String[0], "ann@example.com:annpass", "bob@example.com:bobpass"));
        String web = "http://127.0.0.1:" + server.getHttpPort();
        // The placeholders {0} to {3} stay in the URL for the client to fill in; only the port is
        // fixed here.
        String relay = "http://{0}:" + server.getHttpPort() + "/relay?token={1}&sender={2}&recver={3}";
        lib = Files.createTempDirectory("yimlib").toFile();
        try (OutputStream out = new FileOutputStream(new File(lib, "yim.properties"))) {
            // Written as ISO-8859-1, the encoding java.util.Properties uses for byte streams, with
            // one key per line.
            out.write(("EIMYimHostMain=127.0.0.1\nEIMYimPortMain=" + server.getPort() + "\nEIMYimUrlCapacityTcp=" + web
                    + "/capacity\nEIMYimUrlAuthGetKey=" + web + "/config/pwtoken_get\nEIMYimUrlLogin2=" + web
                    + "/config/pwtoken_login\nEIMYimUrlHttpBin=" + web + "/notify/\nEIMYimHostFTRelay=127.0.0.1\n"
                    + "EIMYimUrlFT13Send=" + relay + "\nEIMYimUrlFT13Receive=" + relay + "\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        // The factory is a process-wide singleton, so this folder stays in force until stop resets
        // it.
        EIMFactoryClient.getInstance().setFolderProperties(lib);
    }

    @After
    public void stop() throws Exception {
        EIMFactoryClient.getInstance().setFolderProperties(null);
        server.close();
        // The file has to be deleted before the folder, because File.delete does not remove a
        // non-empty directory.
        new File(lib, "yim.properties").delete();
        lib.delete();
    }

    @Test(timeout = 60000)
    public void twoAccountsSeeEachOtherAndTalk() throws Exception {
        // server.start() is called inside each test, after setup has written the properties with
        // the server's ports.
        new StandInClients(40, server.start()).talk("ann@example.com", "annpass", "bob@example.com", "bobpass");
    }

    @Test(timeout = 60000)
    public void anAccountDisconnectedConnectsAgain() throws Exception {
        new StandInClients(40, server.start()).reconnect("ann@example.com", "annpass");
    }

    @Test(timeout = 60000)
    public void aDeclinedFileIsRejectedAtTheSender() throws Exception {
        // Differs from the next test only by its trailing false argument.
        new StandInClients(40, server.start()).sendFile("ann@example.com", "annpass", "ann@example.com", "bob@example.com",
                "bobpass", "bob@example.com", false);
    }

    @Test(timeout = 90000)
    public void aFileSentArrivesWhole() throws Exception {
        new StandInClients(40, server.start()).sendFile("ann@example.com", "annpass", "ann@example.com", "bob@example.com",
                "bobpass", "bob@example.com");
    }

    @Test(timeout = 90000)
    public void theListKeepsWhatTheClientEdits() throws Exception {
        new StandInClients(40, server.start()).editList("ann@example.com", "annpass", "ann@example.com", "bob@example.com",
                "bobpass", "bob@example.com", true);
    }

    @Test(timeout = 90000)
    public void aRefusedAccountIsAskedAgain() throws Exception {
        new StandInClients(40, server.start()).addRefused("ann@example.com", "annpass", "ann@example.com", "bob@example.com",
                "bobpass", "bob@example.com");
    }
}
