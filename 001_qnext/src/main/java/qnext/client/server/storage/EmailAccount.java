/*
 * Storage form of one mail account: username, encoded password, two flags, protocol, visible and
 * hidden contacts as EmailEntry lists, and groups as EmailGroup lists. It is filled either from a
 * MailAccount or through the setters, which store the given lists directly. compare treats two
 * accounts as equal only when every field matches and every list matches element by element in the
 * same order.
 */
package qnext.client.server.storage;

import java.util.ArrayList;

import qnext.search.Contact;
import qnext.client.user.MailAccount;
import qnext.client.user.PeerNode;

/**
 * Represents an email account for QNext Server storage purposes
 */
public class EmailAccount
{
    private String username;
    private String password;
    private boolean syncOnStart;
    private boolean moveNewToVisible;
    private int protocol;
    private ArrayList visibleEntries = new ArrayList();
    private ArrayList hiddenEntries = new ArrayList();
    private ArrayList groups = new ArrayList();

    public EmailAccount()
    {}

    public EmailAccount( MailAccount acc )
    {
        this.username = acc.getUsername();
        // Holds the value from encodeLegacyPassword, not the plain account password, so
        // comparisons are between encoded forms.
        this.password = acc.encodeLegacyPassword();
        this.syncOnStart = acc.isAutoSync();
        this.moveNewToVisible = acc.isNewVisible();
        this.protocol = acc.getProtocol();

        Contact[] contacts = acc.getVisibleContacts();
        for( int i=0; i<contacts.length; i++ )
        { visibleEntries.add( new EmailEntry(contacts[i].getEmail(),contacts[i].getName()) ); }
        contacts = acc.getHiddenContacts();
        for( int i=0; i<contacts.length; i++ )
        { hiddenEntries.add( new EmailEntry(contacts[i].getEmail(),contacts[i].getName()) ); }

        // This local array hides the field, which is why the loop adds to this.groups.
        PeerNode[] groups = acc.getChildren();
        for( int i=0; i<groups.length; i++ )
        { this.groups.add( new EmailGroup(groups[i]) ); }
    }

    /**
     * Look for an email group.
     * @return the group on success, null otherwise.
     */
    public EmailGroup findGroup( String group_name )
    {
        for( int i=0; i<groups.size(); i++ )
        {
            // Case-insensitive, and the first match in list order wins.
            if( ((EmailGroup)groups.get(i)).getName().equalsIgnoreCase(group_name) )
            { return (EmailGroup)groups.get(i); }
        }
        return null;
    }

    /**
     * Compare this object to another
     * @return true if equal
     */
    public boolean compare( EmailAccount acc )
    {
        // This account's username and password must be non-null; null values on the other account
        // just make the result false.
        return username.equals(acc.username) &&
               password.equals(acc.password) &&
               syncOnStart == acc.syncOnStart &&
               moveNewToVisible == acc.moveNewToVisible &&
               protocol == acc.protocol &&
               compareGroups(groups,acc.groups) &&
               compareList(visibleEntries,acc.visibleEntries) &&
               compareList(hiddenEntries,acc.hiddenEntries);
    }

    public boolean compareGroups( ArrayList list,ArrayList otherList )
    {
        // A null list on either side means not equal, even if both are null; order matters because
        // elements are paired by index.
        if( list == null || otherList == null )
            return false;
        if( list.size() != otherList.size() )
            return false;

        for( int i=0; i<list.size(); i++ )
        {
            if( ((EmailGroup)list.get(i)).compare((EmailGroup)otherList.get(i)) == false )
               return false;
        }
        return true;
    }

    public boolean compareList( ArrayList list,ArrayList otherList )
    {
        // Same rules as compareGroups, but for EmailEntry lists.
        if( list == null || otherList == null )
            return false;
        if( list.size() != otherList.size() )
            return false;

        for( int i=0; i<list.size(); i++ )
        {
            if( ((EmailEntry)list.get(i)).compare((EmailEntry)otherList.get(i)) == false )
               return false;
        }
        return true;
    }

    public String getUsername()
    { return username; }

    public void setUsername(String username)
    { this.username = username; }

    public String getPassword()
    { return password; }

    public void setPassword(String password)
    { this.password = password; }

    public boolean isSyncOnStart()
    { return syncOnStart; }

    public void setSyncOnStart(boolean syncOnStart)
    { this.syncOnStart = syncOnStart; }

    public boolean isMoveNewToVisible()
    { return moveNewToVisible; }

    public void setMoveNewToVisible(boolean moveNewToVisible)
    { this.moveNewToVisible = moveNewToVisible; }

    public int getProtocol()
    { return protocol; }

    public void setProtocol(int protocol)
    { this.protocol = protocol; }

    public ArrayList getVisible()
    { return visibleEntries; }

    public void setVisible(ArrayList visible)
    { this.visibleEntries = visible; }

    public ArrayList getHidden()
    { return hiddenEntries; }

    public void setHidden(ArrayList hidden)
    { this.hiddenEntries = hidden; }

    public ArrayList getGroups()
    { return groups; }

    public void setGroups(ArrayList groups)
    { this.groups = groups; }
}
