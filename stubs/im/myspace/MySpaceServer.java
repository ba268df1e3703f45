/*
 * Stand-in for the MySpace IM server, which can't be had. On 127.0.0.1 it speaks the
 * "\key\value\...\final\" protocol that com.zalrelix.eim.service.handler and .protocol send and
 * parse: the login challenge (lc 1 with the nonce; the response, RC4 under the SHA-1 of the
 * password's and the nonce's hashes, must hold the nonce: else the fatal error 260, lc 2 with the
 * session key and user id), the persist requests (own info, group list, a group made: cmd 2, dsn 2,
 * lid 16, renamed: the same with its GroupID first, deleted: cmd 3, contact list, contact info, a user looked up
 * by e-mail address or name: dsn 5, lid 7),
 * presence ("bm" 100 on the status packet and on log-off), instant messages ("bm" 1) and actions such as typing notes ("bm" 121) both ways.
 * Its accounts start knowing each other as contacts; their user ids are their places in the list, from 1.
 * The contact list persists (cmd 514, dsn 0, lid 9: a contact into a group, Visibility 2 for a blocked
 * one; cmd 515, lid 8: a contact deleted) and the groups made, renamed (their contacts with them) and
 * deleted are kept while it runs and make the next contact list; a blocked contact sees the account go off line, then neither sees its presence nor reaches it
 * until the block is lifted (Visibility 2 deleted or set otherwise), when it sees the account's status again.
 *
 * Start:  java -cp <classes> im.myspace.MySpaceServer [port] [login:password ...]
 *         (port defaults to 1863; accounts default to ann@example.com:annpass bob@example.com:bobpass)
 * Client: lib/myspace.properties in the run folder: EIMMsHostMain=127.0.0.1, EIMMsPortMain=<port>
 */
package im.myspace;

import com.zalrelix.eim.util.RC4Cipher;

import im.StandIn;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MySpaceServer extends StandIn {

    private static final String RECORD = "\u001c";

    /** Each account's contacts by user id, with their group and visibility, made on first use */
    private final Map<String, Map<String, String[]>> lists = new ConcurrentHashMap<String, Map<String, String[]>>();
    private final Map<String, List<String>> groups = new ConcurrentHashMap<String, List<String>>();
    /** Logged-in connections by user id */
    private final Map<String, Client> online = new ConcurrentHashMap<String, Client>();
    private final SecureRandom random = new SecureRandom();

    public MySpaceServer(int port, Map<String, String> accounts) throws IOException {
        super(port, accounts);
    }

    public static void main(String[] args) throws IOException {
        new MySpaceServer(port(args, 1863), StandIn.of(args, "ann@example.com:annpass", "bob@example.com:bobpass")).serve("MySpace");
    }

    protected Runnable connection(Socket socket) throws IOException {
        return new Client(socket);
    }

    /** The user id of an account: its place in the list, from 1. */
    private String idOf(String login) {
        return String.valueOf(new ArrayList<String>(accounts.keySet()).indexOf(login) + 1);
    }

    private String loginOf(String id) {
        return new ArrayList<String>(accounts.keySet()).get(Integer.parseInt(id) - 1);
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private final class Client implements Runnable {
        private final Socket socket;
        private final Reader in;
        private final OutputStream out;
        private final byte[] nonce = new byte[64];
        private final int session = 1 + random.nextInt(1000000);
        private String id;
        private String status = "0";

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            this.out = socket.getOutputStream();
            random.nextBytes(nonce);
        }

        /** Writes the packet; items alternate keys and values, values escaped as the client reads them. */
        synchronized void send(String... items) {
            StringBuilder packet = new StringBuilder();
            for (int i = 0; i < items.length; i++) {
                String item = items[i];
                if (i % 2 == 1 && !"nc".equals(items[i - 1])) {
                    item = item.replace("/", "/1").replace("\\", "/2");
                }
                packet.append('\\').append(item);
            }
            try {
                out.write(packet.append("\\final\\").toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                StandIn.close(socket);
            }
        }

        public void run() {
            try {
                send("lc", "1", "nc", Base64.getEncoder().encodeToString(nonce), "id", "1");
                Map<String, String> packet;
                while ((packet = read()) != null && packet(packet)) {
                    // next packet
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                leave();
                StandIn.close(socket);
            }
        }

        /** The fields of the next packet, up to "final"; null at the end of the stream. */
        private Map<String, String> read() throws IOException {
            Map<String, String> fields = new LinkedHashMap<String, String>();
            List<String> items = new ArrayList<String>();
            StringBuilder item = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                if (c != '\\') {
                    item.append((char) c);
                } else if ("final".equals(item.toString())) {
                    for (int i = 0; i + 1 < items.size(); i += 2) {
                        String value = items.get(i + 1);
                        // the client escapes its values, but for the response bytes
                        fields.put(items.get(i), "response".equals(items.get(i)) ? value
                                : value.replace("/2", "\\").replace("/1", "/"));
                    }
                    return fields;
                } else {
                    if (item.length() > 0 || !items.isEmpty()) {
                        items.add(item.toString());
                    }
                    item.setLength(0);
                }
            }
            return null;
        }

        private boolean packet(Map<String, String> p) {
            if (p.containsKey("login2")) {
                return login(p.get("username"), p.get("response"));
            } else if (p.containsKey("status") && id != null) {
                status = p.get("status");
                for (String contact : contactIds(id)) {
                    Client other = online.get(contact);
                    if (other != null) {
                        other.send("bm", "100", "sesskey", String.valueOf(other.session), "f", id, "msg", "|s|" + status + "|ss|");
                        send("bm", "100", "sesskey", String.valueOf(session), "f", contact, "msg", "|s|" + other.status + "|ss|");
                    }
                }
            } else if (p.containsKey("persist") && id != null) {
                persist(p);
            } else if (("1".equals(p.get("bm")) || "121".equals(p.get("bm"))) && id != null) { // a message, or an action (typing, zap)
                Client other = online.get(String.valueOf(p.get("t")));
                if (other != null && !blocks(other.id, id)) {
                    other.send("bm", p.get("bm"), "sesskey", String.valueOf(other.session), "f", id, "msg", p.get("msg"));
                }
            } else if (p.containsKey("logout")) {
                return false;
            }
            return true;
        }

        /** The response must decrypt, under the key the password and the nonce give, to the nonce's first half. */
        private boolean login(String login, String response) {
            String password = accounts.get(login);
            boolean right = false;
            if (password != null && response != null) {
                byte[] hash = sha1(password.substring(0, Math.min(10, password.length())).getBytes(StandardCharsets.UTF_16LE));
                byte[] key = new byte[52];
                System.arraycopy(hash, 0, key, 0, 20);
                System.arraycopy(nonce, 32, key, 20, 32);
                byte[] plain = new RC4Cipher(Arrays.copyOf(sha1(key), 16)).crypt(Base64.getDecoder().decode(response));
                right = plain.length >= 32 && Arrays.equals(Arrays.copyOf(plain, 32), Arrays.copyOf(nonce, 32));
            }
            if (!right) {
                send("error", "", "err", "260", "errmsg", "The password provided is incorrect.", "fatal", "");
                return false;
            }
            id = idOf(login);
            Client before = online.put(id, this);
            if (before != null) {
                StandIn.close(before.socket);
            }
            send("lc", "2", "sesskey", String.valueOf(session), "proof", String.valueOf(session), "userid", id,
                    "profileid", id, "uniquenick", login, "id", "1");
            return true;
        }

        /** Answers a persist request: its cmd with the response flag (257, 258), the request's dsn, lid and rid. */
        private void persist(Map<String, String> p) {
            String dsn = p.get("dsn");
            String lid = p.get("lid");
            StringBuilder body = new StringBuilder();
            if ("1".equals(dsn) && "4".equals(lid)) {
                body.append("PrivacyMode=0").append(RECORD).append("ShowOnlyToList=False");
            } else if ("2".equals(dsn) && "6".equals(lid)) {
                for (int i = 0; i < groups(id).size(); i++) {
                    if (groups(id).get(i) != null) {
                        body.append(body.length() > 0 ? RECORD : "").append("GroupID=").append(i + 1).append(RECORD).append("GroupName=").append(groups(id).get(i));
                    }
                }
            } else if ("2".equals(dsn) && "16".equals(lid)) { // cmd 2 makes a group, or renames the one its GroupID gives; cmd 3 deletes it
                Map<String, String> record = record(p.get("body"));
                String name = record.get("GroupName");
                if ("3".equals(p.get("cmd"))) {
                    groups(id).set(Integer.parseInt(record.get("GroupID")) - 1, null); // its id isn't given again
                } else if (record.containsKey("GroupID")) {
                    String before = groups(id).set(Integer.parseInt(record.get("GroupID")) - 1, name);
                    list(id).replaceAll((contact, entry) -> entry[0].equals(before) ? new String[] {name, entry[1]} : entry);
                } else {
                    groups(id).add(name);
                }
                body.append(p.get("body"));
            } else if ("0".equals(dsn) && "1".equals(lid)) {
                for (Map.Entry<String, String[]> contact : list(id).entrySet()) {
                    body.append(body.length() > 0 ? RECORD : "").append("ContactID=").append(contact.getKey()).append(RECORD)
                            .append("NickName=").append(loginOf(contact.getKey())).append(RECORD).append("GroupName=")
                            .append(contact.getValue()[0]).append(RECORD).append("Visibility=").append(contact.getValue()[1]);
                }
            } else if ("0".equals(dsn) && ("8".equals(lid) || "9".equals(lid))) { // cmd 515 deletes, 514 sets
                Map<String, String> record = record(p.get("body"));
                String contact = record.get("ContactID");
                boolean blocked = blocks(id, contact);
                if ("9".equals(lid) && accounts.size() >= Integer.parseInt(contact)) {
                    String[] before = list(id).get(contact);
                    list(id).put(contact, new String[] {record.get("GroupName"), record.containsKey("Visibility")
                            ? record.get("Visibility") : before != null ? before[1] : "1"});
                } else if ("8".equals(lid)) {
                    list(id).remove(contact);
                }
                Client other = online.get(contact);
                if (other != null && blocked != blocks(id, contact)) { // the blocked contact sees the account go off line, the unblocked one its status
                    other.send("bm", "100", "sesskey", String.valueOf(other.session), "f", id, "msg", "|s|" + (contactIds(id).contains(contact) ? status : "0") + "|ss|");
                }
                return;
            } else if ("5".equals(dsn) && "7".equals(lid)) { // a user looked up by its e-mail address or name, with its id if there is one
                Map<String, String> record = record(p.get("body"));
                String login = record.containsKey("Email") ? record.get("Email") : record.get("UserName");
                body.append(p.get("body")).append(accounts.containsKey(login) ? RECORD + "UserID=" + idOf(login) : "");
            } else if ("4".equals(dsn) && "3".equals(lid)) {
                String contact = p.get("body").replace("UserID=", "");
                body.append("UserID=").append(contact).append(RECORD).append("DisplayName=").append(loginOf(contact));
            } else {
                return;
            }
            send("persistr", "", "uid", id, "cmd", String.valueOf(Integer.parseInt(p.get("cmd")) | 0x100), "dsn", dsn, "lid", lid, "rid", p.get("rid"), "body", body.toString());
        }

        /** The fields of a request's body, one record of "key=value" items. */
        private Map<String, String> record(String body) {
            Map<String, String> record = new LinkedHashMap<String, String>();
            for (String field : body.split(RECORD)) {
                record.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
            }
            return record;
        }

        private void leave() {
            if (id != null && online.remove(id, this)) {
                for (String contact : contactIds(id)) {
                    Client other = online.get(contact);
                    if (other != null) {
                        other.send("bm", "100", "sesskey", String.valueOf(other.session), "f", id, "msg", "|s|0|ss|");
                    }
                }
            }
        }
    }

    private Map<String, String[]> list(String id) {
        return lists.computeIfAbsent(id, i -> {
            Map<String, String[]> list = new ConcurrentHashMap<String, String[]>();
            for (String login : contactsOf(loginOf(i))) {
                list.put(idOf(login), new String[] {"Friends", "1"});
            }
            return list;
        });
    }

    /** Each account's groups, their ids their places in the list from 1 (null where one was deleted), made on first use */
    private List<String> groups(String id) {
        return groups.computeIfAbsent(id, i -> new CopyOnWriteArrayList<String>(Arrays.asList("Friends")));
    }

    private boolean blocks(String id, String other) {
        return list(id).containsKey(other) && "2".equals(list(id).get(other)[1]);
    }

    /** The user ids of the account's contacts that it doesn't block, and of those that list it and don't block it. */
    private List<String> contactIds(String id) {
        List<String> contacts = new ArrayList<String>();
        for (String login : accounts.keySet()) {
            String other = idOf(login);
            if (!other.equals(id) && (list(id).containsKey(other) || list(other).containsKey(id)) && !blocks(id, other) && !blocks(other, id)) {
                contacts.add(other);
            }
        }
        return contacts;
    }
}
