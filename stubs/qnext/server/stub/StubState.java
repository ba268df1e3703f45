/*
 * Stand-in for the program's server (the "redirect" that qnext.client.redirect.Redirect talks to):
 * the accounts, log-on sessions and per-session event queues behind StubServer. Everything lives in
 * memory while the stand-in runs. Each method answers one request path of the client; the event
 * maps it queues have the fields that the client's handlers under
 * qnext.client.internal.event.handler read, and states travel in the client's EIM terms
 * (HttpRequest.toEimState/fromEimState: 1 online, 0 offline).
 */
package qnext.server.stub;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StubState {

	/** the error codes the client knows (qnext/errors/errors.properties) */
	public static final int ERR_SESSION = -2010;
	public static final int ERR_ACCESS = -2011;
	/** a password refused (CreateAccountRequest's code), not a lost session as ERR_ACCESS */
	public static final int ERR_PASSWORD = -2003;
	public static final int ERR_LOGGED_ON = -2029;
	public static final int ERR_MISSING = -2032;
	public static final int ERR_NO_USER = -2079;
	public static final int ERR_EMAIL_MANY = -2089;
	public static final int ERR_EMAIL_NONE = -2092;

	/** event types of the poll: 8192 carries a named event, 128 the shutdown state, 256 closes */
	static final int EV_NAMED = 8192;
	static final int EV_SHUTDOWN = 128;
	static final int EV_CLOSE = 256;

	/** a session whose client has not polled for this long is gone */
	static final long SESSION_IDLE_MS = 150000;

	/** A refused request: the reply carries this error code. */
	public static class Refused extends Exception {
		final int code;

		Refused(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	static class Message {
		int from;
		String text;
		long time;
	}

	static class Account {
		int uid;
		String userName;
		String password;
		String email;
		Map details = new HashMap();
		int state = 1;
		String statusMessage = "";
		byte[] avatar;
		String avatarHash;
		/** group name -> (contact uid -> display name), in creation order */
		LinkedHashMap groups = new LinkedHashMap();
		/** blocked uid -> time of the block */
		LinkedHashMap blocked = new LinkedHashMap();
		/** IM accounts by mid */
		LinkedHashMap eims = new LinkedHashMap();
		int nextMid = 1;
		/** "configuration.X" -> {value, version} */
		LinkedHashMap values = new LinkedHashMap();
		/** target uid -> zones shared with it */
		Map shares = new HashMap();
		List invites = new ArrayList();
		List unread = new ArrayList();
		Session session;
		/** marked as the account of a Facebook-edition user, until it is upgraded */
		boolean facebook;
	}

	static class Session {
		Account account;
		int sid;
		int pid;
		int port;
		String conIn;
		String conOut;
		String reportedIp;
		String detectedIp;
		boolean closed;
		long lastPoll = System.currentTimeMillis();
		LinkedList events = new LinkedList();
	}

	private final Map accounts = new LinkedHashMap();
	private final Map sessions = new HashMap();
	/** Facebook-edition download code -> the e-mail address it was made for */
	private final Map downloadCodes = new HashMap();
	private final SecureRandom random = new SecureRandom();
	private int nextUid = 1001;
	private int nextSid = 1;

	// ---------------------------------------------------------------- accounts and log-on

	public synchronized Map createAccount(String userName, String password, String email) throws Refused {
		if (empty(userName) || empty(password))
			throw new Refused(ERR_MISSING, "user name and password are required");
		Account a = new Account();
		a.uid = nextUid++;
		a.userName = userName;
		a.password = password;
		a.email = email;
		// a new account's contacts go to its default group
		a.groups.put("General", new LinkedHashMap());
		accounts.put(Integer.valueOf(a.uid), a);
		return reply("uid", Long.valueOf(a.uid));
	}

	public synchronized Map login(String uidText, String password, String port, String conIn, String conOut,
			String reportedIp, String detectedIp) throws Refused {
		if (empty(uidText) || password == null)
			throw new Refused(ERR_MISSING, "uid and password are required");
		Account a = findAccount(uidText);
		if (a == null || !a.password.equals(password))
			throw new Refused(ERR_ACCESS, "wrong uid or password");
		if (live(a))
			throw new Refused(ERR_LOGGED_ON, "already logged on");
		Session s = new Session();
		s.account = a;
		s.sid = nextSid++;
		s.pid = 1 + random.nextInt(Integer.MAX_VALUE - 1);
		s.port = toInt(port, 0);
		s.conIn = conIn == null ? "CONNECT_IN_FULL" : conIn;
		s.conOut = conOut == null ? "CONNECT_OUT_FULL" : conOut;
		s.reportedIp = reportedIp == null ? detectedIp : reportedIp;
		s.detectedIp = detectedIp;
		sessions.put(Integer.valueOf(s.sid), s);
		a.session = s;
		if (a.state == 0)
			a.state = 1;

		queueLoginEvents(a);
		announcePresence(a);

		// the users on at the same address, this one included
		List local = new ArrayList();
		for (Iterator i = accounts.values().iterator(); i.hasNext();) {
			Account o = (Account) i.next();
			if (live(o) && detectedIp != null && detectedIp.equals(o.session.detectedIp))
				local.add(Long.valueOf(o.uid));
		}
		Map r = reply("sid", Long.valueOf(s.sid));
		r.put("pid", Long.valueOf(s.pid));
		r.put("uidList", local);
		// an account that never stored its configuration has none (LoginRequest then keeps the local one)
		if (!a.values.isEmpty())
			r.put("configValues", configValues(a));
		return r;
	}

	private void queueLoginEvents(Account a) {
		Session s = a.session;
		Map connect = named("CONNECT", a.uid);
		connect.put("displayName", a.userName);
		connect.put("state", Long.valueOf(a.state));
		connect.put("statusMessage", a.statusMessage);
		connect.put("avatarHash", a.avatarHash);
		queue(s, EV_NAMED, connect);
		if (!a.eims.isEmpty()) {
			Map list = named("ACCOUNT_LIST_ADD", a.uid);
			list.put("accountList", new ArrayList(a.eims.values()));
			queue(s, EV_NAMED, list);
		}
		Map order = named("GROUP_ORDER", a.uid);
		order.put("orderList", new ArrayList(a.groups.keySet()));
		queue(s, EV_NAMED, order);
		for (Iterator g = a.groups.keySet().iterator(); g.hasNext();)
			queueGroupAdd(a, (String) g.next());
		for (Iterator g = a.groups.entrySet().iterator(); g.hasNext();) {
			Map.Entry e = (Map.Entry) g.next();
			Map members = (Map) e.getValue();
			for (Iterator c = members.keySet().iterator(); c.hasNext();) {
				Integer cuid = (Integer) c.next();
				queueContactAdd(a, (String) e.getKey(), cuid.intValue());
			}
		}
		for (Iterator b = a.blocked.keySet().iterator(); b.hasNext();)
			queueBlock(a, ((Integer) b.next()).intValue(), true);
		queue(s, EV_NAMED, named("CL_READY", a.uid));
		for (Iterator m = a.unread.iterator(); m.hasNext();)
			queueMessage(a, (Message) m.next());
	}

	public synchronized Map logout(String uid, String sid, String pid) throws Refused {
		Session s = session(uid, sid, pid);
		close(s, false);
		return reply();
	}

	/** Ends the account's session elsewhere, so that the user can log on here. */
	public synchronized Map shutdownSelf(String uidText, String passwordMd5) throws Refused {
		Account a = findAccount(uidText);
		if (a == null || passwordMd5 == null || !md5Hex(a.password).equalsIgnoreCase(passwordMd5))
			throw new Refused(ERR_ACCESS, "wrong uid or password");
		if (a.session != null)
			close(a.session, true);
		return reply();
	}

	public synchronized Map setDetails(String uid, String sid, String pid, String nickName, Map details)
			throws Refused {
		Account a = session(uid, sid, pid).account;
		if (!empty(nickName))
			a.userName = nickName;
		if (details != null) {
			String password = (String) details.remove("StrPassword");
			if (!empty(password))
				a.password = password;
			a.details.putAll(details);
			String email = (String) details.get("StrEmail");
			if (!empty(email))
				a.email = email;
		}
		return reply();
	}

	/** Stores "configuration.X" values; the log-on returns them as configValues. */
	public synchronized Map setUserValues(String uid, String sid, String pid, List keys, List values,
			List versions) throws Refused {
		Account a = session(uid, sid, pid).account;
		if (keys == null || values == null || keys.size() != values.size())
			throw new Refused(ERR_MISSING, "keys and values must pair up");
		for (int i = 0; i < keys.size(); i++) {
			Number version = (versions != null && i < versions.size()) ? (Number) versions.get(i) : null;
			a.values.put(keys.get(i), new Object[] { values.get(i),
					Long.valueOf(version == null ? 0 : version.longValue()) });
		}
		return reply();
	}

	private Map configValues(Account a) {
		Map config = new LinkedHashMap();
		for (Iterator i = a.values.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			String key = (String) e.getKey();
			Object[] v = (Object[]) e.getValue();
			if (key.startsWith("configuration."))
				key = key.substring("configuration.".length());
			if (key.startsWith("pnode.")) {
				config.put(key + ".data", v[0]);
				config.put(key + ".version", v[1]);
			} else {
				Object parsed = StubServer.parseJson((String) v[0]);
				config.put(key, parsed == null ? v[0] : parsed);
			}
		}
		return config;
	}

	// ---------------------------------------------------------------- contact list, groups, blocking

	public synchronized Map addContact(String uid, String sid, String pid, String tc, String group)
			throws Refused {
		Account a = session(uid, sid, pid).account;
		Account c = findAccount(tc);
		if (c == null || c == a)
			throw new Refused(ERR_NO_USER, "no such user: " + tc);
		if (empty(group))
			throw new Refused(ERR_MISSING, "group is required");
		String name = groupName(a, group);
		if (name == null) {
			name = group;
			a.groups.put(name, new LinkedHashMap());
			queueGroupAdd(a, name);
		}
		Map members = (Map) a.groups.get(name);
		if (!members.containsKey(Integer.valueOf(c.uid))) {
			members.put(Integer.valueOf(c.uid), c.userName);
			queueContactAdd(a, name, c.uid);
		}
		return reply();
	}

	public synchronized Map removeContact(String uid, String sid, String pid, String tc, String group)
			throws Refused {
		Account a = session(uid, sid, pid).account;
		Integer cuid = Integer.valueOf(toInt(tc, 0));
		for (Iterator g = a.groups.entrySet().iterator(); g.hasNext();) {
			Map.Entry e = (Map.Entry) g.next();
			if (group != null && !group.equalsIgnoreCase((String) e.getKey()))
				continue;
			if (((Map) e.getValue()).remove(cuid) != null) {
				Map ev = named("CONTACT_REMOVE", a.uid);
				ev.put("name", cuid.toString());
				ev.put("group", e.getKey());
				queueOwn(a, ev);
			}
		}
		return reply();
	}

	public synchronized Map editContact(String uid, String sid, String pid, String tc, String displayName)
			throws Refused {
		Account a = session(uid, sid, pid).account;
		Integer cuid = Integer.valueOf(toInt(tc, 0));
		if (empty(displayName))
			throw new Refused(ERR_MISSING, "display name is required");
		for (Iterator g = a.groups.values().iterator(); g.hasNext();) {
			Map members = (Map) g.next();
			if (members.containsKey(cuid))
				members.put(cuid, displayName);
		}
		return reply();
	}

	public synchronized Map addGroup(String uid, String sid, String pid, String name) throws Refused {
		Account a = session(uid, sid, pid).account;
		if (empty(name))
			throw new Refused(ERR_MISSING, "group name is required");
		if (groupName(a, name) == null) {
			a.groups.put(name, new LinkedHashMap());
			queueGroupAdd(a, name);
		}
		return reply();
	}

	public synchronized Map removeGroup(String uid, String sid, String pid, String name) throws Refused {
		Account a = session(uid, sid, pid).account;
		String found = groupName(a, name);
		if (found != null) {
			a.groups.remove(found);
			Map ev = named("GROUP_REMOVE", a.uid);
			ev.put("name", found);
			queueOwn(a, ev);
		}
		return reply();
	}

	public synchronized Map renameGroup(String uid, String sid, String pid, String oldName, String newName)
			throws Refused {
		Account a = session(uid, sid, pid).account;
		if (empty(newName))
			throw new Refused(ERR_MISSING, "new group name is required");
		String found = groupName(a, oldName);
		if (found != null && groupName(a, newName) == null) {
			// rebuilt so the group keeps its place in the order
			LinkedHashMap renamed = new LinkedHashMap();
			for (Iterator g = a.groups.entrySet().iterator(); g.hasNext();) {
				Map.Entry e = (Map.Entry) g.next();
				renamed.put(e.getKey().equals(found) ? newName : e.getKey(), e.getValue());
			}
			a.groups = renamed;
			Map ev = named("GROUP_RENAME", a.uid);
			ev.put("name", found);
			ev.put("newName", newName);
			queueOwn(a, ev);
		}
		return reply();
	}

	public synchronized Map blockUser(String uid, String sid, String pid, String tc, boolean block)
			throws Refused {
		Account a = session(uid, sid, pid).account;
		Account c = findAccount(tc);
		if (c == null || c == a)
			throw new Refused(ERR_NO_USER, "no such user: " + tc);
		Integer key = Integer.valueOf(c.uid);
		if (block == a.blocked.containsKey(key))
			return reply();
		if (block)
			a.blocked.put(key, Long.valueOf(System.currentTimeMillis()));
		else
			a.blocked.remove(key);
		queueBlock(a, c.uid, block);
		// the blocked user no longer sees this one, the unblocked one sees it again
		if (watches(c, a))
			queueStatus(c, a, block);
		return reply();
	}

	/** Sends the block list to the session again. */
	public synchronized Map sendBlockUsers(String uid, String sid, String pid) throws Refused {
		Account a = session(uid, sid, pid).account;
		for (Iterator b = a.blocked.keySet().iterator(); b.hasNext();)
			queueBlock(a, ((Integer) b.next()).intValue(), true);
		return reply();
	}

	// ---------------------------------------------------------------- status and avatars

	public synchronized Map setStatus(String uid, String sid, String pid, String state, String message)
			throws Refused {
		Account a = session(uid, sid, pid).account;
		if (state != null)
			a.state = toInt(state, a.state);
		if (message != null)
			a.statusMessage = message;
		announcePresence(a);
		return reply();
	}

	public synchronized Map setAvatar(String uid, String sid, String pid, byte[] png) throws Refused {
		Account a = session(uid, sid, pid).account;
		if (png == null || png.length == 0)
			throw new Refused(ERR_MISSING, "the avatar image is missing");
		a.avatar = png;
		a.avatarHash = md5Hex(png);
		announceAvatar(a);
		return reply();
	}

	public synchronized Map clearAvatar(String uid, String sid, String pid) throws Refused {
		Account a = session(uid, sid, pid).account;
		a.avatar = null;
		a.avatarHash = null;
		announceAvatar(a);
		return reply();
	}

	/** The stored image of tc, or null when it has none. */
	public synchronized byte[] getAvatar(String uid, String sid, String pid, String tc) throws Refused {
		session(uid, sid, pid);
		Account c = findAccount(tc);
		return c == null ? null : c.avatar;
	}

	// ---------------------------------------------------------------- messages, typing, nudges

	public synchronized Map sendMessage(String uid, String sid, String pid, String tc, String text)
			throws Refused {
		Account a = session(uid, sid, pid).account;
		Account c = findAccount(tc);
		if (c == null)
			throw new Refused(ERR_NO_USER, "no such user: " + tc);
		if (text == null)
			throw new Refused(ERR_MISSING, "the message is missing");
		// a user who blocked the sender gets nothing
		if (!c.blocked.containsKey(Integer.valueOf(a.uid))) {
			Message m = new Message();
			m.from = a.uid;
			m.text = text;
			m.time = System.currentTimeMillis();
			// kept until the receiver marks it read, and delivered at its next log-on until then
			c.unread.add(m);
			if (live(c))
				queueMessage(c, m);
		}
		return reply();
	}

	public synchronized Map readMessages(String uid, String sid, String pid, String tc, String before)
			throws Refused {
		Account a = session(uid, sid, pid).account;
		int from = toInt(tc, 0);
		long limit;
		try {
			limit = before == null ? Long.MAX_VALUE : Long.parseLong(before);
		} catch (NumberFormatException e) {
			throw new Refused(ERR_MISSING, "before is not a time: " + before);
		}
		for (Iterator i = a.unread.iterator(); i.hasNext();) {
			Message m = (Message) i.next();
			if (m.from == from && m.time <= limit)
				i.remove();
		}
		return reply();
	}

	public synchronized Map typing(String uid, String sid, String pid, String tc, boolean typing) throws Refused {
		Account a = session(uid, sid, pid).account;
		Account c = reachable(a, tc);
		if (c != null) {
			Map ev = named("TYPING", c.uid);
			ev.put("sender", Integer.toString(a.uid));
			ev.put("typing", Boolean.valueOf(typing));
			queueOwn(c, ev);
		}
		return reply();
	}

	public synchronized Map nudge(String uid, String sid, String pid, String tc) throws Refused {
		Account a = session(uid, sid, pid).account;
		Account c = reachable(a, tc);
		if (c != null) {
			Map ev = named("NUDGE", c.uid);
			ev.put("sender", Integer.toString(a.uid));
			ev.put("timestamp", Long.valueOf(System.currentTimeMillis()));
			ev.put("our", Boolean.FALSE);
			queueOwn(c, ev);
		}
		return reply();
	}

	/** the receiver if it is on and has not blocked the sender, else null */
	private Account reachable(Account from, String tc) throws Refused {
		Account c = findAccount(tc);
		if (c == null)
			throw new Refused(ERR_NO_USER, "no such user: " + tc);
		return live(c) && !c.blocked.containsKey(Integer.valueOf(from.uid)) ? c : null;
	}

	// ---------------------------------------------------------------- the poll

	/**
	 * Waits up to waitMs for events of the session and takes at most batch of them. A closed session
	 * is dropped once its last events are taken.
	 */
	public synchronized List poll(String uid, String sid, String pid, int batch, long waitMs)
			throws Refused, InterruptedException {
		Session s = (Session) sessions.get(Integer.valueOf(toInt(sid, 0)));
		if (s == null || s.account.uid != toInt(uid, 0) || s.pid != toInt(pid, 0))
			throw new Refused(ERR_SESSION, "no such session");
		s.lastPoll = System.currentTimeMillis();
		long end = s.lastPoll + waitMs;
		while (s.events.isEmpty() && !s.closed) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				break;
			wait(left);
		}
		s.lastPoll = System.currentTimeMillis();
		List taken = new ArrayList();
		while (!s.events.isEmpty() && taken.size() < Math.max(1, batch))
			taken.add(s.events.removeFirst());
		if (s.closed && s.events.isEmpty())
			sessions.remove(Integer.valueOf(s.sid));
		return taken;
	}

	// ---------------------------------------------------------------- users, peers, shares, IM accounts

	/**
	 * The users matching every item joined by AND, or any joined by OR, in the order given; the
	 * searching user (self, a uid) sees his own e-mail also when he does not share it.
	 */
	public synchronized Map searchUsers(List items, boolean showHiddenEmail, String self) {
		List users = new ArrayList();
		for (Iterator i = accounts.values().iterator(); i.hasNext();) {
			Account a = (Account) i.next();
			Boolean match = null;
			for (Iterator j = items.iterator(); j.hasNext();) {
				Map item = (Map) j.next();
				String field = (String) item.get("fieldName");
				if (field == null)
					continue;
				boolean m = matches(a, field, (String) item.get("fieldValue"),
						Boolean.TRUE.equals(item.get("exactMatch")));
				if (match == null)
					match = Boolean.valueOf(m);
				else if ("OR".equalsIgnoreCase((String) item.get("operator")))
					match = Boolean.valueOf(match.booleanValue() || m);
				else
					match = Boolean.valueOf(match.booleanValue() && m);
			}
			if (Boolean.TRUE.equals(match))
				users.add(userEntry(a, showHiddenEmail || a == findAccount(self)));
		}
		return reply("users", users);
	}

	private boolean matches(Account a, String field, String value, boolean exact) {
		if (value == null)
			return false;
		String have;
		if (field.equals("UID"))
			return value.trim().equals(Integer.toString(a.uid));
		else if (field.equals("USER_NAME"))
			have = a.userName;
		else if (field.equals("EMAIL"))
			have = a.email;
		else if (field.equals("MALE"))
			return value.equals(Boolean.toString("male".equals(a.details.get("StrGender"))))
					&& a.details.get("StrGender") != null;
		else
			have = (String) a.details.get(SEARCH_FIELDS.get(field));
		if (have == null)
			return false;
		return exact ? have.equalsIgnoreCase(value) : have.toLowerCase().contains(value.toLowerCase());
	}

	/** search field -> the details key set_details stores it under */
	private static final Map SEARCH_FIELDS = new HashMap();
	static {
		SEARCH_FIELDS.put("FIRST_NAME", "StrNameFirst");
		SEARCH_FIELDS.put("LAST_NAME", "StrNameLast");
		SEARCH_FIELDS.put("MIDDLE_NAME", "StrNameMiddle");
		SEARCH_FIELDS.put("COUNTRY", "StrCountryHome");
		SEARCH_FIELDS.put("CITY", "StrCityHome");
		SEARCH_FIELDS.put("PROVINCE", "StrStateHome");
		SEARCH_FIELDS.put("ADDRESS", "StrAddressHome");
		SEARCH_FIELDS.put("HOME_PHONE", "StrPhoneHome");
		SEARCH_FIELDS.put("BUSINESS_PHONE", "StrPhoneWork");
		SEARCH_FIELDS.put("CELL_PHONE", "StrPhoneMobile");
		SEARCH_FIELDS.put("FAX_NUMBER", "StrPhoneFax");
	}

	private Map userEntry(Account a, boolean showHiddenEmail) {
		Map d = a.details;
		Map u = new LinkedHashMap();
		u.put("userId", Long.valueOf(a.uid));
		u.put("userName", a.userName);
		u.put("firstName", d.get("StrNameFirst"));
		u.put("lastName", d.get("StrNameLast"));
		u.put("middleName", d.get("StrNameMiddle"));
		boolean shared = "true".equals(d.get("BolEmailShare"));
		if (shared || showHiddenEmail)
			u.put("email", a.email);
		if (d.get("StrGender") != null)
			u.put("isMale", Boolean.valueOf("male".equals(d.get("StrGender"))));
		u.put("country", d.get("StrCountryHome"));
		u.put("city", d.get("StrCityHome"));
		u.put("province", d.get("StrStateHome"));
		u.put("address", d.get("StrAddressHome"));
		u.put("postalCode", d.get("StrZipHome"));
		u.put("homePhone", d.get("StrPhoneHome"));
		u.put("businessPhone", d.get("StrPhoneWork"));
		u.put("faxNumber", d.get("StrPhoneFax"));
		u.put("cellPhone", d.get("StrPhoneMobile"));
		u.put("isEmailShared", Boolean.valueOf(shared));
		String born = (String) d.get("StrBirthday");
		if (born != null && born.matches("-?[0-9]+"))
			u.put("birthdate", Long.valueOf(born));
		return u;
	}

	public synchronized Map userNames(String uidList) throws Refused {
		List users = new ArrayList();
		String[] ids = uidList == null ? new String[0] : uidList.split("[;,:]");
		for (int i = 0; i < ids.length; i++) {
			Account a = findAccount(ids[i]);
			if (a != null) {
				Map u = new LinkedHashMap();
				u.put("userId", Long.valueOf(a.uid));
				u.put("userName", a.userName);
				users.add(u);
			}
		}
		if (users.isEmpty())
			throw new Refused(ERR_NO_USER, "no such user: " + uidList);
		return reply("users", users);
	}

	/** How to reach each listed user that is on and has not blocked the asker. */
	public synchronized Map userRedirect(String uid, String sid, String pid, String reportedIp, String uidList)
			throws Refused {
		Session own = session(uid, sid, pid);
		if (reportedIp != null)
			own.reportedIp = reportedIp;
		List contacts = new ArrayList();
		String[] ids = uidList == null ? new String[0] : uidList.split(";");
		for (int i = 0; i < ids.length; i++) {
			Account c = findAccount(ids[i]);
			if (c == null || !live(c) || c.blocked.containsKey(Integer.valueOf(own.account.uid)))
				continue;
			Session s = c.session;
			Map p = new LinkedHashMap();
			p.put("userId", Long.valueOf(c.uid));
			p.put("sessionId", Long.valueOf(s.sid));
			p.put("connectLevelIn", s.conIn);
			p.put("connectLevelOut", s.conOut);
			p.put("port", Long.valueOf(s.port));
			// the address the stand-in saw: a client reports its own, another address of the machine
			p.put("reportedIp", s.detectedIp);
			p.put("detectedIp", s.detectedIp);
			p.put("clientType", "qnext");
			p.put("online", Long.valueOf(c.state == 0 ? 0 : 1));
			contacts.add(p);
		}
		return reply("contactList", contacts);
	}

	/** Whether uid is on with that session id. */
	public synchronized Map userValidate(String uid, String sid) {
		List validated = new ArrayList();
		Account a = findAccount(uid);
		if (a != null && live(a) && a.session.sid == toInt(sid, -1)) {
			Map v = new LinkedHashMap();
			v.put("userId", Long.valueOf(a.uid));
			v.put("sessionId", Long.valueOf(a.session.sid));
			validated.add(v);
		}
		return reply("validatedUsers", validated);
	}

	public synchronized Map shareChange(String uid, String sid, String pid, String target, Object zones)
			throws Refused {
		Account a = session(uid, sid, pid).account;
		Account t = findAccount(target);
		if (t == null)
			throw new Refused(ERR_NO_USER, "no such user: " + target);
		if (zones == null)
			a.shares.remove(Integer.valueOf(t.uid));
		else
			a.shares.put(Integer.valueOf(t.uid), zones);
		return reply();
	}

	/** Keeps the invite in the sender's outbox; the stand-in sends no mail. */
	public synchronized Map zoneInvite(String uid, Map invite) throws Refused {
		Account a = findAccount(uid);
		if (a == null)
			throw new Refused(ERR_NO_USER, "no such user: " + uid);
		if (invite.get("name") == null || invite.get("email") == null || invite.get("message") == null)
			throw new Refused(ERR_MISSING, "name, email and message are required");
		invite.put("sentAt", Long.valueOf(System.currentTimeMillis()));
		a.invites.add(invite);
		return reply();
	}

	/** Stores an IM account, or changes the one of the same service and login. */
	public synchronized Map addAccount(String uid, String sid, String pid, Map fields) throws Refused {
		Account a = session(uid, sid, pid).account;
		String service = (String) fields.get("service");
		String login = (String) fields.get("login");
		if (empty(service) || empty(login))
			throw new Refused(ERR_MISSING, "service and login are required");
		Map eim = null;
		for (Iterator i = a.eims.values().iterator(); i.hasNext();) {
			Map e = (Map) i.next();
			if (service.equalsIgnoreCase((String) e.get("service")) && login.equalsIgnoreCase((String) e.get("login")))
				eim = e;
		}
		boolean added = eim == null;
		if (added) {
			eim = new LinkedHashMap();
			eim.put("uid", Long.valueOf(a.uid));
			eim.put("mid", Long.valueOf(a.nextMid));
			a.eims.put(Integer.valueOf(a.nextMid++), eim);
		}
		eim.putAll(fields);
		Map ev = named(added ? "ACCOUNT_ADD" : "ACCOUNT_CHANGE", a.uid);
		ev.putAll(eim);
		queueOwn(a, ev);
		return reply();
	}

	public synchronized Map removeAccount(String uid, String sid, String pid, String mid) throws Refused {
		Account a = session(uid, sid, pid).account;
		Integer key = Integer.valueOf(toInt(mid, 0));
		if (a.eims.remove(key) != null) {
			Map ev = named("ACCOUNT_REMOVE", a.uid);
			ev.put("mid", Long.valueOf(key.intValue()));
			queueOwn(a, ev);
		}
		return reply();
	}

	// ---------------------------------------------------------------- Facebook edition

	/**
	 * What the Facebook application does for a user who installs the Facebook edition: a download
	 * code for the user's e-mail address, which the installation writes as facebook_code.
	 */
	public synchronized Map newDownloadCode(String email) throws Refused {
		if (empty(email))
			throw new Refused(ERR_MISSING, "the e-mail address is required");
		String code = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
		downloadCodes.put(code, email);
		return reply("code", code);
	}

	/** the one account with the code's e-mail address, with its password, for the edition's log-on */
	public synchronized Map downloadCodeInfo(String code) throws Refused {
		String email = code == null ? null : (String) downloadCodes.get(code);
		if (email == null)
			throw new Refused(ERR_EMAIL_NONE, "unknown download code");
		Account found = null;
		for (Iterator i = accounts.values().iterator(); i.hasNext();) {
			Account a = (Account) i.next();
			if (email.equalsIgnoreCase(a.email)) {
				if (found != null)
					throw new Refused(ERR_EMAIL_MANY, "more than one user has this e-mail address");
				found = a;
			}
		}
		if (found == null)
			throw new Refused(ERR_EMAIL_NONE, "no user has this e-mail address");
		Map r = reply("uid", Long.valueOf(found.uid));
		r.put("userName", found.userName);
		r.put("email", found.email);
		r.put("password", found.password);
		return r;
	}

	public synchronized Map markFacebookAccount(String uid, String sid, String pid) throws Refused {
		session(uid, sid, pid).account.facebook = true;
		return reply();
	}

	/** a Facebook account becomes a full account with the password the user chose */
	public synchronized Map upgradeFacebookAccount(String uid, String sid, String pid, String password)
			throws Refused {
		Account a = session(uid, sid, pid).account;
		if (!a.facebook)
			throw new Refused(ERR_ACCESS, "not a Facebook account");
		if (empty(password))
			throw new Refused(ERR_MISSING, "the password is required");
		a.password = password;
		a.facebook = false;
		return reply();
	}

	/** event type of the poll asking the owner's client for a zone resource */
	static final int EV_RESOURCE = 32;

	/** Asks the owner's client for a zone resource; false when the owner is not on. */
	public synchronized boolean requestResource(String ownerUid, Map request) {
		Account a = findAccount(ownerUid);
		if (!live(a))
			return false;
		queue(a.session, EV_RESOURCE, request);
		return true;
	}

	// ---------------------------------------------------------------- events

	private void close(Session s, boolean shutdown) {
		if (s.closed)
			return;
		if (shutdown) {
			Map m = new LinkedHashMap();
			m.put("shutdown", Boolean.TRUE);
			queue(s, EV_SHUTDOWN, m);
		}
		Map m = new LinkedHashMap();
		m.put("uid", Long.valueOf(s.account.uid));
		m.put("sid", Long.valueOf(s.sid));
		m.put("pid", Long.valueOf(s.pid));
		queue(s, EV_CLOSE, m);
		s.closed = true;
		if (s.account.session == s) {
			s.account.session = null;
			announcePresence(s.account);
		}
		notifyAll();
	}

	/** CONTACT_STATUS to everyone on who has the account in the list and is not blocked by it */
	private void announcePresence(Account a) {
		for (Iterator i = accounts.values().iterator(); i.hasNext();) {
			Account w = (Account) i.next();
			if (w != a && live(w) && watches(w, a))
				queueStatus(w, a, a.blocked.containsKey(Integer.valueOf(w.uid)));
		}
	}

	private void announceAvatar(Account a) {
		for (Iterator i = accounts.values().iterator(); i.hasNext();) {
			Account w = (Account) i.next();
			if (w != a && live(w) && watches(w, a) && !a.blocked.containsKey(Integer.valueOf(w.uid))) {
				Map ev = named("CONTACT_AVATAR", w.uid);
				ev.put("name", Integer.toString(a.uid));
				ev.put("avatarHash", a.avatarHash);
				queueOwn(w, ev);
			}
		}
	}

	private void queueStatus(Account w, Account a, boolean hidden) {
		boolean on = live(a) && !hidden && a.state != 0;
		Map ev = named("CONTACT_STATUS", w.uid);
		ev.put("name", Integer.toString(a.uid));
		ev.put("online", Boolean.valueOf(on));
		ev.put("state", Long.valueOf(on ? a.state : 0));
		ev.put("statusMessage", a.statusMessage);
		ev.put("clientType", "QNEXT");
		queueOwn(w, ev);
	}

	private void queueGroupAdd(Account a, String group) {
		Map ev = named("GROUP_ADD", a.uid);
		ev.put("name", group);
		ev.put("default", Boolean.valueOf(group.equals("General")));
		queueOwn(a, ev);
	}

	private void queueContactAdd(Account a, String group, int cuid) {
		Account c = (Account) accounts.get(Integer.valueOf(cuid));
		boolean on = live(c) && c.state != 0 && !c.blocked.containsKey(Integer.valueOf(a.uid));
		Map ev = named("CONTACT_ADD", a.uid);
		ev.put("name", Integer.toString(cuid));
		ev.put("displayName", ((Map) a.groups.get(group)).get(Integer.valueOf(cuid)));
		ev.put("group", group);
		ev.put("state", Long.valueOf(on ? c.state : 0));
		ev.put("statusMessage", c.statusMessage);
		ev.put("online", Boolean.valueOf(on));
		ev.put("avatarHash", c.avatarHash);
		ev.put("clientType", "QNEXT");
		queueOwn(a, ev);
	}

	private void queueBlock(Account a, int buid, boolean block) {
		Account b = (Account) accounts.get(Integer.valueOf(buid));
		Map ev = named("CONTACT_BLOCK", a.uid);
		ev.put("name", Integer.toString(buid));
		ev.put("displayName", b.userName);
		ev.put("block", Boolean.valueOf(block));
		queueOwn(a, ev);
	}

	private void queueMessage(Account to, Message m) {
		Map ev = named("MESSAGE", to.uid);
		ev.put("sender", Integer.toString(m.from));
		ev.put("body", m.text);
		ev.put("timestamp", Long.valueOf(m.time));
		ev.put("our", Boolean.FALSE);
		queueOwn(to, ev);
	}

	private Map named(String eventType, int uid) {
		Map m = new LinkedHashMap();
		m.put("eventType", eventType);
		m.put("uid", Long.valueOf(uid));
		m.put("mid", Long.valueOf(0));
		return m;
	}

	private void queueOwn(Account a, Map event) {
		if (live(a))
			queue(a.session, EV_NAMED, event);
	}

	/** One poll item: eventType and messageObject, a named event nested under "event". */
	private void queue(Session s, int type, Map message) {
		Map item = new LinkedHashMap();
		item.put("eventType", Long.valueOf(type));
		if (type == EV_NAMED) {
			Map wrap = new LinkedHashMap();
			wrap.put("event", message);
			item.put("messageObject", wrap);
		} else {
			item.put("messageObject", message);
		}
		s.events.add(item);
		notifyAll();
	}

	// ---------------------------------------------------------------- helpers

	private boolean live(Account a) {
		if (a == null || a.session == null)
			return false;
		if (System.currentTimeMillis() - a.session.lastPoll > SESSION_IDLE_MS) {
			// its client went away without logging off
			Session s = a.session;
			close(s, false);
			sessions.remove(Integer.valueOf(s.sid));
			return false;
		}
		return true;
	}

	/** whether w has a in its contact list */
	private boolean watches(Account w, Account a) {
		for (Iterator g = w.groups.values().iterator(); g.hasNext();)
			if (((Map) g.next()).containsKey(Integer.valueOf(a.uid)))
				return true;
		return false;
	}

	private Session session(String uid, String sid, String pid) throws Refused {
		Account a = findAccount(uid);
		if (a == null || !live(a) || a.session.sid != toInt(sid, -1) || a.session.pid != toInt(pid, -1))
			throw new Refused(ERR_SESSION, "no such session");
		return a.session;
	}

	private Account findAccount(String uid) {
		return uid == null ? null : (Account) accounts.get(Integer.valueOf(toInt(uid.trim(), -1)));
	}

	private String groupName(Account a, String name) {
		if (name == null)
			return null;
		for (Iterator g = a.groups.keySet().iterator(); g.hasNext();) {
			String have = (String) g.next();
			if (have.equalsIgnoreCase(name))
				return have;
		}
		return null;
	}

	private static Map reply() {
		return new LinkedHashMap();
	}

	private static Map reply(String key, Object value) {
		Map r = new LinkedHashMap();
		r.put(key, value);
		return r;
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}

	/** lower-case hex of the MD5 without leading zeros, as ShutdownRequest writes it */
	static String md5Hex(String s) {
		try {
			return md5Hex(s.getBytes("utf8"));
		} catch (Exception e) {
			return "";
		}
	}

	static String md5Hex(byte[] data) {
		try {
			return new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)).toString(16);
		} catch (Exception e) {
			return "";
		}
	}
}
