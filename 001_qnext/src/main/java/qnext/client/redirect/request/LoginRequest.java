/*
 * Performs the /api2/login call, then stays registered as a server event listener until the
 * account's group order and contact list have arrived as events. The constructor turns
 * credentials, the OEM id and a block-level bit mask into request parameters. parseResponse stores
 * the session ids on the Redirect, starts a CallbackThread and waits on this object, while
 * processEvent, synchronized on the same object, records status, groups, contacts and bans into
 * groupsMap and sets the completion flags. buildConfiguration and buildContainer then turn the
 * server's configValues and groupsMap into a Configuration.
 */
package qnext.client.redirect.request;

import com.zalrelix.utility.NetworkHosts;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import qnext.client.internal.LoginResponse;
import qnext.client.internal.ServerEvent;
import qnext.client.internal.ServerEventListener;
import qnext.client.internal.ServerResponse;
import qnext.client.internal.event.ServerEventConnect;
import qnext.client.internal.event.ServerEventContactAdd;
import qnext.client.internal.event.ServerEventContactBlock;
import qnext.client.internal.event.ServerEventContactListReady;
import qnext.client.internal.event.ServerEventGroupAdd;
import qnext.client.internal.event.ServerEventGroupOrder;
import qnext.client.internal.event.handler.HandlerRegistry;
import qnext.client.redirect.CallbackThread;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.RedirectEimList;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.redirect.json.JsonMapper;
import qnext.client.server.storage.Configuration;
import qnext.client.server.storage.EmailAccount;
import qnext.client.server.storage.EmailEntry;
import qnext.client.server.storage.EmailGroup;
import qnext.client.server.storage.Header;
import qnext.client.server.storage.Node;
import qnext.client.server.storage.NodeBan;
import qnext.client.server.storage.Order;
import qnext.client.server.storage.QnextContainer;

/**
 * Each login request is also its own event listener and its own lock; the getters return what
 * parseResponse and processEvent stored.
 */
public class LoginRequest extends JsonRequest implements Executable,
    ServerEventListener {
  public Integer getUsid() {
    return this.usid;
  }

  public Integer getUid() {
    return this.uid;
  }

  public Integer getSessionId() {
    return this.sessionId;
  }

  public Integer getPrivateId() {
    return this.privateId;
  }

  public String getAvatarHash() {
    return this.avatarHash;
  }

  protected Integer uid;

  protected Integer sessionId;

  protected Integer privateId;

  /**
   * Stays 0 when the login reply has no usid.
   */
  protected Integer usid = 0;

  protected ArrayList userList = null;

  protected Redirect loginRedirect;

  protected String text;

  protected String avatarHash;

  protected static final String BAN_GROUP_NAME = "@!QNBAN!@";

  protected RedirectEimList eimList;

  protected boolean eimEnabled;

  protected Integer oemId;

  protected RedirectSession session;

  protected URL serverUrl;

  protected List containerNames;

  /**
   * Holds event-delivered groups in the shape buildContainer reads: a groups list of maps, each
   * with groupName and contacts.
   */
  protected Map groupsMap = new HashMap();

  /**
   * These defaults are used when no connect event with mid 0 arrives before the configuration is
   * built.
   */
  protected int accountStatus = 0;

  protected String accountMessage = "";

  public LoginRequest(Redirect redirect, RedirectSession session, URL url,
      Integer oemId, Integer uid, String password, Integer statusCode,
      int blockLevel, ArrayList userList, RedirectEimList eimList,
      boolean eimEnabled) {
    super(redirect, session, url, "/api2/login");
    suppressShutdown = true; // -2011 here is a wrong password, not a lost session

    this.eimList = eimList;
    this.eimEnabled = eimEnabled;
    this.oemId = oemId;
    this.session = session;
    this.serverUrl = url;

    if (oemId != null)
      addParamIfPresent("oem", oemId.toString());

    if (uid != null)
      addParamIfPresent("uid", uid.toString());

    if (password != null)
      addParamIfPresent("password", password);

    if (statusCode != null)
      addParamIfPresent("port", statusCode.toString());

    this.loginRedirect = redirect;

    addParamIfPresent("osname",
        java.lang.System.getProperty("os.name"));

    String localAddress;
    try {
      localAddress = (new NetworkHosts()).localHost().getHostAddress();
    } catch (Throwable t) {
      localAddress = "127.0.0.1";
    }

    if (oemId != null)
      addParamIfPresent("reportedip", localAddress);

    String incomingBlock = "CONNECT_IN_FULL";
    String outgoingBlock = "CONNECT_OUT_FULL";

    // blockLevel is read as bits: 1 selects CONNECT_IN_NONE, 2 selects CONNECT_OUT_RESTRICTED and
    // 4 selects CONNECT_OUT_NONE, which wins over 2 because it is tested later. For example 6
    // sends CONNECT_IN_FULL and CONNECT_OUT_NONE, and 0 sends both FULL values.
    if ((blockLevel & 1) > 0)
      incomingBlock = "CONNECT_IN_NONE";

    if ((blockLevel & 2) > 0)
      outgoingBlock = "CONNECT_OUT_RESTRICTED";

    if ((blockLevel & 4) > 0)
      outgoingBlock = "CONNECT_OUT_NONE";

    addParamIfPresent("conlevelin", incomingBlock);
    addParamIfPresent("conlevelout", outgoingBlock);
    addParamIfPresent("pver", "3");

    this.userList = userList;
    this.uid = uid;

    // Seeds groupsMap with an empty groups list so findContactGroup and getOrCreateContacts can
    // assume that list exists.
    List contacts = new ArrayList();
    groupsMap.put("groups", contacts);
  }

  /**
   * Exact, case-sensitive match on groupName that skips null entries and returns the first match,
   * or null.
   */
  Map findGroup(List groups, String groupName) {
    for (Iterator iGroups = groups.iterator(); iGroups.hasNext();) {
      java.util.Map group = (java.util.Map) iGroups.next();
      if (group == null)
        continue;

      String name = (String) group.get("groupName");
      if (name == null || !name.equals(groupName))
        continue;

      return group;
    }

    return null;
  }

  /**
   * Returns null when qcdata or its groups list is missing. Bans come from the group named exactly
   * like the ban group, and contact groups are all other groups whose names do not start with that
   * name and that have a contacts list.
   */
  QnextContainer buildContainer(Map qcdata) {
    if (qcdata == null)
      return null;

    QnextContainer c = new QnextContainer();
    List groups = (List) qcdata.get("groups");

    if (groups == null)
      return null;

    Map banGroup = findGroup(groups, "@!QNBAN!@");
    if (banGroup != null) {
      List banContacts = (List) banGroup.get("contacts");
      if (banContacts != null) {
        for (Iterator iBans = banContacts.iterator(); iBans.hasNext();) {
          Map banData = (Map) iBans.next();
          Integer uid = (Integer) banData.get("uid");
          String userName = (String) banData.get("userName");
          String contactType = (String) banData.get("contactType");
          // Entries lacking uid, userName or contactType, or whose type is not QNEXT, are skipped;
          // a ban with no addedAt is stamped with the current time.
          if (uid == null || userName == null || contactType == null
              || !contactType.equals("QNEXT"))
            continue;

          String info = (String) banData.get("info");
          Long addedAt = (Long) banData.get("addedAt");
          long addedTime = 0;

          if (addedAt == null)
            addedTime = (new java.util.Date()).getTime();
          else
            addedTime = addedAt.longValue();

          NodeBan bn = new NodeBan(userName, uid.intValue(), addedTime, info);
          c.getBans().addChild(bn);
        }

      }
    }

    for (Iterator iquery = groups.iterator(); iquery.hasNext();) {
      Map groupData = (Map) iquery.next();
      if (groupData == null || groupData.get("groupName") == null)
        continue;

      String groupName = (String) groupData.get("groupName");
      List contacts = (List) groupData.get("contacts");
      if (groupName.startsWith(BAN_GROUP_NAME) || contacts == null)
        continue;

      Node group = new Node();
      group.setName(groupName);

      // Every group node gets the fixed UID -103; only its children carry real contact uids.
      group.setUID(-103);
      c.getContacts().addChild(group);

      for (Iterator iContacts = contacts.iterator(); iContacts.hasNext();) {
        Map contactData = (Map) iContacts.next();
        Integer contactId = (Integer) contactData.get("uid");
        String name = (String) contactData.get("userName");
        String contactType = (String) contactData.get("contactType");

        if (contactId == null || name == null || contactType == null
            || !contactType.equals("QNEXT"))
          continue;

        Node n = new Node();
        n.setUID(contactId.intValue());
        n.setName(name);
        group.addChild(n);
      }

    }

    return c;
  }

  /**
   * Removes the element XmlUtils.findElement returns for external under the root and reserializes
   * the document. Any exception, including a ClassCastException when the first child is not an
   * element, is printed and the input is returned unchanged.
   */
  private String stripExternalNode(String pnodedata) {
    try {
      Document document = XmlUtils.parseXml(pnodedata);
      Element root = (Element) document.getFirstChild();
      Element externalNode = XmlUtils.findElement(root, "external");

      if (externalNode != null)
        root.removeChild(externalNode);

      pnodedata = XmlUtils.toXmlString(document);
      return pnodedata;
    } catch (Exception e) {
      e.printStackTrace();
      return pnodedata;
    }
  }

  /**
   * Returns null without userconfig. When JsonMapper yields no header a new Header is used, and
   * the account status and any non-null message from the connect event are then written into it.
   */
  Configuration buildConfiguration(Map userconfig, Map qcdata, int status,
      String message) {
    JsonMapper jp = new JsonMapper();

    if (userconfig == null)
      return null;

    Header tmp = (Header) jp.convert(Header.class, userconfig.get("header"));
    Header h = (tmp == null) ? (new Header()) : tmp;

    if (message != null)
      h.setAccountMessage(message);

    h.setAccountStatus(status);

    // containerNames must already be set, which the wait in parseResponse ensures because
    // orderDone is only set after it is assigned. Each name gets a prefix, e.g. Friends and Work
    // give Qnext:Friends and Qnext:Work.
    String ords[] = new String[containerNames.size()];
    for (int i = 0; i < containerNames.size(); i++)
      ords[i] = "Qnext:" + (String) containerNames.get(i);

    Order corder = new Order(ords);
    // The saved order sits under containerOrder.list; when either level is missing, an empty Order
    // is used.
    List cinput = userconfig.get("containerOrder") == null ? null
        : (List) ((Map) userconfig.get("containerOrder")).get("list");

    String cords[] = (cinput == null) ? null
        : (String[]) jp.convert(String[].class, cinput);

    if (cords == null)
      cords = new String[0];

    Order petcon = new Order(cords);
    ArrayList emailAccounts = new ArrayList();
    List accountList = (List) userconfig.get("emailAccounts");

    // Each e-mail account is mapped by JsonMapper, then its visible, hidden and groups entries are
    // converted one by one and written into the account's lists at the same index, with group
    // members copied the same way.
    for (int i = 0; accountList != null
        && i < accountList.size(); i++) {
      Map user = (Map) accountList.get(i);
      EmailAccount ea = (EmailAccount) jp.convert(EmailAccount.class, user);
      List visible = (List) user.get("visible");

      if (visible != null)
        for (int j = 0; j < visible.size(); j++) {
          Map entryData = (Map) visible.get(j);
          EmailEntry ee = (EmailEntry) jp.convert(EmailEntry.class, entryData);
          ea.getVisible().set(j, ee);
        }

      List hidden = (List) user.get("hidden");

      if (hidden != null)
        for (int j = 0; j < hidden.size(); j++) {
          Map entryData = (Map) hidden.get(j);
          EmailEntry ee = (EmailEntry) jp.convert(EmailEntry.class, entryData);
          ea.getHidden().set(j, ee);
        }

      List groups = (List) user.get("groups");

      if (groups != null)
        for (int j = 0; j < groups.size(); j++) {
          Map groupData = (Map) groups.get(j);
          EmailGroup eg = (EmailGroup) jp.convert(EmailGroup.class, groupData);
          ArrayList gmembers = (ArrayList) groupData.get("members");

          if (gmembers != null)
            for (int k = 0; k < gmembers.size(); k++)
              eg.getMembers().set(k, (String) gmembers.get(k));

          ea.getGroups().set(j, eg);
        }

      emailAccounts.add(ea);
    }

    ArrayList pnodes = new ArrayList();

    // Each of the three plug-in nodes is added only when both its data string and its version are
    // present, as uid, version and data lines in that order.
    String p0data = (String) userconfig.get("pnode.Instant Message.data");
    Long p0version = (Long) userconfig.get("pnode.Instant Message.version");
    if (p0data != null && p0version != null) {
      this.eimList.toXml();
      // Only the Instant Message data has its external element removed before it is stored.
      p0data = stripExternalNode(p0data);

      pnodes.add("Instant Message.uid=" + this.uid);
      pnodes.add("Instant Message.version=" + p0version);
      pnodes.add("Instant Message.data=" + p0data);
    }

    String p1data = (String) userconfig.get("pnode.File Transfer.data");
    Long p1version = (Long) userconfig.get("pnode.File Transfer.version");

    if (p1data != null && p1version != null) {
      pnodes.add("File Transfer.uid=" + this.uid);
      pnodes.add("File Transfer.version=" + p1version);
      pnodes.add("File Transfer.data=" + p1data);
    }

    String p2data = (String) userconfig.get("pnode.Video Conference.data");
    Long p2version = (Long) userconfig.get("pnode.Video Conference.version");

    if (p2data != null && p2version != null) {
      pnodes.add("Video Conference.uid=" + this.uid);
      pnodes.add("Video Conference.version=" + p2version);
      pnodes.add("Video Conference.data=" + p2data);
    }

    // If buildContainer returns null, the Configuration is still built, with a null container, as
    // long as qcdata itself is non-null.
    QnextContainer container = buildContainer(qcdata);

    // An empty contact list still carries the header, orders, plug-in data and e-mail accounts.
    Configuration configuration = qcdata == null ? null : new Configuration(
        h, corder, petcon, container, pnodes, emailAccounts);

    return configuration;
  }

  @Override
  protected ServerResponse parseResponse(Map result) throws Exception {
    // sid and pid are required: a missing one makes intValue throw NullPointerException before any
    // state is changed, while usid is optional.
    LoginResponse resp = new LoginResponse();
    resp.sessionID = ((Long) result.get("sid")).intValue();
    resp.privateID = ((Long) result.get("pid")).intValue();
    Long lusid = (Long) result.get("usid");

    if (lusid != null)
      usid = lusid.intValue();

    sessionId = resp.sessionID;
    privateId = resp.privateID;

    // The Redirect receives the new ids before the CallbackThread is created; the thread is also
    // given the same values directly.
    loginRedirect.setSessionId(sessionId.intValue());
    loginRedirect.setPrivateId(privateId);

    loginRedirect.setUid(uid);
    resp.localUsers = joinValues((List) result.get("uidList"), ":", false);

    // Registering before the CallbackThread starts means the listener is already in place when the
    // thread begins; the finally block unregisters it on success or on any exception.
    loginRedirect.addServerEventListener(this);
    try {
      HandlerRegistry.getInstance().register(loginRedirect, uid);

      CallbackThread callbackThread = new CallbackThread(loginRedirect,
          loginRedirect.getCallbackSession(), loginRedirect.getServerUrl(), oemId, uid,
          sessionId, privateId, usid);

      loginRedirect.setCallbackThread(callbackThread);
      callbackThread.start();

      // wait until both the group order and the contact list have arrived
      synchronized (this) {
        // wait releases this object's lock so the synchronized processEvent can run, and the loop
        // rechecks both flags so an early wake-up just waits again. The configuration is built
        // while the lock is still held, so no event can change groupsMap meanwhile.
        while (!isSyncComplete())
          wait();

        resp.avatarHash = avatarHash;
        resp.configurationData = buildConfiguration(
            (Map) result.get("configValues"), groupsMap, accountStatus,
            accountMessage);
      }
      loginRedirect.setConfiguration(resp.configurationData);
    } finally {
      loginRedirect.removeServerEventListener(this);
    }

    ServerResponse serverRes = new ServerResponse();
    serverRes.setErrorCode(1);
    serverRes.setServerData(resp);
    return serverRes;
  }

  boolean contactsDone = false;

  boolean orderDone = false;

  private synchronized boolean isSyncComplete() {
    if (contactsDone && orderDone)
      return true;

    return false;
  }

  /**
   * notify is called only once both flags are set, waking a thread waiting in parseResponse.
   */
  private synchronized void markContactsReady() {
    contactsDone = true;

    if (isSyncComplete())
      notify();
  }

  private synchronized void markOrderReady() {
    orderDone = true;

    if (isSyncComplete())
      notify();
  }

  /**
   * Case-insensitive on groupName, so events naming Friends and friends go to one group; returns
   * null when none matches.
   */
  protected Map findContactGroup(String groupName) {
    List list = (List) groupsMap.get("groups");
    for (int iquery = 0; iquery < list.size(); iquery++) {
      Map g1q = (Map) list.get(iquery);
      String groupName2 = (String) g1q.get("groupName");
      if (groupName2 != null && groupName2.equalsIgnoreCase(groupName))
        return g1q;
    }

    return null;
  }

  /**
   * Returns the contacts list stored inside groupsMap, creating the group or its list when either
   * is missing, so callers can add to it directly.
   */
  protected List getOrCreateContacts(String groupName) {
    Map g1q = findContactGroup(groupName);
    if (g1q == null) {
      g1q = new HashMap();
      g1q.put("groupName", groupName);
      g1q.put("contacts", new ArrayList());
      ((List) groupsMap.get("groups")).add(g1q);
    }

    List g1qcontacts = (List) g1q.get("contacts");

    if (g1qcontacts == null) {
      g1qcontacts = new ArrayList();
      g1q.put("contacts", g1qcontacts);
    }

    return g1qcontacts;
  }

  /**
   * Only events whose mid is 0 are applied. Being synchronized on this object, it runs only while
   * parseResponse is waiting, never while that method holds the lock.
   */
  public synchronized void processEvent(ServerEvent event) {
    switch (event.getType()) {
      case 33:
        ServerEventConnect connectEvent = (ServerEventConnect) event
            .getData();

        // The connect event supplies the account status, converted by JsonRequest.fromEimState,
        // its status message and the avatar hash; it sets neither completion flag.
        if (connectEvent.getMid().intValue() == 0) {
          accountStatus = JsonRequest.fromEimState(connectEvent.getState());
          accountMessage = connectEvent.getStatusMessage();
          avatarHash = connectEvent.getAvatarHash();
        }

        break;
      case 34:
        ServerEventGroupOrder gorder = (ServerEventGroupOrder) event
            .getData();

        if (gorder.getMid().intValue() == 0) {
          // containerNames is assigned before markOrderReady, so buildConfiguration never runs
          // with it unset.
          containerNames = gorder.getOrderList();
          markOrderReady();
        }

        break;
      case 35:
        ServerEventGroupAdd gjson = (ServerEventGroupAdd) event
            .getData();

        if (gjson.getMid().intValue() == 0)
          getOrCreateContacts(gjson.getName());

        break;
      case 36:
        ServerEventContactAdd cadd = (ServerEventContactAdd) event
            .getData();

        if (cadd.getMid().intValue() == 0) {
          Map cjson = new HashMap();
          // The contact name must be a decimal uid such as 12345, or parseInt throws
          // NumberFormatException; the uid is stored as an Integer, the type buildContainer casts
          // it to.
          cjson.put("uid", Integer.parseInt(cadd.getName()));
          cjson.put("userName", cadd.getDisplayName());
          cjson.put("contactType", "QNEXT");
          cjson.put("addedAt", System.currentTimeMillis());
          List contacts = getOrCreateContacts(cadd.getGroup());
          contacts.add(cjson);
        }

        break;
      case 37:
        ServerEventContactListReady cready = (ServerEventContactListReady) event
            .getData();

        if (cready.getMid().intValue() == 0)
          synchronized (this) {
            markContactsReady();
          }

        break;
      case 42:
        ServerEventContactBlock block = (ServerEventContactBlock) event
            .getData();

        if (block.getMid().intValue() == 0) {
          Map bjson = new HashMap();
          bjson.put("uid", Integer.parseInt(block.getName()));
          bjson.put("userName", block.getDisplayName());
          bjson.put("contactType", "QNEXT");
          bjson.put("addedAt", System.currentTimeMillis());
          // Blocked users go into the ban group, which buildContainer turns into NodeBan entries
          // rather than contacts.
          List bcontacts = getOrCreateContacts("@!QNBAN!@");
          bcontacts.add(bjson);
        }

        break;
    }
  }
}
