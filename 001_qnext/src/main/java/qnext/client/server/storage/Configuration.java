/*
 * Snapshot of a user's stored settings: header, group order, container order, contact and ban
 * trees, peer-node menu strings and email accounts. One constructor reads them from the live user
 * and client context; the other assembles an existing set of parts, keeping the given list
 * references. compare returns a bitmask naming each section that differs, which callers can test
 * against the change flags.
 */
package qnext.client.server.storage;

import java.util.ArrayList;

import qnext.client.email.EmailAccountRegistry;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.ClientContext;
import qnext.client.server.MenuList;
import qnext.client.user.UserAccount;

/**
 * Represents a user configuration
 */
public class Configuration
{
    /** Change flags */
    public static final int HEADER          = 0x01;
    /**
     * Each flag is a separate bit, so the sums in compare equal a bitwise OR.
     */
    public static final int GROUP_ORDER     = 0x02;
    public static final int CONTAINER_ORDER = 0x04;
    public static final int QNEXT_CONTAINER = 0x08;
    public static final int PNODE_DATA      = 0x10;
    public static final int EMAIL_DATA      = 0x20;
    /**
     * Equal to Integer.MAX_VALUE, which compare returns when the other configuration is null.
     */
    public static final int ALL             = 0x7FFFFFFF;

    private Header header;
    private Order groupOrder;
    private Order containerOrder;
    private QnextContainer qnextContainer;
    private ArrayList peerNodeMenuData = new ArrayList();
    private ArrayList emailAccounts = new ArrayList();

    public Configuration( ClientContext cc,UserAccount user )
    {
        header = new Header(user);
        groupOrder = new Order(user.getGroupManager().getGroupOrder());
        containerOrder = new Order(user.getContainerManager().getContainerOrder());
        qnextContainer = new QnextContainer(user);

        loadPeerNodeMenuData(cc);
        loadEmailAccounts(user.getEmailRegistry());
    }

    public Configuration( Header header,Order order1,Order order2,
        QnextContainer container,ArrayList pnode_data,ArrayList emails )
    {
        this.header = header;
        this.groupOrder = order1;
        this.containerOrder = order2;
        this.qnextContainer = container;
        this.peerNodeMenuData = pnode_data;
        this.emailAccounts = emails;
    }

    /** Add email accounts to configuration */
    private void loadEmailAccounts(EmailAccountRegistry reg)
    {
        // Accounts are wrapped in registry index order, and that order matters to
        // compareEmailAccounts.
        for( int i=0; i<reg.size(); i++ )
        {
            emailAccounts.add( new EmailAccount(reg.getAccount(i)) );
        }
    }

    /** Add peernode menu data */
    private void loadPeerNodeMenuData( ClientContext cc )
    {
        MenuList ml = cc.getMenuList();
        for( int i=0; i<ml.size(); i++ )
        {
            // Every menu entry is cast to PeerNodeMenu; entries with null storage data add
            // nothing, and the rest are appended in menu order.
            ArrayList serverStorageData =
                ((PeerNodeMenu)ml.get(i)).getServerStorageData();
            if( serverStorageData != null )
                peerNodeMenuData.addAll(serverStorageData);
        }
    }

    public ArrayList getEmailAccounts()
    { return emailAccounts; }

    public ArrayList getPeerNodeNenuData()
    { return peerNodeMenuData; }

    public Header getHeader()
    { return header; }

    public Order getGroupOrder()
    { return groupOrder; }

    public Order getContainerOrder()
    { return containerOrder; }

    public QnextContainer getQnextContainer()
    { return qnextContainer; }

    public boolean isValid()
    {
        // Only the four sections are checked; the peer-node and email lists may be anything.
        return (header != null && header.isValid()) &&
               (groupOrder != null && groupOrder.isValid()) &&
               (containerOrder != null && containerOrder.isValid()) &&
               (qnextContainer != null && qnextContainer.isValid());
    }

    /**
     * Compare peernode menu data.
     * @return true if equal
     */
    private boolean comparePeerNodeData( ArrayList other_data )
    {
        // A null list on either side counts as a difference, even when both are null.
        if( peerNodeMenuData == null || other_data == null )
            return false;

        if( peerNodeMenuData.size() != other_data.size() )
            return false;

        for( int i=0; i<peerNodeMenuData.size(); i++ )
        {
            // Order-sensitive: ["a","b"] against ["b","a"] fails at index 0, so PNODE_DATA is set.
            if( ((String)peerNodeMenuData.get(i)).equals(other_data.get(i)) == false )
               return false;
        }
        return true;
    }

    /**
     * Compare email accounts.
     * @return true if equal
     */
    private boolean compareEmailAccounts( ArrayList other )
    {
        if( emailAccounts == null || other == null )
            return false;

        if( emailAccounts.size() != other.size() )
            return false;

        for( int i=0; i<emailAccounts.size(); i++ )
        {
            // Each EmailAccount.compare checks credentials, flags, protocol, groups and both
            // contact lists in order.
            if( ((EmailAccount)emailAccounts.get(i)).compare(
               (EmailAccount)other.get(i)) == false )
               return false;
        }
        return true;
    }

    /**
     * Compare a configuration to this configuration.
     * @return Bit flags indicating changed settings
     */
    public int compare( Configuration other )
    {
        // Example: if only the header and email accounts differ, the result is 0x01 + 0x20 = 0x21;
        // identical configurations give 0. The four section fields of this object must be
        // non-null.
        return
            ((other != null) ?
                ((header.equals(other.header) ? 0 : HEADER) +
                 (groupOrder.equals(other.groupOrder) ? 0 : GROUP_ORDER)+
                 (containerOrder.equals(other.containerOrder) ? 0 : CONTAINER_ORDER)+
                 (qnextContainer.equals(other.qnextContainer) ? 0 : QNEXT_CONTAINER)+
                 ((comparePeerNodeData(other.peerNodeMenuData)) ? 0 : PNODE_DATA)+
                 ((compareEmailAccounts(other.emailAccounts) ? 0 : EMAIL_DATA)))
                : Integer.MAX_VALUE);
    }
}
