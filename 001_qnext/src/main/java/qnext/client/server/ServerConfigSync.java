/*
 * Keeps the user's configuration in step with the server in both directions. On the way out, peer
 * events that require it, or direct calls to updateServer, snapshot the local state into a new
 * Configuration and pass it to a ConfigSyncThread, unless nothing has changed. suspendUpdates and
 * resumeUpdates nest and hold these updates back. On the way in, applyConfiguration stores the
 * server's Configuration and applies it to the local user account: header settings, group and
 * container order, contacts, bans, plug-in menu data and email accounts. It merges server entries
 * in and removes certain local entries the server lacks. The stored configuration is what later
 * snapshots are compared against.
 */
package qnext.client.server;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import qnext.search.Contact;
import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.logging.LogFormat;
import qnext.client.email.ContactSyncThread;
import qnext.client.email.EmailAccountDialog;
import qnext.client.email.EmailAccountRegistry;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.storage.Configuration;
import qnext.client.server.storage.EmailAccount;
import qnext.client.server.storage.EmailEntry;
import qnext.client.server.storage.EmailGroup;
import qnext.client.server.storage.Header;
import qnext.client.server.storage.Node;
import qnext.client.server.storage.NodeBan;
import qnext.client.server.storage.Order;
import qnext.client.user.BanEntry;
import qnext.client.user.ContainerOrder;
import qnext.client.user.EmailClientNode;
import qnext.client.user.GroupOrder;
import qnext.client.user.MailAccount;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.client.user.UserAccount;

public class ServerConfigSync implements PeerEventListener
{
	protected static final boolean debug = false;
	
	private ClientContext client = null;
	private ConfigSyncThread syncThread = null;
	private Configuration configuration = null;
	
	/**
	 * Nesting depth of suspendUpdates calls. Updates are held back while it is above zero.
	 */
	private int updateDepth = 0;
	/**
	 * Counts updateServer calls made while suspended. Only whether it is non-zero matters.
	 */
	private int pendingUpdate = 0;
	
	public ServerConfigSync(ClientContext client)
	{
		this.client = client;
	}
	
	public void suspendUpdates()
	{
		updateDepth++;
	}
	
	public boolean isSuspended()
	{
		return (updateDepth > 0);
	}
	
	public void resumeUpdates()
	{
		// A resume without a matching suspend does nothing.
		if (updateDepth > 0)
		{
			updateDepth--;
			
			// For example, at depth 2 with two held updates (pending 2), the first resume drops
			// depth to 1 and resets pending to 0. Its sendUpdate is still suspended, so pending
			// goes back to 1. The second resume drops depth to 0 and sends the update.
			if (pendingUpdate > 0)
			{
				pendingUpdate = 0;
				sendUpdate();
			}
		}
	}
	
	protected Configuration getConfiguration()
	{
		return configuration;
	}
	
	protected void setConfiguration(Configuration config)
	{
		// A null keeps the stored configuration, but the thread reference is still cleared, so the
		// next startSync starts a new thread.
		if (config != null)
			configuration = config;
		
		syncThread = null;
	}
	
	public synchronized boolean isConfigurationChanged(Configuration c)
	{
		// With no stored configuration every snapshot counts as changed. Otherwise compare
		// returning 0 means the two are equal.
		if (configuration != null && c.compare(configuration) == 0)
			return false;
		else
			return true;
	}
	
	private synchronized void startSync(UserAccount user, Configuration config)
	{
		// With no thread running, an unchanged snapshot is dropped. While a thread runs, the
		// newest snapshot is passed to it instead of starting a second thread.
		if (syncThread == null && isConfigurationChanged(config) == false)
			return;
			
		if (syncThread != null)
			syncThread.updateConfiguration(config);

		if (syncThread == null)
		{
			syncThread = new ConfigSyncThread(client, this, user.getId(), user.getSessionId(), user.getPrivateID(), config);
			syncThread.start();
		}
	}
	
	private boolean sendUpdate()
	{
		return updateServer(true);
	}
	
	public boolean updateServer(boolean saveToClientFirst)
	{
		if (isSuspended())
		{
			pendingUpdate++;
			return false;
		}
			
		if (client.getSession().isLoggedIn() == false)
			return false;

		// sendUpdate always passes true, so updates from peer events and from resumes save the
		// local configuration before the snapshot is taken.
		if (saveToClientFirst)
			client.saveLocalConfiguration();

		UserAccount user = client.getSession().getUserAccount();
		// The snapshot is built from the current local state of the client and the user account.
		Configuration config = new Configuration(client, user);
		
		LogFactory.getLogger(LogCategory.GENERAL).log(Level.INFO, "The user configuration changed...updating server");
		
		startSync(user, config);
		return true;
	}
	
	private void moveLocalOnlyNodes()
	{
		PeerTree tree = client.getSession().getUserAccount().getPeerTree();
		
		Object[] list = tree.getNodesArray();
		for (int i=0; i<list.length; i++)
		{
			PeerNode node = (PeerNode)list[i];
			
			// This runs after the merge loop in mergeContacts, which marks each server node it
			// matches as existing on the server. Of the nodes still unmarked, non-static peer
			// clients and groups outside email containers are removed from the tree.
			if (node.existsOnServer() == false)
			{
				if (((node.isGroup() && node.getContainer().isEmailContainer() == false) || node.isPeerClient()) && 
					node.getStatic() == false)
				{
					tree.removeChild(node.getParent(), node);
				}
			}
		}
	}
	
	private void mergeNode(UserAccount user, PeerNode parentNode, Node serverNode)
	{
		// A local node matches on both uid and name. With no match a node is created: uid -103
		// gives a plain PeerNode, and any other uid gives a PeerNodeClient.
		PeerNode newNode = parentNode.findChild(serverNode.getUID(), serverNode.getName()); 
		
		if (newNode == null)
		{
			LogFactory.getLogger(LogCategory.GENERAL).log(Level.INFO, "Merging: " + LogFormat.formatUid(serverNode.getUID()) + " " + serverNode.getName());
			
			if (serverNode.getUID() == -103)
				newNode = new PeerNode(user.getPeerTree(), serverNode.getName(), serverNode.getUID(), 0x06);
			else
				newNode = new PeerNodeClient(user.getPeerTree(), serverNode.getName(), serverNode.getUID(), 0x16);

			user.getPeerTree().addChild(parentNode, newNode);
		}
		
		newNode.setName(serverNode.getName());
		newNode.setExistsOnServer(true);
		// the server's groups and contacts are the user's friends (known, as below Friends in
		// PeerTree.updateKnownPeers), so a list that hides visitors shows them
		newNode.setKnownPeer(true);
			
		// Children are merged recursively under the matched or new node, so the server's nesting
		// is reproduced below the friends node.
		Node[] nodes = serverNode.getChildren();
		for (int i=0; i<nodes.length; i++)
		{
			mergeNode(user, newNode, nodes[i]);
		}
	}
	
	private void mergeContacts(Configuration config)
	{
		UserAccount user = client.getSession().getUserAccount();
		
		try
		{
			Node serverGroups = config.getQnextContainer().getContacts();
			PeerNode friends = user.getPeerTree().getFriendsNode();
		
			Node[] nodes = serverGroups.getChildren();
			for (int i=0; i<nodes.length; i++)
			{
				mergeNode(user, friends , nodes[i]);
			}
			
			// Must run after the merge loop, because it relies on the existsOnServer flags the
			// loop sets.
			moveLocalOnlyNodes();
		}
		catch(Exception e)
		{
			// A failure here is only printed, and applyConfiguration goes on with the bans and the
			// later steps.
			e.printStackTrace();
		}
	}
	
	private void removeStaleBans(UserAccount user)
	{
		BanEntry[] entries = user.getBanList().getSessions();
		
		for (int i=0; i<entries.length; i++)
		{
			// Relies on mergeBans having marked each ban it found on the server. Entries left
			// unmarked are removed by uid.
			if (entries[i].isOnServer() == false)
			{
				//The entry was not found on the server, so remove it locally.
				System.err.println("Removing local ban not found on server: " + entries[i].getName());
				user.getBanList().removeById(entries[i].getUid());
			}
		}
	}
	
	private void mergeBan(UserAccount user, NodeBan ban)
	{
		BanEntry entry = user.getBanList().findSessionById(ban.getUID());
		
		// An existing ban keeps its local name, time and reason. Only a missing ban is created
		// from the server data, and its reason is set only when non-empty.
		if (entry == null)
		{
			entry = user.getBanList().getOrAddSession(ban.getName(), ban.getUID(), ban.getTime());
			
			if (ban.getReason() != null && ban.getReason().length() > 0)
				entry.setReason(ban.getReason());
			
			LogFactory.getLogger(LogCategory.GENERAL).log(Level.INFO, "Merging ban: " + LogFormat.formatUid(ban.getUID()) + " " + ban.getName());
		}
		
		entry.setOnServer(true);
	}
	
	private void mergeBans(Configuration config)
	{
		UserAccount user = client.getSession().getUserAccount();
		
		try
		{
			Node[] nodes = config.getQnextContainer().getBans().getChildren();
			for (int i=0; i<nodes.length; i++)
			{
				// Children that are not NodeBan are skipped.
				if (nodes[i] instanceof NodeBan)
					mergeBan(user, (NodeBan)nodes[i]);
			}
		
			// Runs after the merge loop so the onServer marks are in place.
			removeStaleBans(user);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps, in order, the strings that start with prefix. For example, prefix "Chat" over
	 * ["Chat.a", "File.b"] gives ["Chat.a"]. The list must hold only Strings.
	 */
	private ArrayList filterByPrefix(ArrayList list, String prefix)
	{
		ArrayList newList = new ArrayList();
		
		for (int i=0; i<list.size(); i++)
		{
			String value = (String)list.get(i);
			if (value.startsWith(prefix))
				newList.add(list.get(i));
		}
		
		return newList;
	}
	
	/**
	 * The plug-ins load after the log-on (StartupThread), when the configuration has been applied
	 * without them: their part of it is handed to them once they are there.
	 */
	public void restoreMenuData()
	{
		Configuration config = configuration;
		// The field is read once into a local, so the null check, the validity check and the use
		// all see the same object.
		if (config != null && config.isValid())
			restoreMenuData(config.getPeerNodeNenuData());
	}
	
	private void restoreMenuData(ArrayList menuData)
	{
		MenuList menus = client.getPeerNodeMenus();
		
		for (int i=0; i<menus.size(); i++)
		{
			PeerNodeMenu menu = (PeerNodeMenu)menus.get(i);
			
			// Each menu receives only the entries prefixed with its own name.
			menu.restoreServerStorageData(filterByPrefix(menuData, menu.getName()));
		}
	}
	
	private void applyHeader(Header header)
	{
		UserAccount user = client.getSession().getUserAccount();
		
		// The server's header values replace the local settings and account flags outright, with
		// no merging.
		user.settings.setOnClose(header.getOnClose());
		user.settings.setShowOnClose(header.getShowOnClose());
		user.settings.setDisplayType(header.getDisplayType());
		user.settings.setShowOffline(header.getShowOffline());
		user.settings.setShowEmptyGroups(header.getShowEmptyGroups());
		user.settings.setSortType(header.getSortType());
		user.settings.setShowContainers(header.getShowContainers());
		user.settings.setShowEmails(header.getShowEmails());
		user.setAccountStatus(header.getAccountStatus());
		user.setAccountMessage(header.getAccountMessage());
		user.setLinked(header.getLinked());
		user.setSortEvents(header.getSortEvents());
		user.setShowNotify(header.getShowNotify());
		user.setHiliteOnline(header.getHiliteOnline());
		user.setAwayIdleTime(header.getSetAwayIdleTime());
		user.setInitEimRequired(header.getInitEIMRequired());
	}
	
	private void applyGroupOrder(Order order)
	{
		GroupOrder groupOrder = client.getSession().getUserAccount().getGroupOrder();
		String[] list = order.getList();
		
		// An empty server list leaves the current order untouched. Otherwise the order is
		// replaced, and null names are skipped with a warning.
		if (list.length > 0)
		{
			groupOrder.clearOrder();

			for (int i=0; i<list.length; i++)
			{
				if (list[i] != null)
					groupOrder.addGroup(list[i]);
				else
					System.err.println("Warning: server returned a null group in Order");
			}
		}
	}
	
	private void applyContainerOrder(Order order)
	{
		ContainerOrder containerOrder = client.getSession().getUserAccount().getContainerOrder();
		String[] list = order.getList();
		
		// Follows the same rule as the group order.
		if (list.length > 0)
		{
			containerOrder.clearOrder();

			for (int i=0; i<list.length; i++)
			{
				if (list[i] != null)
					containerOrder.addContainer(list[i]);
				else
					System.err.println("Warning: server returned a null container in Order");
			}
		}
	}
	
	private void removeStaleEmailAccounts(List accounts)
	{
		EmailAccountRegistry registry = client.getSession().getUserAccount().getEmailAccountRegistry();
		MailAccount[] localAccounts = registry.getAccounts();
		
		for (int j=0; j<localAccounts.length; j++)
		{
			boolean found = false;
			for (int i=0; i<accounts.size(); i++)
			{
				// An account matches on equal protocol and a username compared ignoring case.
				// Local accounts with no match are removed from the registry.
				if (localAccounts[j].getProtocol() == ((EmailAccount)accounts.get(i)).getProtocol() && 
					localAccounts[j].getUsername().equalsIgnoreCase(((EmailAccount)accounts.get(i)).getUsername()))
				{
					found = true;
					break;
				}
			}
			
			if (found == false)
			{
				System.err.println("Removing email account not found on server: " + localAccounts[j].getUsername());
				
				registry.removeAccount(localAccounts[j]);
			}
		}
	}
	
	private void addEmailAccounts(List accounts)
	{
		EmailAccountRegistry registry = client.getSession().getUserAccount().getEmailAccountRegistry();
		MailAccount account;
		
		for (int i=0; i<accounts.size(); i++)
		{
			// Looked up by username and protocol. Only accounts the registry lacks are created,
			// and each new one gets its General group.
			account = registry.findAccount(((EmailAccount)accounts.get(i)).getUsername(), ((EmailAccount)accounts.get(i)).getProtocol());
			
			if (account == null)
			{
				System.err.println("Adding email account: " + ((EmailAccount)accounts.get(i)).getUsername());
				
				account = registry.createAccount(((EmailAccount)accounts.get(i)).getUsername(), ((EmailAccount)accounts.get(i)).getPassword());
				account.setProtocol(((EmailAccount)accounts.get(i)).getProtocol());
				account.restoreLegacyPassword(account.getPassword());
				
				ContactSyncThread.ensureGeneralGroup(client.getSession().getUserAccount(), account);
			}
		}
	}
	
	private Contact[] toContactArray(List contacts)
	{
		Contact[] list = new Contact[contacts.size()];
		Contact c;
		EmailEntry entry;
		
		for (int i=0; i<contacts.size(); i++)
		{
			entry = (EmailEntry)contacts.get(i);
			// Only the entry's name and email are carried into the Contact; every other field is
			// empty.
			c = new Contact("", entry.getName(), "", "", "", entry.getEmail(), "", "", "", "", "", "", "", "", "", "", "", "");
			list[i] = c;
		}
		
		return list;
	}
	
	private boolean containsIgnoreCase(List members, String email)
	{
		for (int i=0; i<members.size(); i++)
		{
			if (((String)members.get(i)).equalsIgnoreCase(email))
				return true;
		}
		
		return false;
	}
	
	private void mergeEmailGroups(EmailAccount serverAccount, MailAccount account)
	{
		PeerNode localNode;
		EmailClientNode localClient;
		
		//Remove groups that are not on the server.
		PeerNode[] nodes = account.getChildren();
		for (int i=0; i<nodes.length; i++)
		{
			// Groups flagged 0x20, as the General group created below is, are never removed here.
			// Other groups are removed when the server has no group of that name.
			if (nodes[i].isGroup() && (nodes[i].getAttributes() & 0x20) == 0 )
			{
				if (serverAccount.findGroup(nodes[i].getName()) == null)
				{
					//The group was not found on the server so it must be ok to remove this.
					client.getSession().getUserAccount().getPeerTree().removeChild(account, nodes[i]);
				}
			}
		}
		
		//Add any new groups.
		List groups = serverAccount.getGroups();
		for (int i=0; i<groups.size(); i++)
		{
			localNode = account.findGroup(((EmailGroup)groups.get(i)).getName());
			
			if (localNode == null)
			{
				// New groups get uid -103 and attributes 6, or 6 | 0x20 = 0x26 for the group named
				// "General", which shields it from the removal pass above.
				int attributes = 6;
				
				if (((EmailGroup)groups.get(i)).getName().equals("General"))
					attributes |= 0x20;
				
				localNode = new PeerNode(client.getSession().getUserAccount().getPeerTree(), ((EmailGroup)groups.get(i)).getName(), -103, attributes);
				client.getSession().getUserAccount().getPeerTree().addChild(account, localNode);
			}
		}
		
		//Add any new contacts or update existing values
		List members;
		for (int i=0; i<groups.size(); i++)
		{
			localNode = account.findGroup(((EmailGroup)groups.get(i)).getName());
			members = ((EmailGroup)groups.get(i)).getMembers();
			
			if (localNode != null)
			{
				//Clear contacts that are not found on the server
				PeerNode[] clients = localNode.getChildren();
				// Email contacts whose address is not in the server's member list, compared
				// ignoring case, are removed.
				for (int j=0; j<clients.length; j++)
				{
					if (clients[j].isEmailClient())
					{
						localClient = (EmailClientNode)clients[j];
						if (containsIgnoreCase(members, localClient.getEmailAddress()) == false)
						{
							client.getSession().getUserAccount().getPeerTree().removeChild(localNode, localClient);
						}
					}
				}
				
				for (int j=0; j<members.size(); j++)
				{
					localClient = localNode.findEmailContact((String)members.get(j));
					
					if (localClient == null)
					{
						// A new node starts with an empty name and the member's address. The name
						// is filled in only when the member is found among the visible contacts.
						localClient = new EmailClientNode(client.getSession().getUserAccount().getPeerTree(), "", 4);
						localClient.setEmailAddress((String)members.get(j));
						client.getSession().getUserAccount().getPeerTree().addChild(localNode, localClient);
					}
					
					// When a member is found among the visible contacts, its display name and
					// address are taken from that contact and the node is marked static.
					Contact c = ContactSyncThread.findContact(account.getVisibleContacts(), (String)members.get(j));
					
					if (c != null)
					{
						localClient.setName(EmailAccountDialog.getDisplayName(c));
						localClient.setEmailAddress(c.getEmail());
						localClient.setStatic(true);
					}
				}
			}
		}
	}
	
	private void updateEmailAccounts(List accounts)
	{
		EmailAccountRegistry registry = client.getSession().getUserAccount().getEmailAccountRegistry();
		MailAccount account;
		EmailAccount serverAccount;
		
		for (int i=0; i<accounts.size(); i++)
		{
			serverAccount = (EmailAccount)accounts.get(i);
			account = registry.findAccount(serverAccount.getUsername(), serverAccount.getProtocol());
			
			// Accounts the registry lacks are skipped. addEmailAccounts runs first, so accounts
			// created in the same pass are found here.
			if (account != null)
			{
				account.restoreLegacyPassword(serverAccount.getPassword());
				account.setAutoSync(serverAccount.isSyncOnStart());
				account.setNewVisible(serverAccount.isMoveNewToVisible());
				account.setProtocol(serverAccount.getProtocol());
				// The visible contacts must be set before mergeEmailGroups, because the group
				// merge looks members up in them.
				account.setVisibleContacts(toContactArray(serverAccount.getVisible()));
				account.setHiddenContacts(toContactArray(serverAccount.getHidden()));
				
				mergeEmailGroups(serverAccount, account);
				ContactSyncThread.syncNodes(client.getSession().getUserAccount(), account, account.getVisibleContacts());
			}
		}
	}
	
	private void syncEmailAccounts(List accounts)
	{
		// The order matters: removal, then creation, then update, so accounts created in this pass
		// also receive their settings, groups and contacts.
		removeStaleEmailAccounts(accounts);
		addEmailAccounts(accounts);
		updateEmailAccounts(accounts);
		// the accounts set to fetch their contacts at each start do so now
		client.getSession().getUserAccount().getEmailAccountRegistry().startSyncs(client);
	}
	
	public void applyConfiguration(Configuration config)
	{
		// A null configuration, or a session that is not logged in, is ignored and leaves the
		// stored configuration as it was.
		if (config == null)
			return;
			
		if (client.getSession().isLoggedIn() == false)
			return;
			
		if (config.isValid())
		{
			// Stored before the apply steps, so it becomes the baseline for later change checks
			// and for restoreMenuData.
			configuration = config;
			
			applyHeader(config.getHeader());
			applyGroupOrder(config.getGroupOrder());
			applyContainerOrder(config.getContainerOrder());
			mergeContacts(config);
			mergeBans(config);
			restoreMenuData(config.getPeerNodeNenuData());
			syncEmailAccounts(config.getEmailAccounts());
		}
		else
		{
			System.err.println("Invalid configuration data received from server");
			// An invalid configuration is replaced by a snapshot of the local state, so later
			// change checks compare against local data.
			configuration = new Configuration(client, client.getSession().getUserAccount());
		}
	}
	
	public void onLoginUserData(ArrayList conference)
	{
		// Non-empty data is only reported; nothing is applied.
		if (conference != null && conference.size() > 0)
		{
			System.err.println("Login user data returned but not implemented");
		}
	}
	
	public void updateEvent(PeerEvent event)
	{
		if (event.isServerUpdateRequired())
		{
			// Events flagged as needing a server update go through sendUpdate, so they are held
			// while suspended and save locally first.
			sendUpdate();
		}
	}
}
