/*
 * Compares a newly supplied contact container against the one held in the redirect's configuration
 * and replays the differences as individual calls on the redirect. syncContacts asks the container
 * for add, remove and rename arrays for contacts and add and remove arrays for bans, then turns
 * each node into a small map in one of six lists. Only after every list is built does it walk them
 * in a fixed order, calling renameGroup, addGroup, addContact, blockUser and the like. execute
 * wraps the resulting code, 1 or -3001, in a ServerResponse. The session, URL and ids passed to
 * the constructor are not stored.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.server.storage.Node;
import qnext.client.server.storage.NodeBan;
import qnext.client.server.storage.QnextContainer;

public class ContactListSync implements Executable 
{
    protected Logger log = LogFactory.getLogger(LogCategory.REDIRECT);
    /**
     * Name of the group that holds bans. Contact and group entries under this name, compared
     * case-insensitively, are dropped from the contact lists and handled only as bans.
     */
    public static final String BAN_GROUP = "@!QNBAN!@";

    QnextContainer container;
    Redirect redirect;

    /**
     * Each list holds maps built by addNodeEntry or addBanEntries. The lists start empty for each
     * instance and only syncContacts appends to them.
     */
    List addContacts    = new ArrayList();
    List removeContacts = new ArrayList();
    List renameContacts = new ArrayList();
    List addBans        = new ArrayList();
    List removeBans     = new ArrayList();
    List renameGroups   = new ArrayList();

    public ContactListSync(Redirect redirect, RedirectSession session,
            URL url, Integer uid, Integer sid, Integer pid,
            QnextContainer container)
    {
        this.container = container;
        this.redirect  = redirect;
    }

    /**
     * A node whose parent is named "root" is a group and yields groupName plus oldName with no uid
     * key. Any other node is a contact and yields its parent's name as groupName, its own name and
     * its uid. applyContactAdds and applyContactRemovals rely on that missing uid key to tell
     * groups from contacts.
     */
    private void addNodeEntry(List list, Node x)
    {
        Map map;
        if ( x.getParent().getName().equals("root") ) {
            map = new HashMap();
            String groupName = x.getName();
            if ( groupName.equalsIgnoreCase( BAN_GROUP ) )
                return;
            map.put("groupName", groupName);
            map.put("oldName",   x.getOldName());
            list.add(map);
        } else {
            map = new HashMap();
            String groupName = x.getParent().getName();
            if ( groupName.equalsIgnoreCase( BAN_GROUP ) )
                return;
            map.put("groupName", groupName);
            map.put("userName", x.getName());
            map.put("uid", x.getUID());
            list.add(map);
        }
    }

    private void addNodeEntries(List list, Node[] x)
    {
        for ( int i = 0; i < x.length; ++i )
            addNodeEntry(list, x[ i ]);
    }

    /**
     * Splits renames by the sign of the UID: a node with UID -1 goes to groupList, and UID 0 or
     * above goes to list, so only negative-UID nodes become group renames.
     */
    private void sortNodeChanges(List list, List groupList, Node[] x)
    {
        for ( int i = 0; i < x.length; ++i )
        {
            Node node = x[ i ];
            if (node.getUID() < 0)
                addNodeEntry(groupList, node);
            else
                addNodeEntry(list, x[ i ]);
        }
    }

    /**
     * Every node here must be a NodeBan, or the cast throws a ClassCastException that syncContacts
     * catches and reports as -3001. Entries are always filed under BAN_GROUP, with the ban's
     * reason as info and its time as addedAt.
     */
    private void addBanEntries(List list, Node[] x)
    {
        for ( int i = 0; i < x.length; ++i )
        {
            NodeBan nodeBan = (NodeBan)x[ i ];

            String userName = nodeBan.getName();
            int    uid      = nodeBan.getUID();

            // build a map with the data we have
            Map map = new HashMap();
            map.put("groupName", BAN_GROUP);
            map.put("userName",  userName);
            map.put("uid",       uid);
            map.put("info",      nodeBan.getReason());
            map.put("addedAt",   nodeBan.getTime());
            list.add(map);
        }
    }

    private void logNodes(Node[] x)
    {
        if ( x == null )
            return;
        for ( int i = 0; i < x.length; ++i )
        {
            Node n = x[ i ];
            log.info( n.toString() );
        }
    }

    /**
     * A null uid marks a group, which is added under id 0. A contact whose uid equals the
     * redirect's own uid is skipped, so the account is never added as its own contact.
     */
    private void applyContactAdds(List list)
    {
        Map       m;
        Iterator  it = list.iterator();

        while ( it.hasNext() )
        {
            m = (Map)it.next();
            Integer uid = (Integer)m.get("uid");
            String   gn = (String)m.get("groupName");
            String   un = (String)m.get("userName");

            if ( uid == null )
                redirect.addGroup(Integer.valueOf(0), gn);
            else if ( uid.intValue() != redirect.getUid().intValue() )
                    redirect.addContact(0, uid.toString(), gn);
        }
    }

    /**
     * Mirrors applyContactAdds: groups are removed by name, contacts by their uid string within
     * their group, and the account's own uid is skipped.
     */
    private void applyContactRemovals(List list)
    {
        Map       m;
        Iterator  it = list.iterator();
 
        while ( it.hasNext() )
        {
            m = (Map)it.next();
            Integer uid = (Integer)m.get("uid");
            String   gn = (String)m.get("groupName");
            String   un = (String)m.get("userName");

            if ( uid == null )
                redirect.removeGroup(0, gn);
            else if ( uid.intValue() != redirect.getUid().intValue() )
                redirect.removeContact(0, uid.toString(), gn);
        }
    }

    /**
     * Passes the uid and the node name un to editContact under id 0, skipping the account's own
     * uid.
     */
    private void applyContactRenames(List list)
    {
        Map       m;
        Iterator  it = list.iterator();
 
        while ( it.hasNext() )
        {
            m = (Map)it.next();
            Integer uid = (Integer)m.get("uid");
            String   gn = (String)m.get("groupName");
            String   un = (String)m.get("userName");

            if ( uid.intValue() != redirect.getUid().intValue() )
                redirect.editContact(Integer.valueOf(0), uid.toString(), un);
        }
    }

    /**
     * on comes from the node's getOldName and gn is its current name, so each call renames a group
     * from on to gn.
     */
    private void applyGroupRenames(List list)
    {
        Map       m;
        Iterator  it = list.iterator();

        while ( it.hasNext() )
        {
            m = (Map)it.next();
            String gn = (String)m.get("groupName");
            String on = (String)m.get("oldName");
            redirect.renameGroup(0, on, gn);
        }
    }

    /**
     * Blocks each banned uid except the account's own; the group and user names in the map are not
     * used.
     */
    private void applyBanAdds(List list)
    {
        Map       m;
        Iterator  it = list.iterator();
 
        while ( it.hasNext() )
        {
            m = (Map)it.next();
            Integer uid = (Integer)m.get("uid");
            String   gn = (String)m.get("groupName");
            String   un = (String)m.get("userName");

            if ( uid.intValue() != redirect.getUid().intValue() )
                redirect.blockUser(0, uid.toString());
        }
    }

    private void applyBanRemovals(List list)
    {
        Map       m;
        Iterator  it = list.iterator();
 
        while ( it.hasNext() )
        {
            m = (Map)it.next();
            Integer uid = (Integer)m.get("uid");
            String   gn = (String)m.get("groupName");
            String   un = (String)m.get("userName");

            if ( uid.intValue() != redirect.getUid().intValue() )
                redirect.unblockUser(0, uid.toString());
        }
    }

    /**
     * Returns 1 when nothing differs or when all differences were applied, and -3001 when any step
     * throws. Every list is filled before the first apply call, so a failure while comparing sends
     * nothing to the redirect. A failure during the apply phase leaves the earlier calls already
     * made.
     */
    protected int syncContacts()
    {
        QnextContainer currentContainer = null;

        Node newContacts = null;
        Node oldContacts = null;
        Node newBans     = null;
        Node oldBans     = null;
        Node contactChanges = null;

        // With no configuration, the comparison runs against an empty container.
        if ( redirect.getConfiguration() == null )
            currentContainer = new QnextContainer();
        else
            currentContainer = redirect.getConfiguration().getQnextContainer();

        // get pointers to the contact and ban trees
        newContacts = container.getContacts();
        newBans     = container.getBans();
        oldContacts = currentContainer.getContacts();
        oldBans     = currentContainer.getBans();

        try
        {
            // check contacts and produce an add, remove, and rename list
            ArrayList changes      = container.getChanges(newContacts, oldContacts);
            Node[] contactAdds     = (Node[])changes.get(0);
            Node[] contactRemovals = (Node[])changes.get(1);
            Node[] contactRenames  = (Node[])changes.get(2);

            // add up additions and report them
            if ( contactAdds != null && contactAdds.length > 0 )
            {
                log.info("core is requesting to add contacts: ");
                logNodes(contactAdds);
                addNodeEntries(addContacts, contactAdds);
            }
            // add up deletions and report them
            if ( contactRemovals != null && contactRemovals.length > 0 )
            {
                log.info("core is requesting to remove contacts: ");
                logNodes(contactRemovals);
                addNodeEntries(removeContacts, contactRemovals);
            }
            // add up renamings and report them
            if ( contactRenames != null && contactRenames.length > 0 )
            {
                log.info("core is requesting to rename contacts/groups: ");
                logNodes(contactRenames);
                sortNodeChanges(renameContacts, renameGroups, contactRenames);
            }

            // check bans and produce an add and remove list
            ArrayList banChanges   = container.getChanges(newBans, oldBans);
            Node[] banAdds         = (Node[])banChanges.get(0);
            Node[] banRemovals     = (Node[])banChanges.get(1);

            // add up additional bans and report them
            if ( banAdds != null && banAdds.length > 0 )
            {
                log.info("core is requesting to add bans: ");
                logNodes(banAdds);
                addBanEntries(addBans, banAdds);
            }
            // add up removed bans and report them
            if ( banRemovals != null && banRemovals.length > 0 )
            {
                log.info("core is requesting to remove bans: ");
                logNodes(banRemovals);
                addBanEntries(removeBans, banRemovals);
            }

            // no changes made to the core, we are synchronized
            if ( (addContacts.size()    +
                  removeContacts.size() +
                  addBans.size()        +
                  removeBans.size()     +
                  renameContacts.size() +
                  renameGroups.size())  == 0 )
                return 1;

            // apply the differences to our current notion of the service's
            // contact list
            applyGroupRenames   (renameGroups);
            applyContactAdds    (addContacts);
            applyContactRemovals(removeContacts);
            applyContactRenames (renameContacts);
            applyBanAdds        (addBans);
            applyBanRemovals    (removeBans);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.log(Level.INFO, "exception comparing contact lists: " +
                    e.getMessage());
            // Any exception, including the ClassCastException from addBanEntries, is logged and
            // mapped to -3001. Entries already appended to the lists stay there.
            return -3001;
        }
        return 1;
    }

    /**
     * The response carries the code syncContacts returned, and data true.
     */
    public ServerResponse execute()
    {
        // syncContacts appends to the instance lists without clearing them, so each call here also
        // works on everything gathered by earlier calls.
        int result = syncContacts();
        ServerResponse response = new ServerResponse();
        response.setServerData(true);
        response.setErrorCode(result);
        return response;
    }
}
