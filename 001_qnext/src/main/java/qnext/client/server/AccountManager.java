package qnext.client.server;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import qnext.client.redirect.RedirectEIM;
import qnext.client.user.PeerTree;
import qnext.client.user.UserAccount;

/**
 * The accounts known on this computer and the one the client is logged on with. Index 0 holds the
 * account in use (a blank account, id 0, until a log-on); the known accounts follow from index 1,
 * as the log-on dialog lists them. The list is kept in the user's config.xml, with the password of
 * a remembered account encrypted as the stored IM accounts' are (RedirectEIM).
 */
public class AccountManager {

   public static final String CONFIG_FILE = "config.xml";

   private final ClientContext context;
   private final ArrayList accounts = new ArrayList();
   private int defaultAccountId = 0;

   public AccountManager(ClientContext context) {
      this.context = context;
      accounts.add(new UserAccount(context));
   }

   /** The settings of the account in use (its windows, its automatic log-on...). */
   public UserAccount getSettings() {
      return getActiveAccount();
   }

   /** The account in use (a blank account with id 0 before the first log-on). */
   public synchronized UserAccount getActiveAccount() {
      return (UserAccount)accounts.get(0);
   }

   public UserAccount getAccount() {
      return getActiveAccount();
   }

   public UserAccount getCurrentAccount() {
      return getActiveAccount();
   }

   public UserAccount getCurrentUser() {
      return getActiveAccount();
   }

   public UserAccount getUserAccount() {
      return getActiveAccount();
   }

   public int getCurrentAccountId() {
      return getActiveAccount().getId();
   }

   public int getUserId() {
      return getActiveAccount().getId();
   }

   public int getLocalUid() {
      return getActiveAccount().getId();
   }

   public int getUid() {
      return getActiveAccount().getId();
   }

   /** The account in use, as the parts that ask for the peer nodes read it. */
   public UserAccount getPeerNodes() {
      return getActiveAccount();
   }

   public int getOwnUID() {
      return getActiveAccount().getId();
   }

   public int getSelfUid() {
      return getActiveAccount().getId();
   }

   /** The account in use, as the contact cells read its settings and ban list. */
   public UserAccount getServer() {
      return getActiveAccount();
   }

   /** The contact tree of the account in use. */
   public PeerTree getPeerTree() {
      return getActiveAccount().getPeerTree();
   }

   public PeerTree getTree() {
      return getActiveAccount().getPeerTree();
   }

   /** The account in use, as the plug-in API looks up its peers (getClientInfo().getPeers()). */
   public UserAccount getClientInfo() {
      return getActiveAccount();
   }

   /** The data of the account in use, as the parts that ask for the local user read it. */
   public AccountManager getUserData() {
      return this;
   }

   public UserAccount getLocalUser() {
      return getActiveAccount();
   }

   public PeerTree getContactList() {
      return getActiveAccount().getPeerTree();
   }

   /** True once an account has been made active by a log-on. */
   public boolean hasActiveAccount() {
      return getActiveAccount().getId() != 0;
   }

   public boolean isLoggedIn() {
      return getActiveAccount().isLoaded();
   }

   public boolean isLoggedOn() {
      return isLoggedIn();
   }

   /** The account at that index: 0 is the one in use, the known accounts follow. */
   public synchronized UserAccount getAccount(int index) {
      return index >= 0 && index < accounts.size() ? (UserAccount)accounts.get(index) : null;
   }

   public synchronized int getAccountCount() {
      return accounts.size();
   }

   /** The known account with that id, or null. */
   public synchronized UserAccount findAccount(int id) {
      for (int i = 1; i < accounts.size(); i++) {
         UserAccount a = (UserAccount)accounts.get(i);
         if (a.getId() == id) {
            return a;
         }
      }
      return null;
   }

   /** The id of the account the log-on dialog selects first: the last one logged on. */
   public synchronized int getDefaultAccountId() {
      return defaultAccountId;
   }

   /**
    * Adds an account to the known ones; an account with the same id is replaced by it.
    */
   public synchronized void addAccount(UserAccount account) {
      for (int i = 1; i < accounts.size(); i++) {
         if (((UserAccount)accounts.get(i)).getId() == account.getId()) {
            accounts.set(i,account);
            return;
         }
      }
      accounts.add(account);
   }

   public synchronized void removeAccount(UserAccount account) {
      for (int i = accounts.size() - 1; i >= 1; i--) {
         if (accounts.get(i) == account || ((UserAccount)accounts.get(i)).getId() == account.getId()) {
            accounts.remove(i);
         }
      }
      if (defaultAccountId == account.getId()) {
         defaultAccountId = 0;
      }
   }

   /**
    * Makes the account the one in use and the default one; the server's requests for resources
    * are answered from its zones.
    *
    * @return the id of the account that was in use before (0 for none)
    */
   public synchronized int activateAccount(UserAccount account) {
      UserAccount old = (UserAccount)accounts.get(0);
      addAccount(account);
      accounts.set(0,account);
      account.setActive(true);
      account.serverSettings.setStorage(context.getStorageManager());
      // The server asks the client for the resources of the account's zones.
      context.server.setResourceManager(new qnext.client.internal.ResourceManager(context,account.getZones()));
      defaultAccountId = account.getId();
      return old.getId();
   }

   /**
    * Ends the use of the account with that id once another has been activated: it is logged
    * off here and its settings are no longer sent.
    */
   public synchronized void releaseAccount(int id) {
      UserAccount active = (UserAccount)accounts.get(0);
      if (id == 0 || id == active.getId()) {
         return;
      }
      UserAccount old = findAccount(id);
      if (old != null) {
         old.setActive(false);
         old.setLoggedIn(false);
         old.serverSettings.setStorage(null);
      }
   }

   /**
    * Reads the known accounts from the user's config.xml; a missing file leaves the list empty.
    */
   public synchronized void load() {
      File file = new File(ClientContext.getUserHome() + CONFIG_FILE);
      if (!file.isFile()) {
         return;
      }
      try {
         Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
         Element root = doc.getDocumentElement();
         defaultAccountId = parseInt(root.getAttribute("default"));
         NodeList list = root.getElementsByTagName("account");
         for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element)list.item(i);
            UserAccount a = new UserAccount(context);
            a.setId(parseInt(e.getAttribute("id")));
            a.setUsername(e.getAttribute("name"));
            a.setRemembered("true".equals(e.getAttribute("remember")));
            if (e.getAttribute("password").length() > 0) {
               a.setPassword(RedirectEIM.decryptPassword(e.getAttribute("password"),a.getUsername(),a.getId()));
            }
            a.setAutoCheck("true".equals(e.getAttribute("autocheck")));
            a.setNotifyUpdates(!"false".equals(e.getAttribute("notify")));
            if (e.getAttribute("skin").length() > 0) {
               a.setSkin(e.getAttribute("skin"));
            }
            for (int w = 0; w < 2; w++) {
               Rectangle r = parseBounds(e.getAttribute("bounds" + w));
               if (r != null) {
                  a.setWindowBounds(r,w);
               }
            }
            if (a.getId() != 0) {
               addAccount(a);
               // the remembered default account is the current one, for the automatic log-on
               if (a.isRemembered() && a.getId() == defaultAccountId && getActiveAccount().getId() == 0) {
                  accounts.set(0,a);
               }
            }
         }
      } catch (Exception exc) {
         exc.printStackTrace();
      }
   }

   /**
    * Writes the known accounts, except temporary ones, to the user's config.xml; the file before
    * is kept as config.xml.bak.
    */
   public synchronized void save() throws IOException {
      File file = new File(ClientContext.getUserHome() + CONFIG_FILE);
      File backup = new File(ClientContext.getUserHome() + CONFIG_FILE + ".bak");
      if (file.isFile()) {
         backup.delete();
         file.renameTo(backup);
      }
      OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file),"UTF-8");
      try {
         context.writeLine(out,0,"<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
         context.writeLine(out,0,"<accounts default=\"" + defaultAccountId + "\">");
         for (int i = 1; i < accounts.size(); i++) {
            UserAccount a = (UserAccount)accounts.get(i);
            if (a.isTemporary()) {
               continue;
            }
            context.writeLine(out,1,"<account id=\"" + a.getId() + "\" name=\"" + escape(a.getUsername())
               + "\" remember=\"" + a.isRemembered() + "\" autocheck=\"" + a.isAutoCheck()
               + "\" notify=\"" + a.isNotifyUpdates() + "\" skin=\"" + escape(a.getSkin())
               + (a.isRemembered() && a.getPassword() != null ? "\" password=\"" + RedirectEIM.encryptPassword(a.getPassword(),a.getUsername(),a.getId()) : "")
               + "\" bounds0=\"" + formatBounds(a.getWindowBounds(0)) + "\" bounds1=\"" + formatBounds(a.getWindowBounds(1)) + "\"/>");
         }
         context.writeLine(out,0,"</accounts>");
      } finally {
         out.close();
      }
   }

   private static String formatBounds(Rectangle r) {
      return r.x + "," + r.y + "," + r.width + "," + r.height;
   }

   /** "x,y,width,height", or null for anything else. */
   private static Rectangle parseBounds(String s) {
      String[] v = s.split(",");
      if (v.length != 4) {
         return null;
      }
      try {
         return new Rectangle(Integer.parseInt(v[0].trim()),Integer.parseInt(v[1].trim()),Integer.parseInt(v[2].trim()),Integer.parseInt(v[3].trim()));
      } catch (NumberFormatException exc) {
         return null;
      }
   }

   private static int parseInt(String s) {
      try {
         return Integer.parseInt(s.trim());
      } catch (NumberFormatException exc) {
         return 0;
      }
   }

   private static String escape(String s) {
      if (s == null) {
         return "";
      }
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         switch (c) {
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '&': b.append("&amp;"); break;
            case '"': b.append("&quot;"); break;
            default: b.append(c);
         }
      }
      return b.toString();
   }

}
