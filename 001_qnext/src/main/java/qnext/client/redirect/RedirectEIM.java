/*
 * Holds one external messaging account (service, login, server settings and password) and moves it
 * between three forms: an XML protocol element read by one constructor, a Map of values read by
 * the other, and the XML text written by toXml. The password is kept twice, as plain text and as
 * hex-encoded encrypted text. Each password setter fills in the other form using a key derived
 * from login and service id, so login and id must be set before either password setter runs.
 * equals gives an account's identity as service, login and server, and hasChanges compares the
 * remaining settings of two accounts with that identity.
 */
package qnext.client.redirect;

import com.zalrelix.eim.model.EIMFactoryClient;
import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.Toolbox;

import java.util.Map;

import org.w3c.dom.Element;

import qnext.client.redirect.request.XmlUtils;

public class RedirectEIM {
    private Integer ownerUid;
    /**
     * Key by which RedirectEimList finds and replaces entries; only the Map constructor fills it,
     * so accounts built from XML have a null mid.
     */
    private Integer mid;
    /**
     * Numeric service id, part of the password key; setId does not re-derive either password form,
     * so changing it after a password is set leaves the pair tied to the old key.
     */
    private Integer id;
    private String service;
    private String login;
    private Integer subtype;
    /**
     * Hex text of the encrypted password, kept in step with password only by the two password
     * setters.
     */
    private String encryptedPassword;
    private String password;
    private String server;
    private Boolean secure;
    private Integer port;
    private String resource;
    private Boolean xmpp;
    private Boolean autoConnect;
    private Boolean autoReconnect;
    private Boolean requireSecure;
    private Integer accountState;

    public RedirectEIM() {
    }

    /**
     * Reads each field from a child element of the protocol element. id is read first because
     * service is looked up from it, and the password comes last because decrypting it needs login
     * and id already in place.
     */
    public RedirectEIM(Element e) {
        this.id = XmlUtils.getElementInt(e, "id");
        this.service = lookupServiceName(this.id);
        this.login = XmlUtils.getElementText(e, "username");
        this.subtype = XmlUtils.getElementInt(e, "subtype");
        this.server = XmlUtils.getElementText(e, "server");
        this.secure = XmlUtils.getElementBoolean(e, "secure");
        this.port = XmlUtils.getElementInt(e, "port");
        this.resource = XmlUtils.getElementText(e, "resource");
        this.xmpp = XmlUtils.getElementBoolean(e, "xmpp");
        this.autoConnect = XmlUtils.getElementBoolean(e, "connect");
        this.autoReconnect = XmlUtils.getElementBoolean(e, "reconnect");
        this.requireSecure = XmlUtils.getElementBoolean(e, "requireSecure");
        this.accountState = XmlUtils.getElementInt(e, "state");
        this.setEncryptedPassword(XmlUtils.getElementText(e, "password"));
    }

    /**
     * Turns a Long from the map into an Integer and passes null through; any other non-null type
     * fails the cast with ClassCastException, and values outside int range keep only their low 32
     * bits.
     */
    private Integer longToInteger(Object i) {
        if (i == null) {
            return null;
        }
        Long l = (Long) i;
        return l.intValue();
    }

    /**
     * Builds an account from a map of values in which numbers are expected as Long and are
     * narrowed by longToInteger; some keys differ from the field names (required, lastState).
     * service must be set before id, which is looked up from it, and login and id must be set
     * before setPassword, which derives its key from them; subtype is always 0 here.
     */
    public RedirectEIM(Map eim) {
        Integer uid = longToInteger(eim.get("uid"));

        this.setLogin((String) eim.get("login"));
        this.setPort(longToInteger(eim.get("port")));
        this.setAutoConnect((Boolean) eim.get("autoConnect"));
        this.setAutoReconnect((Boolean) eim.get("autoReconnect"));
        this.setService((String) eim.get("service"));
        this.setId(lookupServiceUid(this.service));
        this.setServer((String) eim.get("server"));
        this.setMid(longToInteger(eim.get("mid")));
        this.setSecure((Boolean) eim.get("secure"));
        this.setRequireSecure((Boolean) eim.get("required"));
        this.setXmpp((Boolean) eim.get("xmpp"));
        this.setResource((String) eim.get("resource"));
        this.setAccountState(longToInteger((Long) eim.get("lastState")));
        this.setPassword((String) eim.get("password"));
        this.setSubtype(new Integer(0));
    }

    /**
     * Stores the plain password and re-encrypts it under the key from the current login and id; id
     * must be non-null or intValue throws, and if encryption fails encryptedPassword becomes null.
     */
    public void setPassword(String passwordIn) {
        password = passwordIn;
        encryptedPassword = encryptPassword(passwordIn, login, id.intValue());
    }

    public String getPassword() {
        return password;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Boolean getAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(Boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public Boolean getSecure() {
        return secure;
    }

    public void setSecure(Boolean secure) {
        this.secure = secure;
    }

    public Integer getOwnerUid() {
        return ownerUid;
    }

    public void setOwnerUid(Integer ownerid) {
        this.ownerUid = ownerid;
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    /**
     * Mirror of setPassword: stores the hex text and decrypts it into password, so a malformed or
     * undecryptable value gives an empty password rather than an exception.
     */
    public void setEncryptedPassword(String password) {
        this.encryptedPassword = password;
        this.password = decryptPassword(password, login, id.intValue());
    }

    public Integer getAccountState() {
        return accountState;
    }

    public void setAccountState(Integer state) {
        this.accountState = state;
    }

    public Boolean getXmpp() {
        return xmpp;
    }

    public void setXmpp(Boolean xmpp) {
        this.xmpp = xmpp;
    }

    public Boolean getAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(Boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public Integer getSubtype() {
        return subtype;
    }

    public void setSubtype(Integer subtype) {
        this.subtype = subtype;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public Integer getMid() {
        return mid;
    }

    public void setMid(Integer mid) {
        this.mid = mid;
    }

    public Boolean getRequireSecure() {
        return requireSecure;
    }

    public void setRequireSecure(Boolean requireSecure) {
        this.requireSecure = requireSecure;
    }

    // Repeats the seed until it fills a 24-byte key.
    private static byte[] deriveKey(String str, int value) throws Exception {
        // The seed is the string, its length and the number run together; for example "bob" and 5
        // give "bob35", which doubles to 10, 20 and then 40 characters, and the first 24 UTF-8
        // bytes become the key.
        String key = str + str.length() + value;
        while (key.length() < 24) {
            key += key;
        }
        byte[] bytes = key.getBytes("utf8");
        byte[] finalKey = new byte[24];
        // The loop leaves at least 24 characters, hence at least 24 UTF-8 bytes, so the copy never
        // runs short; longer seeds are truncated.
        System.arraycopy(bytes, 0, finalKey, 0, 24);
        return finalKey;
    }

    /**
     * Reverses encryptPassword: hex text to bytes, decryption with the key from username and id,
     * then UTF-8 decoding. Any exception, including a null username, is swallowed and an empty
     * string is returned.
     */
    public static String decryptPassword(String data, String username, int id) {
        try {
            byte[] buffer = BitStream.decodeHexString(data);
            byte[] password = Toolbox.decryptData(buffer, deriveKey(username, id));
            String result = new String(password, "utf8");

            return result;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Encrypts the UTF-8 bytes of data with the key from username and id and returns them as hex
     * text; on any exception, including null data or username, it returns null instead.
     */
    public static String encryptPassword(String data, String username, int id) {
        try {
            byte[] buffer = data.getBytes("utf8");
            byte[] crypted = Toolbox.encryptData(buffer, deriveKey(username, id));
            String result = BitStream.encodeHexString(crypted);

            return result;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Both lookups delegate to EIMFactoryClient's service table, name to uid here and uid to name
     * below.
     */
    public static int lookupServiceUid(String name) {
        return EIMFactoryClient.getUidServiceByName(name);
    }

    public static String lookupServiceName(Integer uid) {
        return EIMFactoryClient.getNameService(uid);
    }

    // Escapes text placed between XML tags.
    private static String escapeXml(String text) {
        // Null passes through so callers can still see absence; & is replaced first so the
        // ampersands in the entities added next are not escaped again.
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Writes the account as a protocol element, the same shape the Element constructor reads. The
     * id is looked up again from service instead of read from the field, subtype is always 0, and
     * the password is re-encrypted under that id and written empty if encryption fails. Optional
     * settings whose field is null are left out entirely, and avatar is always written empty.
     */
    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<protocol>");
        Integer id = lookupServiceUid(getService());
        sb.append("<id>" + id + "</id>");
        sb.append("<subtype>0" + "</subtype>");
        sb.append("<username>" + escapeXml(getLogin()) + "</username>");
        String password = encryptPassword(getPassword(), getLogin(), id.intValue());
        sb.append("<password>" + (password != null ? password : "") + "</password>");
        if (getAutoConnect() != null) {
            sb.append("<connect>" + getAutoConnect() + "</connect>");
        }
        if (getAutoReconnect() != null) {
            sb.append("<reconnect>" + getAutoReconnect() + "</reconnect>");
        }
        if (getAccountState() != null)
            sb.append("<state>" + getAccountState() + "</state>");
        sb.append("<avatar></avatar>");
        if (getServer() != null)
            sb.append("<server>" + escapeXml(getServer()) + "</server>");
        if (getPort() != null)
            sb.append("<port>" + getPort() + "</port>");
        if (getSecure() != null)
            sb.append("<secure>" + getSecure() + "</secure>");
        if (getRequireSecure() != null)
            sb.append("<requireSecure>" + getRequireSecure() + "</requireSecure>");
        if (getXmpp() != null)
            sb.append("<xmpp>" + getXmpp() + "</xmpp>");
        if (getResource() != null)
            sb.append("<resource>" + escapeXml(getResource()) + "</resource>");
        sb.append("</protocol>");
        return sb.toString();
    }

    @Override
    public String toString() {
        // Shows only whether an encrypted password is present, as ***, so neither password form
        // reaches the logs that print accounts.
        return "RedirectEim{" +
                "port=" + port +
                ", resource='" + resource + '\'' +
                ", secure=" + secure +
                ", ownerUid=" + ownerUid +
                ", password='" + (encryptedPassword != null ? "***" : null) + '\'' +
                ", accountState=" + accountState +
                ", xmpp='" + xmpp + '\'' +
                ", autoConnect=" + autoConnect +
                ", subtype=" + subtype +
                ", service='" + service + '\'' +
                ", login='" + login + '\'' +
                ", server='" + server + '\'' +
                ", mid=" + mid +
                ", requireSecure=" + requireSecure +
                '}';
    }

    /**
     * True when both strings are null or empty, otherwise only when they are equal: null and ""
     * match, "a" and null do not, and neither do null and "a", since left must be non-null.
     */
    boolean sameOrBothBlank(String left, String right) {
        if ((left != null && left.length() != 0) || (right != null && right.length() != 0)) {
            return left != null && left.equals(right);
        }
        return true;
    }

    /**
     * Identity used for list diffing: same class, same login and service exactly, and server equal
     * or blank on both sides; every other setting is ignored here and checked by hasChanges.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        RedirectEIM that = (RedirectEIM) o;

        if (login != null ? !login.equals(that.login) : that.login != null) return false;

        if (service != null ? !service.equals(that.service) : that.service != null) return false;
        if (!sameOrBothBlank(server, that.server)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when o is the same account by equals but differs in a setting:
     * auto-connect, auto-reconnect or encrypted password for any service, and for the XMPP service
     * (any case) also port, both security flags, the xmpp flag and resource. A different account
     * gives false, so callers must use equals to detect additions and removals.
     */
    public boolean hasChanges(Object o) {
        if (equals(o) == false) {
            return false;
        }
        RedirectEIM that = (RedirectEIM) o;

        if (autoConnect != null ? !autoConnect.equals(that.autoConnect) : that.autoConnect != null) return true;
        if (autoReconnect != null ? !autoReconnect.equals(that.autoReconnect) : that.autoReconnect != null) return true;
        if (encryptedPassword != null ? !encryptedPassword.equals(that.encryptedPassword) : that.encryptedPassword != null)
            return true;

        if (service.equalsIgnoreCase("XMPP") == true) {
            if (port != null ? !port.equals(that.port) : that.port != null) return true;
            if (requireSecure != null ? !requireSecure.equals(that.requireSecure) : that.requireSecure != null)
                return true;
            if (secure != null ? !secure.equals(that.secure) : that.secure != null) return true;
            if (xmpp != null ? !xmpp.equals(that.xmpp) : that.xmpp != null) return true;
            if (resource != null ? !resource.equals(that.resource) : that.resource != null) return true;
        }

        return false;
    }

    /**
     * Hashes only service and login; server is left out because equals treats a null and an empty
     * server as the same, and hashing it could give equal accounts different hashes.
     */
    @Override
    public int hashCode() {
        int result;
        result = (service != null ? service.hashCode() : 0);
        result = 31 * result + (login != null ? login.hashCode() : 0);
        return result;
    }

}
