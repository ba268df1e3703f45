/*
 * Stand-in for the Yahoo! Messenger servers, which can't be had. On 127.0.0.1 it serves what
 * com.zalrelix.eim.service.session and .packet send and parse: on the HTTP port (the YMSG port + 1)
 * the capacity answer (/capacity, CS_IP_ADDRESS) and the token log-in (/config/pwtoken_get checks the
 * password: 1212 for a wrong one, 1235 for an unknown user; /config/pwtoken_login gives the crumb
 * and the Y and T cookies); on the YMSG port the binary protocol: AUTH_GETKEY with the challenge,
 * AUTH_LOGIN (the crumb's hash with the challenge, else 66=13), INIT_SESSION (with the Y and T cookies), the contact list
 * (Y8_LIST, each contact in each of its groups; a group Friends while none is), presence (LOGON / LOGOFF with key 7, a status change passed on as
 * Y6_STATUS_UPDATE with keys 10, 47 and 19), MESSAGE both ways (one to an account off line is kept and
 * sent when it next sets its status after a log-in, one MESSAGE with a sender key 4 per message), typing
 * notes (NOTIFY) passed on, LOGOFF; file transfer through the relay: Y7_FILETRANSFER, Y7_FILETRANSFERINFO
 * and Y7_FILETRANSFERACCEPT passed on to the recipient (key 5) with the sender as key 4, a file's info given
 * the relay token (key 251), and on the HTTP port /relay?token=... takes the sender's POST and hands it to
 * the recipient's GET.
 * Its accounts start knowing each other as contacts; ADDBUDDY and REMBUDDY (a contact into or out of a group,
 * so one may be in several), Y7_CHANGE_GROUP (a move), GROUPRENAME and IGNORECONTACT edit an account's
 * list and ignore list (kept while it runs, the next Y8_LIST gives them; a contact in the list can't be
 * ignored, 66=12), an added account is asked to authorize (Y7_AUTHORIZATION, status 3) and its answer goes
 * back (status 1, key 13; a refusal, 2, drops it from the asker's list); presence reaches those who list the account and aren't ignored by it.
 *
 * Start:  java -cp <classes> im.yahoo.YahooServer [port] [login:password ...]
 *         (port defaults to 5050, HTTP on port + 1; accounts default to ann@example.com:annpass bob@example.com:bobpass)
 * Client: lib/yim.properties in the run folder: EIMYimHostMain=127.0.0.1, EIMYimPortMain=<port>,
 *         EIMYimUrlCapacityTcp, EIMYimUrlAuthGetKey, EIMYimUrlLogin2, EIMYimUrlHttpBin on
 *         http://127.0.0.1:<port + 1>/ (see the README)
 */
package im.yahoo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import im.StandIn;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class YahooServer extends StandIn {

    private static final int ADDBUDDY = 0x83, REMBUDDY = 0x84, IGNORECONTACT = 0x85, AUTHORIZATION = 0xD6,
            CHANGE_GROUP = 0xE7, GROUPRENAME = 0x89;
    private static final int AUTH_GETKEY = 0x57, AUTH_LOGIN = 0x54, INIT_SESSION = 0x55, LIST = 0xF1,
            LOGON = 0x01, LOGOFF = 0x02, MESSAGE = 0x06, STATUS_UPDATE = 0xC6, NOTIFY = 0x4B, FILETRANSFER = 0xDC,
            FILETRANSFERINFO = 0xDD, FILETRANSFERACCEPT = 0xDE;
    private static final byte[] SEPARATOR = {(byte) 0xc0, (byte) 0x80};

    private final HttpServer http;
    /** Log-in tokens given for a right password, and the crumbs bought with them, by login */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> crumbs = new ConcurrentHashMap<String, String>();
    /** Logged-in connections by login */
    private final Map<String, Client> online = new ConcurrentHashMap<String, Client>();
    /** Messages to an account that is off line (sender, text, time), sent when it is on again */
    private final Map<String, List<String>> offline = new ConcurrentHashMap<String, List<String>>();
    /** Each account's contacts with their groups, and the accounts it ignores, made on first use */
    private final Map<String, Map<String, Set<String>>> lists = new ConcurrentHashMap<String, Map<String, Set<String>>>();
    private final Map<String, List<String>> ignored = new ConcurrentHashMap<String, List<String>>();
    /** Files uploaded to the relay, by relay token; a download waits for its upload */
    private final Map<String, CompletableFuture<byte[]>> relayed = new ConcurrentHashMap<String, CompletableFuture<byte[]>>();

    /** Port 0 takes a free port, for either */
    public YahooServer(int port, int httpPort, Map<String, String> accounts) throws IOException {
        super(port, accounts);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 10);
        http.createContext("/relay", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                relay(exchange);
            }
        });
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()))
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static void main(String[] args) throws IOException {
        int port = port(args, 5050);
        new YahooServer(port, port + 1, StandIn.of(args, "ann@example.com:annpass", "bob@example.com:bobpass")).serve("Yahoo (HTTP " + (port + 1) + ")");
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        super.close();
    }

    protected Runnable connection(Socket socket) throws IOException {
        return new Client(socket);
    }

    // ---------------------------------------------------------------- HTTP: capacity and tokens

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    values.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    /** The result code on the first line, then key=value lines. */
    private String answer(String path, Map<String, String> q) {
        if (path.endsWith("/capacity")) {
            return "COLO_CAPACITY=1\r\nCS_IP_ADDRESS=127.0.0.1\r\n";
        }
        if (path.endsWith("/pwtoken_get")) {
            String login = q.get("login");
            String password = login == null ? null : accounts.get(login);
            if (password == null) {
                return "1235\r\n";
            }
            if (!password.equals(q.get("passwd"))) {
                return "1212\r\n";
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, login);
            return "0\r\nymsgr=" + token + "\r\npartnerid=0\r\n";
        }
        if (path.endsWith("/pwtoken_login")) {
            String login = q.get("token") == null ? null : tokens.remove(q.get("token"));
            if (login == null) {
                return "100\r\n";
            }
            String crumb = UUID.randomUUID().toString().substring(0, 8);
            crumbs.put(login, crumb);
            return "0\r\ncrumb=" + crumb + "\r\nY=v=1&n=" + login + "; path=/\r\nT=z=" + crumb + "; path=/\r\ncookievalidfor=86400\r\n";
        }
        return "999\r\n";
    }

    /** The relay: a POST leaves the file under its token, a GET takes it (waiting for it), a HEAD probes. */
    private void relay(HttpExchange exchange) throws IOException {
        CompletableFuture<byte[]> file = relayed.computeIfAbsent(String.valueOf(query(exchange.getRequestURI().getRawQuery())
                .get("token")), token -> new CompletableFuture<byte[]>());
        byte[] body = new byte[0];
        if ("POST".equals(exchange.getRequestMethod())) {
            file.complete(exchange.getRequestBody().readAllBytes());
        } else if ("GET".equals(exchange.getRequestMethod())) {
            try {
                body = file.get(60, TimeUnit.SECONDS);
            } catch (Exception e) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** MD5 in Base64 with '.', '_' and '-' for '+', '/' and '=', as the client hashes crumb and challenge. */
    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest).replace('+', '.').replace('/', '_').replace('=', '-');
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- YMSG

    private Map<String, Set<String>> list(String login) {
        return lists.computeIfAbsent(login, l -> {
            Map<String, Set<String>> list = new java.util.LinkedHashMap<String, Set<String>>();
            for (String contact : super.contactsOf(l)) {
                list.put(contact, new LinkedHashSet<String>(Arrays.asList("Friends")));
            }
            return java.util.Collections.synchronizedMap(list);
        });
    }

    private List<String> ignoredBy(String login) {
        return ignored.computeIfAbsent(login, l -> new java.util.concurrent.CopyOnWriteArrayList<String>());
    }

    @Override
    protected List<String> contactsOf(String login) {
        return new ArrayList<String>(list(login).keySet());
    }

    /** Who is told the account's presence: those who list it, unless it ignores them */
    private List<String> watchersOf(String login) {
        List<String> watchers = new ArrayList<String>();
        for (String other : accounts.keySet()) {
            if (list(other).containsKey(login) && !ignoredBy(login).contains(other)) {
                watchers.add(other);
            }
        }
        return watchers;
    }

    private final class Client implements Runnable {
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;
        private final int session = (int) (System.nanoTime() & 0x7fffffff);
        private int version = 16;
        private String login;
        /** The status it last set (keys 10, 47, 19), which a contact logging on later is told */
        private String[] status = {"10", "0"};
        private String challenge;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        /** Writes a packet of the action; pairs alternate keys and values. */
        synchronized void send(int action, int status, String... pairs) {
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (String item : pairs) {
                    body.write(item.getBytes(StandardCharsets.UTF_8));
                    body.write(SEPARATOR);
                }
                out.write(new byte[] {'Y', 'M', 'S', 'G', 0, (byte) version, 0, 0});
                out.writeShort(body.size());
                out.writeShort(action);
                out.writeInt(status);
                out.writeInt(session);
                body.writeTo(out);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            StandIn.close(socket);
        }

        public void run() {
            try {
                while (true) {
                    byte[] header = new byte[20];
                    in.readFully(header);
                    version = header[5] & 0xff;
                    int size = ((header[8] & 0xff) << 8) | (header[9] & 0xff);
                    int action = ((header[10] & 0xff) << 8) | (header[11] & 0xff);
                    byte[] body = new byte[size];
                    in.readFully(body);
                    if (!packet(action, pairs(body)) || !transfer(action, header, body)) {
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

        private boolean packet(int action, Map<Integer, String> p) {
            if (action == AUTH_GETKEY) {
                login = p.get(1);
                challenge = UUID.randomUUID().toString();
                send(AUTH_GETKEY, 1, "1", login, "94", challenge, "13", "2");
            } else if (action == AUTH_LOGIN) {
                String crumb = login == null ? null : crumbs.remove(login);
                if (crumb == null || !hash(crumb + challenge).equals(p.get(307))) {
                    send(AUTH_LOGIN, -1, "1", String.valueOf(login), "66", "13");
                    return false;
                }
                Client before = online.put(login, this);
                if (before != null) {
                    before.close();
                }
                send(INIT_SESSION, 0, "3", login, "24", String.valueOf(System.currentTimeMillis() / 1000), "89", login,
                        "213", "0", "59", "Y\tv=1&n=" + login + "; path=/", "59", "T\tz=" + challenge + "; path=/");
                List<String> list = new ArrayList<String>();
                Set<String> groups = new LinkedHashSet<String>();
                for (String contact : contactsOf(login)) {
                    groups.addAll(list(login).get(contact));
                }
                for (String group : groups.isEmpty() ? Arrays.asList("Friends") : groups) {
                    list.addAll(Arrays.asList("302", "318", "300", "318", "65", group, "302", "319"));
                    for (String contact : contactsOf(login)) {
                        if (list(login).get(contact).contains(group)) {
                            list.addAll(Arrays.asList("300", "319", "7", contact, "301", "319", "303", "319"));
                        }
                    }
                    list.addAll(Arrays.asList("301", "318", "303", "318"));
                }
                if (!ignoredBy(login).isEmpty()) {
                    list.addAll(Arrays.asList("302", "320"));
                    for (String contact : ignoredBy(login)) {
                        list.addAll(Arrays.asList("300", "320", "7", contact, "301", "320"));
                    }
                    list.addAll(Arrays.asList("303", "320"));
                }
                send(LIST, 0, list.toArray(new String[0]));
                for (String contact : contactsOf(login)) {
                    Client other = online.get(contact);
                    if (other != null && !ignoredBy(contact).contains(login)) {
                        send(LOGON, 0, concat(new String[] {"0", login, "7", contact}, other.status));
                    }
                }
                for (String contact : watchersOf(login)) {
                    Client other = online.get(contact);
                    if (other != null) {
                        other.send(LOGON, 0, "0", contact, "7", login, "10", "0");
                    }
                }
            } else if (action == MESSAGE && login != null) {
                String[] message = {"4", login, "5", p.get(5), "14", String.valueOf(p.get(14)), "97", "1",
                        "15", String.valueOf(System.currentTimeMillis() / 1000)};
                Client other = online.get(String.valueOf(p.get(5)));
                if (ignoredBy(String.valueOf(p.get(5))).contains(login)) {
                    return true;
                } else if (other != null) {
                    other.send(MESSAGE, 1, message);
                } else if (contactsOf(login).contains(String.valueOf(p.get(5)))) {
                    offline.computeIfAbsent(p.get(5), k -> new ArrayList<String>()).addAll(Arrays.asList(message));
                }
            } else if (action == NOTIFY && login != null) {
                Client other = online.get(String.valueOf(p.get(5)));
                if (other != null) {
                    other.send(NOTIFY, 22, "4", login, "5", p.get(5), "49", String.valueOf(p.get(49)), "13",
                            String.valueOf(p.get(13)), "14", " ");
                }
            } else if (action == STATUS_UPDATE && login != null) {
                status = new String[] {"10", String.valueOf(p.get(10)), "47", String.valueOf(p.get(47)), "19", String.valueOf(p.get(19))};
                // the client sets its status once it has taken its list: the messages that waited follow
                List<String> waiting = offline.remove(login);
                if (waiting != null) {
                    send(MESSAGE, 1, waiting.toArray(new String[0]));
                }
                for (String contact : watchersOf(login)) {
                    Client other = online.get(contact);
                    if (other != null) {
                        other.send(STATUS_UPDATE, 0, concat(new String[] {"0", contact, "7", login}, status, new String[] {"97", "1"}));
                    }
                }
            } else if ((action == ADDBUDDY || action == REMBUDDY) && login != null) {
                String contact = String.valueOf(p.get(7)), group = String.valueOf(p.get(65));
                boolean add = action == ADDBUDDY, listed = list(login).containsKey(contact);
                String result = !accounts.containsKey(contact) ? "3" : add == (listed && list(login).get(contact).contains(group)) ? "2" : "0";
                if ("0".equals(result) && add) {
                    list(login).computeIfAbsent(contact, c -> new LinkedHashSet<String>()).add(group);
                } else if ("0".equals(result) && list(login).get(contact).remove(group) && list(login).get(contact).isEmpty()) {
                    list(login).remove(contact);
                }
                send(action, 0, "1", login, "7", contact, "65", group, "66", result);
                Client other = online.get(contact);
                if ("0".equals(result) && add && !listed && other != null) {
                    other.send(AUTHORIZATION, 3, "4", login, "5", contact, "14", p.containsKey(14) ? p.get(14) : "");
                    if (!ignoredBy(contact).contains(login)) {
                        send(LOGON, 0, concat(new String[] {"0", login, "7", contact}, other.status));
                    }
                }
            } else if (action == CHANGE_GROUP && login != null) {
                String contact = String.valueOf(p.get(7)), from = String.valueOf(p.get(224)), to = String.valueOf(p.get(264));
                Set<String> groups = list(login).get(contact);
                String result = groups == null ? "3" : !groups.contains(from) || groups.contains(to) ? "2" : "0";
                if ("0".equals(result)) {
                    groups.remove(from);
                    groups.add(to);
                }
                send(CHANGE_GROUP, 0, "1", login, "7", contact, "224", from, "264", to, "66", result);
            } else if (action == GROUPRENAME && login != null) {
                // asked with the old name as key 65 and the new as 67; answered with 67 old and 65 new
                String from = String.valueOf(p.get(65)), to = String.valueOf(p.get(67));
                for (Set<String> groups : new ArrayList<Set<String>>(list(login).values())) {
                    List<String> names = new ArrayList<String>(groups);
                    if (names.contains(from)) { // in its place
                        names.set(names.indexOf(from), to);
                        groups.clear();
                        groups.addAll(names);
                    }
                }
                send(GROUPRENAME, 0, "1", login, "67", from, "65", to);
            } else if (action == IGNORECONTACT && login != null) {
                String contact = String.valueOf(p.get(7));
                boolean ignore = "1".equals(p.get(13));
                String result = list(login).containsKey(contact) ? "12" : ignore == ignoredBy(login).contains(contact) ? "2" : "0";
                if ("0".equals(result) && ignore) {
                    ignoredBy(login).add(contact);
                } else if ("0".equals(result)) {
                    ignoredBy(login).remove(contact);
                }
                send(IGNORECONTACT, 0, "0", contact, "1", login, "13", String.valueOf(p.get(13)), "66", result);
                Client other = online.get(contact);
                if (other != null && list(contact).containsKey(login)) {
                    other.send(ignore ? LOGOFF : LOGON, 0, concat(new String[] {"0", contact, "7", login}, ignore ? new String[0] : status));
                }
            } else if (action == AUTHORIZATION && login != null) {
                if ("2".equals(p.get(13))) { // refused: the asker's list drops the account, as its client does
                    list(String.valueOf(p.get(5))).remove(login);
                }
                Client other = online.get(String.valueOf(p.get(5)));
                if (other != null) {
                    other.send(AUTHORIZATION, 1, "4", login, "5", p.get(5), "13", String.valueOf(p.get(13)), "14",
                            p.containsKey(14) ? p.get(14) : "");
                }
            } else if (action == LOGOFF) {
                return false;
            }
            return true;
        }

        /** Passes a file transfer packet on to its recipient, from this login (key 4 for key 1). */
        private boolean transfer(int action, byte[] header, byte[] body) {
            if (login == null || (action != FILETRANSFER && action != FILETRANSFERINFO && action != FILETRANSFERACCEPT)) {
                return true;
            }
            List<String> items = items(body);
            Client other = online.get(String.valueOf(pairs(body).get(5)));
            for (int i = 0; i + 1 < items.size(); i += 2) {
                if ("1".equals(items.get(i))) {
                    items.set(i, "4");
                }
            }
            if (action == FILETRANSFERINFO && "3".equals(pairs(body).get(249))) {
                items.add("251");
                items.add(UUID.randomUUID().toString().replace("-", ""));
            }
            if (other != null) {
                other.send(action, ByteBuffer.wrap(header, 12, 4).getInt(), items.toArray(new String[0]));
            }
            return true;
        }

        private void leave() {
            if (login != null && online.remove(login, this)) {
                for (String contact : watchersOf(login)) {
                    Client other = online.get(contact);
                    if (other != null) {
                        other.send(LOGOFF, 0, "0", contact, "7", login);
                    }
                }
            }
        }
    }

    /** The keys and values of a body, in turn. */
    private static List<String> items(byte[] body) {
        List<String> items = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i + 1 < body.length; i++) {
            if (body[i] == SEPARATOR[0] && body[i + 1] == SEPARATOR[1]) {
                items.add(new String(body, start, i - start, StandardCharsets.UTF_8));
                start = i + 2;
                i++;
            }
        }
        return items;
    }

    /** The pairs of a body; a key that comes again keeps its first value. */
    private static String[] concat(String[]... parts) {
        List<String> all = new ArrayList<String>();
        for (String[] part : parts)
            all.addAll(Arrays.asList(part));
        return all.toArray(new String[0]);
    }

    private static Map<Integer, String> pairs(byte[] body) {
        Map<Integer, String> pairs = new HashMap<Integer, String>();
        List<String> items = items(body);
        for (int i = 0; i + 1 < items.size(); i += 2) {
            try {
                Integer key = Integer.valueOf(items.get(i));
                if (!pairs.containsKey(key)) {
                    pairs.put(key, items.get(i + 1));
                }
            } catch (NumberFormatException e) {
                // not a pair
            }
        }
        return pairs;
    }
}
