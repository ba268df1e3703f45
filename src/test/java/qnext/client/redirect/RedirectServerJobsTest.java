/*
 * Drives Redirect, the client's server layer, against a StubServer that is started before each
 * test and stopped after it. Each test registers its accounts, logs on with accountLogin, and then
 * checks what a later request or a polled ServerEvent carries back. An error code of 1 is what
 * every test takes as acceptance. Listeners added with addServerEventListener go in before the
 * log-on, and the tests wait up to 20 seconds on a BlockingQueue for the events they expect. The
 * translation and webmail tests start a second StubServer over the temporary folder that holds the
 * files it serves.
 */
package qnext.client.redirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinLanguage;

import qnext.client.internal.ClientEvent;
import qnext.client.internal.ClientEventInstantMessage;
import qnext.client.internal.event.EimAccountRedirectEvent;
import qnext.client.internal.LoginResponse;
import qnext.client.internal.ServerEvent;
import qnext.client.internal.ServerEventListener;
import qnext.client.internal.ServerResponse;
import qnext.client.server.ClientContext;
import qnext.client.server.storage.Configuration;
import qnext.client.server.storage.Header;
import qnext.client.server.storage.Order;
import qnext.client.server.storage.QnextContainer;
import qnext.client.internal.event.ServerEventInstantMessage;
import qnext.search.Contact;
import qnext.search.SearchCriteria;
import qnext.server.stub.StubServer;
import qnext.server.stub.StubState;

/**
 * The client's server layer (Redirect and its requests) against the server stand-in on
 * 127.0.0.1: an account is created, logged on to and given its details, which a user search
 * returns; a message one client sends comes out of the other client's poll; a wrong password and
 * a refused IM account come back with the server's error codes, a wrong password is no lost
 * session; an IM account added with its settings keeps each in its field; the Facebook edition
 * logs on by its download code and upgrades the account; the options saved by one log-on come back
 * at the next; a translation the server serves takes the place of the shipped strings.
 */
public class RedirectServerJobsTest {
    /**
     * A new server for each test, so accounts registered in one test do not exist in the next.
     */
    private StubServer server;
    /**
     * The client under test; a test that needs a second client builds its own Redirect against the
     * same port.
     */
    private Redirect redirect;

    /**
     * Root for the files a second StubServer serves, such as translations and webmail data; JUnit
     * deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void start() throws Exception {
        // No file root is given here, unlike the translation and webmail tests, which pass
        // folder.getRoot() to their own server.
        server = new StubServer(null);
        server.start(0);
        redirect = new Redirect();
        // This must come after start(0), because the URL is built from the port that getPort
        // reports once the server is running.
        redirect.setServer("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stop() {
        // This stops only the shared server; tests that start another StubServer stop it in their
        // own finally block.
        server.stop();
    }

    private int register(String name, String password) {
        ServerResponse created = redirect.accountRegister(name, password, name + "@example.org");
        assertEquals(1, created.getErrorCode());
        return ((Integer) created.getServerData()).intValue();
    }

    @Test
    public void createdAccountLogsOnAndItsDetailsAreFoundBack() {
        int uid = register("ann", "pw-ann-1");
        // The sessionID and privateID in the LoginResponse are what each later authenticated
        // request here (accountUpdate, setServerStorageData, accountLogout) must carry.
        ServerResponse login = redirect.accountLogin(uid, "pw-ann-1", 5400, new ArrayList(), 0, false);
        assertEquals(1, login.getErrorCode());
        LoginResponse session = (LoginResponse) login.getServerData();
        assertTrue(session.sessionID > 0 && session.privateID > 0);

        // the details in the order of the update tokens (QnextServerLayer.UPDATE_*)
        String[] details = new String[18];
        // Only the slots read back below are set, and the rest stay null: slot 2 returns as the
        // first name, slot 6 as the gender and slot 9 as the city.
        details[0] = "ann";
        details[2] = "Ann";
        details[5] = "ann@example.org";
        details[6] = "1";
        details[9] = "Halifax";
        assertEquals(1, redirect.accountUpdate(uid, session.sessionID, session.privateID, details).getErrorCode());

        // The criteria search by the uid as text, and the final flag is false here. The e-mail
        // test sets it to true when the user reads his own details.
        ServerResponse found = redirect.userSearch(new SearchCriteria[] { new SearchCriteria(Integer.toString(uid), 1, 1, 1) }, false);
        assertEquals(1, found.getErrorCode());
        Contact[] contacts = (Contact[]) found.getServerData();
        assertEquals(1, contacts.length);
        assertEquals("Ann", contacts[0].getFirstName());
        assertEquals("1", contacts[0].getGender());
        assertEquals("Halifax", contacts[0].getCity());
    }

    @Test
    public void messageOfOneClientReachesTheOther() throws Exception {
        int ann = register("ann", "pw-ann-1");
        int bob = register("bob", "pw-bob-1");
        // A second Redirect with its own listener acts as the receiving client. The queue holds 16
        // events, and add throws if it is full.
        Redirect bobs = new Redirect();
        bobs.setServer("http://127.0.0.1:" + server.getPort());
        final BlockingQueue received = new ArrayBlockingQueue(16);
        bobs.addServerEventListener(new ServerEventListener() {
            public void processEvent(ServerEvent event) {
                // Only instant messages are queued; any other event data from the poll is ignored.
                if (event.getData() instanceof ServerEventInstantMessage)
                    received.add(event.getData());
            }
        });
        assertEquals(1, redirect.accountLogin(ann, "pw-ann-1", 5400, new ArrayList(), 0, false).getErrorCode());
        // Bob's client logs on with port 5401, while Ann's uses 5400.
        assertEquals(1, bobs.accountLogin(bob, "pw-bob-1", 5401, new ArrayList(), 0, false).getErrorCode());
        assertEquals(1, redirect.addContact(Integer.valueOf(0), Integer.toString(bob), "Friends").getErrorCode());

        // The message is posted through Ann's client, and only Bob's client has the listener, so
        // the text can reach the queue only by way of the server.
        redirect.postClientEvent(new ClientEvent(ann, bob, 1, new ClientEventInstantMessage("hello bob", 0, false, 0)));
        // poll returns null after 20 seconds with nothing received; casting null does not throw,
        // so assertNotNull reports the failure.
        ServerEventInstantMessage message = (ServerEventInstantMessage) received.poll(20, TimeUnit.SECONDS);
        assertNotNull(message);
        assertEquals("hello bob", message.getMsg());
        // getId is the sender, Ann, not the recipient.
        assertEquals(ann, message.getId());
    }

    @Test
    public void refusalsKeepTheServersErrorCodes() {
        int uid = register("bob", "pw-bob-1");
        // A wrong password comes back with StubState.ERR_ACCESS passed through as the response's
        // error code.
        assertEquals(StubState.ERR_ACCESS, redirect.accountLogin(uid, "wrong", 5400, new ArrayList(), 0, false).getErrorCode());

        // After the failed attempt, the right password still logs on.
        assertEquals(1, redirect.accountLogin(uid, "pw-bob-1", 5400, new ArrayList(), 0, false).getErrorCode());
        // add_account is read without longs: its refusal still carries the server's code
        ServerResponse refused = redirect.saveEim("MSN", null, "secret", Boolean.TRUE, Boolean.FALSE, null, null,
                null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null);
        // The second argument, which takes the login in the addAccount call of the next test, is
        // null here. The code expected back is ERR_MISSING.
        assertNotNull(refused);
        assertEquals(StubState.ERR_MISSING, refused.getErrorCode());
    }

    @Test
    public void anImAccountAddedWithItsSettingsKeepsEachInItsField() throws Exception {
        int uid = register("ann", "pw-ann-1");
        // The listener is added before the log-on and addAccount, because the
        // EimAccountRedirectEvent is looked for in what the session's poll delivers.
        final BlockingQueue added = new ArrayBlockingQueue(16);
        redirect.addServerEventListener(new ServerEventListener() {
            public void processEvent(ServerEvent event) {
                if (event.getData() instanceof EimAccountRedirectEvent)
                    added.add(event.getData());
            }
        });
        assertEquals(1, redirect.accountLogin(uid, "pw-ann-1", 5400, new ArrayList(), 0, false).getErrorCode());
        // Each string and number here is distinct: "jabber.example.org" must return as getServer,
        // "home" as getResource and 5223 as getPort. A value that ends up in the wrong field would
        // therefore fail its assertion.
        assertEquals(1, redirect.addAccount("XMPP", "ann@example.org", "secret", Boolean.TRUE, Boolean.TRUE, "home",
                "jabber.example.org", Integer.valueOf(0), Boolean.FALSE, Boolean.TRUE, Boolean.FALSE,
                Integer.valueOf(5223)).getErrorCode());

        EimAccountRedirectEvent event = (EimAccountRedirectEvent) added.poll(20, TimeUnit.SECONDS);
        assertNotNull(event);
        RedirectEIM eim = event.getRedirectEim();
        assertEquals("jabber.example.org", eim.getServer());
        assertEquals("home", eim.getResource());
        assertEquals(Integer.valueOf(5223), eim.getPort());
        assertEquals(Boolean.TRUE, eim.getXmpp());
        assertEquals(Boolean.TRUE, eim.getSecure());
        assertEquals(Boolean.TRUE, eim.getRequireSecure());
    }

    /**
     * Logs on at port 5400 and fails the test unless the code is 1. The e-mail tests call it again
     * on the same Redirect for a second account, and rely on the searches that follow running as
     * that account.
     */
    private LoginResponse logon(int uid, String password) {
        ServerResponse r = redirect.accountLogin(uid, password, 5400, new ArrayList(), 0, false);
        assertEquals(1, r.getErrorCode());
        return (LoginResponse) r.getServerData();
    }

    /** the shutdown events (type 8) the client is sent, which end it */
    private List shutdowns() {
        // A plain list is read right after the request returns, with no wait. The wrong-password
        // test therefore counts only shutdown events that have arrived by the time the call ends.
        final List shutdowns = new ArrayList();
        redirect.addServerEventListener(new ServerEventListener() {
            public void processEvent(ServerEvent event) {
                if (event.getType() == 8)
                    shutdowns.add(event);
            }
        });
        return shutdowns;
    }

    @Test
    public void wrongPasswordIsNoLostSession() {
        List shutdowns = shutdowns();
        int uid = register("ann", "pw-ann-1");
        // The shutdown listener is added before registration, so a shutdown caused by registering
        // or by the wrong password would also be counted.
        assertEquals(StubState.ERR_ACCESS, redirect.accountLogin(uid, "wrong", 5400, new ArrayList(), 0, false).getErrorCode());
        assertEquals(0, shutdowns.size());
        // a request of a session that the server no longer knows still ends the client
        assertEquals(StubState.ERR_SESSION, redirect.accountUpdate(uid, 5, 7, new String[18]).getErrorCode());
        // Exactly one shutdown: the wrong password added none, and the request with an unknown
        // session added one.
        assertEquals(1, shutdowns.size());
    }

    @Test
    public void editedEmailSharingComesBackHiddenFromOthersAndAnUnsetGenderIsNotSentAsFemale() {
        int uid = register("ann", "pw-ann-1");
        LoginResponse s = logon(uid, "pw-ann-1");
        String[] details = new String[18];
        // Unlike the first test, every slot is "" rather than null, so the second update sends an
        // empty gender rather than a missing one.
        java.util.Arrays.fill(details, "");
        details[0] = "ann";
        details[6] = "1";
        // Slot 17 set to "0" returns as getEmailShared "0", the address hidden from others.
        details[17] = "0";
        assertEquals(1, redirect.accountUpdate(uid, s.sessionID, s.privateID, details).getErrorCode());
        // Only the gender is cleared in this update. The search must still report "1", the value
        // the first update set, so the empty value does not replace it.
        details[6] = "";
        assertEquals(1, redirect.accountUpdate(uid, s.sessionID, s.privateID, details).getErrorCode());

        // The search uses true while Ann's session is still the one logged on through this
        // Redirect.
        Contact me = ((Contact[]) redirect.userSearch(new SearchCriteria[] { new SearchCriteria(Integer.toString(uid), 1, 1, 1) }, true).getServerData())[0];
        assertEquals("1", me.getGender());
        assertEquals("0", me.getEmailShared());
        // Edit account loads the user's own details by this search: his hidden address comes back to him alone
        assertEquals("ann@example.org", me.getEmail());
        // Bob logs on through the same Redirect, and the search with false now returns Ann's
        // hidden address as the empty string.
        logon(register("bob", "pw-bob-1"), "pw-bob-1");
        assertEquals("", ((Contact[]) redirect.userSearch(new SearchCriteria[] { new SearchCriteria(Integer.toString(uid), 1, 1, 1) }, false).getServerData())[0].getEmail());
    }

    @Test
    public void aNewAccountsUntouchedEmailBoxKeepsItsAddressFromOthers() {
        // the create wizard's values: untouched fields are "", which leaves the e-mail box out
        String[] details = new String[18];
        java.util.Arrays.fill(details, "");
        // The update comes after the log-on because accountUpdate needs the session and private
        // ids.
        int ann = register("ann", "pw-ann-1");
        LoginResponse s = logon(ann, "pw-ann-1");
        assertEquals(1, redirect.accountUpdate(ann, s.sessionID, s.privateID, details).getErrorCode());

        // A third account, cy, logs on through this Redirect, so the search runs as someone other
        // than Ann.
        logon(register("cy", "pw-cy-1"), "pw-cy-1");
        Contact[] found = (Contact[]) redirect.userSearch(new SearchCriteria[] { new SearchCriteria(Integer.toString(ann), 1, 1, 1) },
                false).getServerData();
        assertEquals("", found[0].getEmail());
    }

    @Test
    public void facebookCodeLogsOnAndTheAccountIsUpgraded() throws Exception {
        // Shutdowns are collected across the whole flow, including the logout and the failed code
        // lookup at the end, and none may occur.
        List shutdowns = shutdowns();
        int uid = register("fbann", "pw-fb-1");
        // The download code is fetched straight over HTTP by the address the register helper gave
        // this account.
        InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/facebook/download_code?email=fbann@example.org").openStream();
        // The regex keeps only the value of the "code" field. If the reply has no such field,
        // replaceAll leaves the whole text unchanged.
        String code = new String(in.readAllBytes(), "utf-8").replaceAll(".*\"code\":\"([^\"]+)\".*", "$1");
        in.close();

        ServerResponse info = redirect.translateCodeToEmail(code);
        assertEquals(1, info.getErrorCode());
        // The uid in the map is a Long, hence Long.valueOf. Its password must be accepted by the
        // log-on that follows.
        Map account = (Map) info.getServerData();
        assertEquals(Long.valueOf(uid), account.get("uid"));
        LoginResponse s = logon(uid, (String) account.get("password"));
        // Both markFacebookAssociation and upgradeFacebookAccount need the live session's ids.
        assertEquals(1, redirect.markFacebookAssociation(uid, s.sessionID, s.privateID).getErrorCode());
        assertEquals(1, redirect.upgradeFacebookAccount(uid, "pw-full-1", s.sessionID, s.privateID).getErrorCode());
        redirect.accountLogout(uid, s.sessionID, s.privateID);
        // After the logout, a log-on with pw-full-1 succeeds only if the upgrade set that
        // password.
        logon(uid, "pw-full-1");

        // An unknown code is answered with StubState.ERR_EMAIL_NONE.
        assertEquals(StubState.ERR_EMAIL_NONE, redirect.translateCodeToEmail("no-such-code").getErrorCode());
        assertTrue(shutdowns.isEmpty());
    }

    @Test
    public void optionsSavedWithAnEmptyContactListAreRestoredAtTheNextLogOn() {
        int uid = register("ann", "pw-ann-1");
        LoginResponse first = (LoginResponse) redirect.accountLogin(uid, "pw-ann-1", 5400, new ArrayList(), 0, false).getServerData();
        Header options = new Header();
        options.setShowNotify(true);
        options.setSetAwayIdleTime(7);
        // The saved Configuration holds the Header, two empty Orders, an empty QnextContainer and
        // two empty lists. The contact list is empty, but the header values must still come back.
        Configuration saved = new Configuration(options, new Order(), new Order(), new QnextContainer(), new ArrayList(), new ArrayList());
        // The options are saved under the first session, which is then logged out, so they can
        // come back only from the server at the next log-on.
        assertEquals(1, redirect.setServerStorageData(uid, first.sessionID, first.privateID, saved).getErrorCode());
        redirect.accountLogout(uid, first.sessionID, first.privateID);

        ServerResponse again = redirect.accountLogin(uid, "pw-ann-1", 5400, new ArrayList(), 0, false);
        // configurationData on the LoginResponse is where a log-on returns what
        // setServerStorageData stored.
        Configuration restored = ((LoginResponse) again.getServerData()).configurationData;
        assertNotNull(restored);
        assertEquals(7, restored.getHeader().getSetAwayIdleTime());
        assertEquals(true, restored.getHeader().getShowNotify());
    }

    @Test
    public void servedTranslationTakesThePlaceOfTheShippedStrings() throws Exception {
        File lang = folder.newFolder("lang");
        // lang/fr.properties under the temporary root is the file the translating server reads.
        // The value is written as UTF-8 with an accented letter, and the assertion below compares
        // that letter.
        Writer out = new OutputStreamWriter(new FileOutputStream(new File(lang, "fr.properties")), "utf-8");
        out.write("Menu.Main.Tools=Outils & r\u00e9glages\n");
        out.close();
        StubServer translating = new StubServer(folder.getRoot());
        translating.start(0);
        // The skin is loaded with the shipped strings first, so Menu.Main.Tools reads "Tools"
        // before any translation is set.
        Skin skin = new Skin(null, ClientContext.SKIN_PATH);
        skin.setStringTable(new SkinLanguage().loadLanguage("qnext", null));
        try {
            Redirect client = new Redirect();
            client.setServer("http://127.0.0.1:" + translating.getPort());
            // The first element of the returned String[] is the text that is later passed to
            // loadLanguage.
            ServerResponse reply = client.getLangauge("", "fr");
            assertEquals(1, reply.getErrorCode());
            // Fetching the language changes nothing by itself; the shipped text stays until
            // setTranslateLanguage is called.
            assertEquals("Tools", skin.findStringTableEntry("Menu.Main.Tools"));
            Skin.setTranslateLanguage(new SkinLanguage().loadLanguage(((String[]) reply.getServerData())[0]));
            assertEquals("Outils & r\u00e9glages", skin.findStringTableEntry("Menu.Main.Tools"));
            // A key absent from fr.properties still gives the shipped string, so the translation
            // replaces strings key by key.
            assertEquals("Options...", skin.findStringTableEntry("Menu.Main.Tools.Options"));
        } finally {
            // setTranslateLanguage is static, so it is reset in finally; otherwise the French
            // strings would stay in place for later tests in the same JVM.
            Skin.setTranslateLanguage(null);
            translating.stop();
        }
    }

    @Test
    public void webmailContactsComeOnlyWithTheRightPasswordAndAWrongOneKeepsTheSession() throws Exception {
        // webmail/gmail/<address>.properties under the server root holds the mail password and one
        // address=name line for each contact.
        File service = new File(folder.getRoot(), "webmail/gmail");
        service.mkdirs();
        Writer out = new OutputStreamWriter(new FileOutputStream(new File(service, "ann@gmail.com.properties")), "utf-8");
        out.write("password=mail-pw\nbob@example.org=Bob\n");
        out.close();
        StubServer mail = new StubServer(folder.getRoot());
        mail.start(0);
        try {
            Redirect client = new Redirect();
            client.setServer("http://127.0.0.1:" + mail.getPort());
            ServerResponse created = client.accountRegister("ann", "pw-ann-1", "ann@example.org");
            int uid = ((Integer) created.getServerData()).intValue();
            // Registration and log-on are done directly on this client, because the register and
            // logon helpers use the shared redirect and its server.
            LoginResponse session = (LoginResponse) client.accountLogin(uid, "pw-ann-1", 5400, new ArrayList(), 0, false).getServerData();

            final List shutdowns = new ArrayList();
            // This listener is added after the log-on, so it counts only shutdowns caused by the
            // webmail requests.
            client.addServerEventListener(new ServerEventListener() {
                public void processEvent(ServerEvent event) {
                    if (event.getType() == 8)
                        shutdowns.add(event);
                }
            });
            // a wrong webmail password is told in the e-mail account dialog, the session goes on
            ServerResponse refused = client.retrieveEmailContacts(uid, session.sessionID, session.privateID, "gmail", "ann@gmail.com", "wrong");
            // The refusal is checked by its text, the message the e-mail account dialog shows, not
            // by a code.
            assertEquals("The user name or the password was not accepted.", refused.getErrorString());
            assertEquals(0, shutdowns.size());
            ServerResponse fetched = client.retrieveEmailContacts(uid, session.sessionID, session.privateID, "gmail", "ann@gmail.com", "mail-pw");
            Contact[] contacts = (Contact[]) fetched.getServerData();
            assertEquals(1, contacts.length);
            assertEquals("bob@example.org", contacts[0].getEmail());
        } finally {
            mail.stop();
        }
    }
}
