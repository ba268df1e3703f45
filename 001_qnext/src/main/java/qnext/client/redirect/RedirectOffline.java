/*
 * Stands in for the server connection while the client is offline, answering each QnextServerLayer
 * call locally. Calls that would create, change or fetch server-side data mostly come back with
 * code -1006 and an offline message; others return code 1 with empty or fixed data, and a few
 * return null. The only state carried between calls is sessionUid, set by accountLogin and cleared
 * by accountLogout, which userValidate and userRedirect use to recognise the logged-in user.
 */
package qnext.client.redirect;

import com.zalrelix.utility.Toolbox;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import qnext.errors.ErrorMessages;
import qnext.search.SearchCriteria;
import qnext.search.Contact;
import qnext.client.internal.AdvertiseCallback;
import qnext.client.internal.ClientEvent;
import qnext.client.internal.LoginResponse;
import qnext.client.internal.PeerResponse;
import qnext.client.internal.PublicZoneItem;
import qnext.client.internal.PulseResponse;
import qnext.client.internal.QnextServerLayer;
import qnext.client.internal.ResourceManager;
import qnext.client.internal.ResourceSearchDescriptor;
import qnext.client.internal.ServerEventListener;
import qnext.client.internal.ServerResponse;
import qnext.client.internal.TextAd;
import qnext.client.internal.URLByteListener;
import qnext.client.proxy.LocalAddress;
import qnext.client.server.storage.Configuration;

public class RedirectOffline implements QnextServerLayer {

    /**
     * Only stored and returned by its accessors; no other call here reads it.
     */
    private String server = "";
    /**
     * Uid of the user logged in through accountLogin, or 0 when nobody is; userValidate never
     * accepts 0 because it requires a positive id.
     */
    private int sessionUid = 0;

    public void setServer(String s) {
        this.server = s;
    }

    public String getServer() {
        return this.server;
    }

    /**
     * This and the two Facebook calls below ignore their arguments and return code 1 with no data.
     */
    public ServerResponse markMessagesAsRead(Integer eimMessageID) {
        ServerResponse response = new ServerResponse();

        response.setErrorCode(1);
        return response;
    }

    public ServerResponse markFacebookAssociation(int sessionID, int userID, int error) {
        ServerResponse response = new ServerResponse();

        response.setErrorCode(1);
        return response;
    }

    public ServerResponse upgradeFacebookAccount(int userID, String error, int error1, int error2) {
        ServerResponse response = new ServerResponse();

        response.setErrorCode(1);
        return response;
    }

    /**
     * Always answers -3001 with the matching text from ErrorMessages, whatever the message.
     */
    public ServerResponse translateCodeToEmail(String facebookMsg) {
        ServerResponse response = new ServerResponse();

        response.setErrorCode(-3001);
        response.setErrorString(ErrorMessages.getMessage(-3001));
        return response;
    }

    public void setResourceManager(ResourceManager manager) {

    }

    public void setDebug(boolean on) {
    }

    public boolean isOffline() {
        return true;
    }

    public void setAdvertisementCallback(AdvertiseCallback cb) {
        // Calls back at once with a null advertisement, so cb must not be null.
        cb.setAdvertisment(null);
    }

    /**
     * Computes the CRC package locally for the file at someBinary, resolved to an absolute path
     * against the working directory; crcVersion is ignored. Any exception is turned into code
     * -3001 with its ErrorMessages text instead of propagating.
     */
    public ServerResponse getClassCRCBlock(String someBinary, String crcVersion) {
        ServerResponse sr = new ServerResponse();
        try {
            File f = new File(someBinary);
            String path = f.getAbsolutePath();

            String crc = Toolbox.generateCRCPackage(path);

            sr.setErrorCode(1);
            sr.setServerData(crc);
        } catch (Exception e) {
            sr.setErrorCode(-3001);
            sr.setErrorString(ErrorMessages.getMessage(-3001));
        }
        return sr;
    }

    /**
     * Accepts any uid without checking the session string and remembers it for userValidate and
     * userRedirect. The response carries fixed ids of 1 and one null value per entry of
     * overrideList, so its size lines up with the request; overrideList must not be null.
     */
    public ServerResponse accountLogin(int uid, String sessionID, int build, ArrayList overrideList, int toolbarBuild, boolean monkeywork) {
        sessionUid = uid;

        LoginResponse r = new LoginResponse();
        r.privateID = 1;
        r.sessionID = 1;

        r.values = new ArrayList();
        for (int i = 0; i < overrideList.size(); i++) {
            r.values.add(null);
        }

        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        sr.setServerData(r);
        return sr;
    }

    /**
     * Clears the remembered uid whichever uid is passed, so later userValidate calls fail until
     * the next accountLogin.
     */
    public ServerResponse accountLogout(int uid, int sessionUid, int sessionID) {
        this.sessionUid = 0;
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        return sr;
    }

    public ServerResponse accountRegister(String email, String login, String password) {
        ServerResponse sr = new ServerResponse();

        sr.setErrorCode(-1006);
        sr.setErrorString("Unable to create an account while offline");
        return sr;
    }

    public ServerResponse childAccountRegister(String parentEmail, String login, int parentID, String password) {
        ServerResponse sr = new ServerResponse();

        sr.setErrorCode(-1006);
        sr.setErrorString("Unable to create a child account while offline");
        return sr;
    }

    /**
     * Valid only when the id is positive, matches the logged-in uid and sessionID equals the local
     * address string; after accountLogin(7, ...), userValidate(7, localAddress, x) gives true and
     * userValidate(8, ...) false. hostIP is ignored, and the answer goes in the data with code 1
     * either way.
     */
    public ServerResponse userValidate(int userID, String sessionID, int hostIP) {
        boolean valid = false;
        if ((userID > 0) && (userID == this.sessionUid) && (sessionID.equals(LocalAddress.getLocalAddress()))) {
            valid = true;
        }
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        sr.setServerData(valid);
        return sr;
    }

    /**
     * Builds one PeerResponse per uid, in order, and each element must be an Integer. Other users
     * get session 0 and a fixed zero address list, while the logged-in user gets session 1 and the
     * local address twice, joined by a colon; uids [7, 9] with 7 logged in give a live entry for 7
     * and a zero entry for 9.
     */
    public ServerResponse userRedirect(ArrayList uidArray) {
        PulseResponse r = new PulseResponse();

        r.message = 0;
        r.params = null;
        r.nextPulse = 5400;

        r.peers = new PeerResponse[uidArray.size()];

        for (int i = 0; i < r.peers.length; i++) {
            PeerResponse pr = new PeerResponse();
            pr.sessionID = 0;
            pr.UID = ((Integer) uidArray.get(i)).intValue();
            pr.ipList = "0.0.0.0-0:0.0.0.0-0";
            pr.attributes = 0;

            if (pr.UID == this.sessionUid) {
                pr.sessionID = 1;
                pr.ipList = LocalAddress.getLocalAddress() + ":" + LocalAddress.getLocalAddress();
            }

            r.peers[i] = pr;
        }

        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        sr.setServerData(r);
        return sr;
    }

    /**
     * Accepts any proxy setting with code 1 and true, but stores nothing.
     */
    public ServerResponse proxySet(int userID, int proxyType, int proxyCost, List proxyList) {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        sr.setServerData(true);
        return sr;
    }

    /**
     * Any uid gets the fixed name Unknown, whereas the lookup by login below fails with -1006.
     */
    public ServerResponse userName(int uid) {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        sr.setServerData("Unknown");
        return sr;
    }

    public ServerResponse userName(String login) {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(-1006);
        sr.setErrorString("Unable to retrieve user data while offline");
        return sr;
    }

    /**
     * An empty version list with code 1 instead of an error.
     */
    public ServerResponse versionList() {
        ArrayList results = new ArrayList();

        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        sr.setServerData(results);
        return sr;
    }

    public ServerResponse updateRequest(String fileRestFul, URLByteListener listener) {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(-1006);
        sr.setErrorString("Unable to update a file version while offline");
        return sr;
    }

    /**
     * Searches find nothing: code 1 with an empty Contact array.
     */
    public ServerResponse userSearch(SearchCriteria[] criteriaList, boolean returnFollowed) {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        sr.setServerData(new Contact[0]);
        return sr;
    }

    public ServerResponse accountUpdate(int userID, int sessionID, int sessionUid, String[] user) {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(-1006);
        sr.setErrorString("Unable to update an account while offline");
        return sr;
    }

    public ServerResponse submitFeedback(int userID, int sessionID, int sessionUid, String emailAddress, String firstName, String lastName, int type) {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(-1006);
        sr.setErrorString("Unable to submit feedback while offline");
        return sr;
    }

    /**
     * Every web session is answered with false.
     */
    public ServerResponse webSessionValidate(String sessionID, int sessionUid, int hostIP, int type) {
        ServerResponse sr = new ServerResponse();

        sr.setErrorCode(1);
        sr.setServerData(false);
        return sr;
    }

    /**
     * Fixed list of KEY=URL strings; the same eight keys come back on every call.
     */
    public ServerResponse urlList() {
        ArrayList results = new ArrayList();
        results.add("URLSC=http://www.vendor.example");
        results.add("URLDC=http://www.vendor.example");
        results.add("URLSU=http://www.vendor.example/update.html");
        results.add("URLQC=http://www.vendor.example");
        results.add("URLRM=http://www.vendor.example");
        results.add("URLQN=http://www.vendor.example");
        results.add("URLSA=http://www.vendor.example/ad.html");
        results.add("URLUK=http://www.vendor.example");

        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        sr.setServerData(results);
        return sr;
    }

    /**
     * Two fixed text ads with ids 1 and 2, independent of hostIP.
     */
    public ServerResponse textAdList(int hostIP) {
        ArrayList results = new ArrayList();
        results.add(new TextAd(1, "first ad", 60L, "http://www.vendor.example"));
        results.add(new TextAd(2, "second ad", 60L, "http://www.vendor.example"));

        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        sr.setServerData(results);
        return sr;
    }

    public ServerResponse queryUserValues(int uid, int sessionUid, int sessionID, ArrayList keyIDList) {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(-1006);
        sr.setErrorString("Unable to query user values while offline");
        return sr;
    }

    /**
     * Values and configuration are accepted with code 1, but nothing is kept.
     */
    public ServerResponse setUserValues(int id, int uid, int sessionUid, ArrayList keys, ArrayList values) {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        return sr;
    }

    public ServerResponse setServerStorageData(int uid, int sessionUid, int sessionID, Configuration configuration) {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        return sr;
    }

    public void setOemID(int id) {
    }

    public int getOemID() {
        return 0;
    }

    /**
     * Discards the data.
     */
    public void storeData(byte[] data, String tag) {
    }

    public ServerResponse getProxies(int userID, int sessionUid, int sessionID, int proxyType) {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(-1006);
        sr.setErrorString("Unable to acquire proxies while offline");
        return sr;
    }

    /**
     * Reports code 1 and true without sending anything.
     */
    public ServerResponse tellFriend(int uid, int sessionID, int sessionUid, String firstName, String lastName, String toEmailAddress, String subject, String message) {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        sr.setServerData(true);
        return sr;
    }

    /**
     * Reports true for any address.
     */
    public ServerResponse proxyRequired(int sessionUid, String address) {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        sr.setServerData(true);
        return sr;
    }

    /**
     * The zone list is ignored; the reply is code 1 with true.
     */
    public ServerResponse setPublicZones(int sessionUid, int sessionID, int userID, PublicZoneItem[] personalChatZones) {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        sr.setServerData(true);
        return sr;
    }

    /**
     * Returns no contacts; the credentials passed in are not used.
     */
    public ServerResponse retrieveEmailContacts(int sessionUid, int userID, int sessionID, String password, String login, String email) {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        sr.setServerData(new Contact[0]);
        return sr;
    }

    public ServerResponse registerResource(int sessionID, int userID, int sessionUid, String remotePath, List mdlist) {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(-1006);
        sr.setErrorString("Unable to register a music resource");
        return sr;
    }

    /**
     * These resource calls, shutdownSelf and getAvatar return null rather than a ServerResponse,
     * so callers must handle null.
     */
    public ServerResponse locateResource(int sessionID, int userID, int sessionUid, String path, int offset, int limit) {
        return null;
    }

    public ServerResponse unregisterResource(int sessionID, int userID, int sessionUid, String path, List mdlist) {
        return null;
    }

    public ServerResponse searchResource(int sessionID, int userID, int sessionUid, String filter, ResourceSearchDescriptor desc) {
        return null;
    }


    /**
     * Listeners are neither stored nor notified; both calls just report true.
     */
    public boolean addServerEventListener(ServerEventListener listener) {
        return true;
    }

    public boolean removeServerEventListener(ServerEventListener listener) {
        return true;
    }

    /**
     * Client events are dropped.
     */
    public void postClientEvent(ClientEvent event) {
    }

    public ServerResponse shutdownSelf(int userID, String message) {
        return null;
    }

    /**
     * Like tellFriend, reports code 1 with true without sending anything.
     */
    public ServerResponse sendZoneInvite(int uid, int sessionID, int sessionUid, String message, String emailAddress, String from, String toAddress, String fromEmail, String invite) {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        sr.setServerData(true);
        return sr;
    }

    public ServerResponse sendEmailChat(int uid, int sessionID, int sessionUid, String name, String email, String message) {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        sr.setServerData(true);
        return sr;
    }

    /**
     * No translations: an empty array of string pairs.
     */
    public ServerResponse getTranslatedLanguages() {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        sr.setServerData(new String[0][2]);
        return sr;
    }

    /**
     * Returns an empty string table for any language.
     */
    public ServerResponse getLangauge(String language, String extendedStrings) {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(1);
        sr.setServerData(new String[0]);
        return sr;
    }

    public ServerResponse getAvatar(Integer avatarID) {
        return null;
    } 

}
