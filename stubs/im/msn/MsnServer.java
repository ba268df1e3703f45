/*
 * Stand-in for the MSN Messenger servers (notification server and switchboard), which can't be had.
 * It speaks, on 127.0.0.1 and one port, the line protocol that com.zalrelix.eim.service.msn.impl
 * sends and parses, in version MSNP12 (the contact list by SYN): VER, CVR, USR TWN I / S with the
 * ticket of the Passport stand-in (PassportTickets.ticketFor; a wrong password gives 911), the profile
 * message (the ClientIP the stand-in sees, where the client offers a file from), SYN with
 * the contact list, CHG / ILN / NLN / FLN presence, XFR SB, and on the same port the switchboard
 * (USR, CAL, RNG, ANS, IRO, JOI, MSG, BYE), OUT. Its accounts start knowing each other as contacts;
 * ADC and REM edit an account's forward, allow and block lists (kept while it runs, listed by the next
 * SYN), an account added is told so (ADC RL) and asked to allow it (pending until it allows or blocks it), a
 * blocked one sees it off line. A file offered in a switchboard (text/x-msmsgsinvite) passes as a message; the
 * file goes directly between the clients.
 * ADG adds a group to the account's list (answered with its id), REG renames and RMG removes one (answered with the
 * id, and name), ADC and REM with a group put a contact into or out of it; kept while it runs, listed by the next SYN.
 *
 * Start:  java -cp <classes> im.msn.MsnServer [port] [login:password ...]
 *         (port defaults to 1863; accounts default to ann@example.com:annpass bob@example.com:bobpass)
 * Client: lib/msn.properties in the run folder: EIMMsnHostMain=127.0.0.1, EIMMsnPortMain=<port>
 */
package im.msn;

import com.zalrelix.eim.service.addressbook.session.PassportTickets;

import im.StandIn;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public final class MsnServer extends StandIn {

    /** The version of the contact lists as they start; each edit makes a new one */
    private static final String VERSION = "2005-04-23T18:57:44.8130000-07:00 2005-04-23T18:57:54.2070000-07:00";
    private final AtomicInteger edits = new AtomicInteger();
    /** Each account's lists by code (FL, AL, BL, PL: those not yet answered), made on first use */
    private final Map<String, Map<String, Set<String>>> lists = new ConcurrentHashMap<String, Map<String, Set<String>>>();
    /** Each account's groups, name by id (Friends is 1 as it starts), by login, made on first use */
    private final Map<String, Map<String, String>> groups = new ConcurrentHashMap<String, Map<String, String>>();
    /** The group ids of each account's contacts, by login and contact (those it starts with are in Friends) */
    private final Map<String, Map<String, Set<String>>> members = new ConcurrentHashMap<String, Map<String, Set<String>>>();

    /** Signed-in notification connections by login */
    private final Map<String, Client> online = new ConcurrentHashMap<String, Client>();
    /** Switchboard sessions by cookie */
    private final Map<String, List<Client>> boards = new ConcurrentHashMap<String, List<Client>>();
    /** Messages sent to a switchboard session before the invited contact joined, by cookie */
    private final Map<String, List<String>> waiting = new ConcurrentHashMap<String, List<String>>();
    private final AtomicInteger ids = new AtomicInteger(1000);

    public MsnServer(int port, Map<String, String> accounts) throws IOException {
        super(port, accounts);
    }

    public static void main(String[] args) throws IOException {
        new MsnServer(port(args, 1863), StandIn.of(args, "ann@example.com:annpass", "bob@example.com:bobpass")).serve("MSN");
    }

    private Set<String> list(String login, String code) {
        Map<String, Set<String>> of = lists.computeIfAbsent(login, l -> new ConcurrentHashMap<String, Set<String>>());
        return of.computeIfAbsent(code, c -> new CopyOnWriteArraySet<String>("BL".equals(c) || "PL".equals(c) ? List.of() : super.contactsOf(login)));
    }

    private Map<String, String> groups(String login) {
        return groups.computeIfAbsent(login, l -> Collections.synchronizedMap(new LinkedHashMap<String, String>(Map.of("1", "Friends"))));
    }

    private Map<String, Set<String>> members(String login) {
        return members.computeIfAbsent(login, l -> new ConcurrentHashMap<String, Set<String>>());
    }

    private Set<String> groupsOf(String login, String contact) {
        return members(login).computeIfAbsent(contact, c -> new CopyOnWriteArraySet<String>(super.contactsOf(login).contains(c) ? List.of("1") : List.of()));
    }

    @Override
    protected List<String> contactsOf(String login) {
        return new ArrayList<String>(list(login, "FL"));
    }

    /** Who sees the account's presence: those who list it, unless it blocks them */
    private List<String> watchersOf(String login) {
        List<String> watchers = new ArrayList<String>();
        for (String other : accounts.keySet()) {
            if (list(other, "FL").contains(login) && !list(login, "BL").contains(other)) {
                watchers.add(other);
            }
        }
        return watchers;
    }

    private String version() {
        return edits.get() == 0 ? VERSION : VERSION.substring(0, VERSION.indexOf(' ')) + " " + edits.get();
    }

    /** A connection: notification server or switchboard. */
    protected Runnable connection(Socket socket) throws IOException {
        return new Client(socket);
    }

    /** One connection, notification or switchboard. */
    private final class Client implements Runnable {
        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;
        private String login;
        private String challenge;
        private String status = "FLN";
        private String board;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new BufferedInputStream(socket.getInputStream());
            this.out = socket.getOutputStream();
        }

        synchronized void send(String line, byte[] payload) {
            try {
                out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
                if (payload != null) {
                    out.write(payload);
                }
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void send(String line) {
            send(line, null);
        }

        void close() {
            StandIn.close(socket);
        }

        public void run() {
            try {
                String line;
                while ((line = readLine()) != null) {
                    String[] p = line.split(" ");
                    byte[] payload = null;
                    if (("MSG".equals(p[0]) || "UUX".equals(p[0])) && p.length > 2) {
                        payload = readBytes(Integer.parseInt(p[p.length - 1]));
                    }
                    if (!command(p, payload)) {
                        break;
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                leave();
                close();
            }
        }

        private boolean command(String[] p, byte[] payload) {
            String name = p[0];
            String trid = p.length > 1 ? p[1] : "0";
            if ("VER".equals(name)) {
                for (int i = 2; i < p.length; i++) {
                    if ("MSNP12".equals(p[i])) {
                        send("VER " + trid + " MSNP12 CVR0");
                        return true;
                    }
                }
                send("VER " + trid + " 0");
                return false;
            } else if ("CVR".equals(name)) {
                send("CVR " + trid + " 8.5.1288 8.5.1288 8.5.1288 http://127.0.0.1/ http://127.0.0.1/");
            } else if ("USR".equals(name) && "TWN".equals(p[2]) && "I".equals(p[3])) {
                login = p[4];
                challenge = "lc=1033,id=507,tw=40,ct=" + ids.incrementAndGet();
                send("USR " + trid + " TWN S " + challenge);
            } else if ("USR".equals(name) && "TWN".equals(p[2]) && "S".equals(p[3])) {
                String password = accounts.get(login);
                if (password == null || !PassportTickets.ticketFor(login, password, challenge).equals(p[4])) {
                    send("911 " + trid);
                    return false;
                }
                Client before = online.put(login, this);
                if (before != null) {
                    before.send("OUT OTH");
                    before.close();
                }
                send("USR " + trid + " OK " + login + " " + login + " 1 0");
                byte[] profile = ("MIME-Version: 1.0\r\nContent-Type: text/x-msmsgsprofile; charset=UTF-8\r\nClientIP: "
                        + socket.getInetAddress().getHostAddress() + "\r\nClientPort: " + socket.getPort() + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                send("MSG Hotmail Hotmail " + profile.length, profile);
            } else if ("USR".equals(name) || "ANS".equals(name)) {
                return joinBoard(name, trid, p);
            } else if ("SYN".equals(name)) {
                Set<String> contacts = new LinkedHashSet<String>(contactsOf(login));
                contacts.addAll(list(login, "BL"));
                contacts.addAll(list(login, "AL"));
                for (String other : accounts.keySet()) {
                    if (list(other, "FL").contains(login)) {
                        contacts.add(other);
                    }
                }
                Map<String, String> listed = new LinkedHashMap<String, String>(groups(login));
                send("SYN " + trid + " " + version() + " " + contacts.size() + " " + listed.size());
                if (version().equals(p[2] + " " + p[3])) {
                    // the client holds this version of the list
                    return true;
                }
                send("GTC A");
                send("BLP AL");
                listed.forEach((id, group) -> send("LSG " + group + " " + id));
                for (String contact : contacts) {
                    // forward, allow, block, reverse and pending (1, 2, 4, 8, 16); a forward list contact's group ids
                    boolean fl = list(login, "FL").contains(contact), al = list(login, "AL").contains(contact);
                    boolean bl = list(login, "BL").contains(contact), rl = list(contact, "FL").contains(login);
                    int flags = (fl ? 1 : 0) + (al ? 2 : 0) + (bl ? 4 : 0) + (rl ? 8 : 0) + (list(login, "PL").contains(contact) ? 16 : 0);
                    Set<String> in = groupsOf(login, contact);
                    send("LST " + contact + " " + contact + " " + flags + (fl && !in.isEmpty() ? " " + String.join(",", in) : ""));
                }
            } else if ("CHG".equals(name)) {
                status = p[2];
                send("CHG " + trid + " " + status + " 0");
                for (String contact : contactsOf(login)) {
                    Client other = online.get(contact);
                    if (other != null && visible(other) && watchersOf(contact).contains(login)) {
                        send("ILN " + trid + " " + other.status + " " + contact + " " + contact + " 0");
                    }
                }
                for (String contact : watchersOf(login)) {
                    Client other = online.get(contact);
                    if (other != null) {
                        other.send(presence());
                    }
                }
            } else if ("XFR".equals(name)) {
                String cookie = String.valueOf(ids.incrementAndGet());
                boards.put(cookie, new CopyOnWriteArrayList<Client>());
                waiting.put(cookie, new CopyOnWriteArrayList<String>());
                send("XFR " + trid + " SB 127.0.0.1:" + getPort() + " CKI " + cookie);
            } else if ("CAL".equals(name)) {
                Client other = online.get(p[2]);
                if (other == null || "FLN".equals(other.status) || board == null || list(p[2], "BL").contains(login)) {
                    send("217 " + trid);
                } else {
                    send("CAL " + trid + " RINGING " + board);
                    other.send("RNG " + board + " 127.0.0.1:" + getPort() + " CKI " + board + " " + login + " " + login);
                }
            } else if ("MSG".equals(name) && board != null) {
                List<Client> members = boards.get(board);
                if (members.size() < 2) {
                    waiting.get(board).add(login + " " + new String(payload, StandardCharsets.UTF_8));
                }
                for (Client other : members) {
                    if (other != this) {
                        other.send("MSG " + login + " " + login + " " + payload.length, payload);
                    }
                }
                if (!"U".equals(p[2])) {
                    send("ACK " + trid);
                }
            } else if ("ADC".equals(name) && p[3].startsWith("N=")) {
                edit(true, trid, p[2], p[3].substring(2));
            } else if ("ADC".equals(name)) { // into a group (ADC trid FL C=id group)
                groupsOf(login, p[3].substring(2)).add(p[4]);
                send("ADC " + trid + " " + p[2] + " " + edits.incrementAndGet() + " " + p[3].substring(2) + " " + p[3].substring(2) + " " + p[4]);
            } else if ("REM".equals(name) && p.length > 4) { // out of the group only: the client then takes it off the list
                groupsOf(login, p[3]).remove(p[4]);
                send("REM " + trid + " " + p[2] + " " + edits.incrementAndGet() + " " + p[3] + " " + p[4]);
            } else if ("REM".equals(name)) {
                edit(false, trid, p[2], p[3]);
            } else if ("ADG".equals(name)) { // ADG trid name: answered with the new group's id
                String id = String.valueOf(ids.incrementAndGet());
                groups(login).put(id, p[2]);
                edits.incrementAndGet();
                send("ADG " + trid + " " + p[2] + " " + id);
            } else if ("REG".equals(name) && groups(login).replace(p[2], p[3]) != null) { // REG trid id name
                edits.incrementAndGet();
                send("REG " + trid + " " + p[2] + " " + p[3]);
            } else if ("RMG".equals(name) && groups(login).remove(p[2]) != null) { // RMG trid id: its contacts are in no group
                members(login).values().forEach(in -> in.remove(p[2]));
                edits.incrementAndGet();
                send("RMG " + trid + " " + p[2]);
            } else if ("REG".equals(name) || "RMG".equals(name)) { // a group not listed
                send("224 " + trid);
            } else if ("OUT".equals(name)) {
                return false;
            } else if ("PNG".equals(name)) {
                send("QNG 50");
            } else if (!"UUX".equals(name) && !"MSG".equals(name)) {
                send(name + " " + trid);
            }
            return true;
        }

        /**
         * Adds the contact to or removes it from a list, answering (ADC trid list version address name, REM
         * trid list version address); the contact is told that it is on the account's forward list or not
         * (RL) and sees the presence it may see now. An address in any case names the account (as kept).
         */
        private void edit(boolean add, String trid, String code, String contact) {
            contact = accounts.keySet().stream().filter(contact::equalsIgnoreCase).findFirst().orElse(contact);
            if (!accounts.containsKey(contact)) {
                send("205 " + trid);
                return;
            }
            if (add ? !list(login, code).add(contact) : !list(login, code).remove(contact)) {
                send((add ? "215 " : "216 ") + trid);
                return;
            }
            edits.incrementAndGet();
            if ("FL".equals(code)) {
                members(login).put(contact, new CopyOnWriteArraySet<String>()); // in no group until put into one
            }
            if (!"FL".equals(code)) {
                if (add) {
                    list(login, "PL").remove(contact); // allowed or blocked: answered
                }
            } else if (!add) {
                list(contact, "PL").remove(login);
            } else if (!list(contact, "AL").contains(login) && !list(contact, "BL").contains(login)) {
                list(contact, "PL").add(login); // the contact is asked until it allows or blocks the account
            }
            send(add ? "ADC " + trid + " " + code + " " + edits.get() + " " + contact + " " + contact
                    : "REM " + trid + " " + code + " " + edits.get() + " " + contact);
            Client other = online.get(contact);
            if (other != null && "FL".equals(code)) {
                other.send(add ? "ADC 0 RL " + edits.get() + " " + login + " " + login : "REM 0 RL " + edits.get() + " " + login);
            }
            if (other != null) {
                other.send(watchersOf(login).contains(contact) && visible(this) ? presence() : "FLN " + login);
                if (add && "FL".equals(code) && visible(other) && watchersOf(contact).contains(login)) {
                    send("NLN " + other.status + " " + contact + " " + contact + " 0");
                }
            }
        }

        /** USR login cookie (a board the user asked for) or ANS login cookie session-id (an invitation). */
        private boolean joinBoard(String name, String trid, String[] p) {
            List<Client> members = p.length > 3 ? boards.get(p[3]) : null;
            if (members == null || online.get(p[2]) == null) {
                send("911 " + trid);
                return false;
            }
            login = p[2];
            board = p[3];
            if ("USR".equals(name)) {
                send("USR " + trid + " OK " + login + " " + login);
            } else {
                for (int i = 0; i < members.size(); i++) {
                    String other = members.get(i).login;
                    send("IRO " + trid + " " + (i + 1) + " " + members.size() + " " + other + " " + other);
                }
                for (Client member : members) {
                    member.send("JOI " + login + " " + login);
                }
                send("ANS " + trid + " OK");
                for (String message : waiting.get(board)) {
                    byte[] payload = message.substring(message.indexOf(' ') + 1).getBytes(StandardCharsets.UTF_8);
                    String from = message.substring(0, message.indexOf(' '));
                    send("MSG " + from + " " + from + " " + payload.length, payload);
                }
                waiting.get(board).clear();
            }
            members.add(this);
            return true;
        }

        private boolean visible(Client client) {
            return !"FLN".equals(client.status) && !"HDN".equals(client.status); // one who appears off line is not listed
        }

        private String presence() {
            return !"FLN".equals(status) && !"HDN".equals(status) ? "NLN " + status + " " + login + " " + login + " 0"
                    : "FLN " + login;
        }

        private void leave() {
            if (board != null) {
                List<Client> members = boards.get(board);
                members.remove(this);
                for (Client member : members) {
                    member.send("BYE " + login);
                }
                if (members.isEmpty()) {
                    boards.remove(board);
                    waiting.remove(board);
                }
            } else if (login != null && online.remove(login, this)) {
                status = "FLN";
                for (String contact : watchersOf(login)) {
                    Client other = online.get(contact);
                    if (other != null) {
                        other.send("FLN " + login);
                    }
                }
            }
        }

        private String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1 && b != '\n') {
                if (b != '\r') {
                    line.write(b);
                }
            }
            return b == -1 && line.size() == 0 ? null : new String(line.toByteArray(), StandardCharsets.UTF_8);
        }

        private byte[] readBytes(int length) throws IOException {
            byte[] data = new byte[length];
            int read = 0;
            while (read < length) {
                int n = in.read(data, read, length - read);
                if (n < 0) {
                    throw new IOException("closed");
                }
                read += n;
            }
            return data;
        }
    }
}
