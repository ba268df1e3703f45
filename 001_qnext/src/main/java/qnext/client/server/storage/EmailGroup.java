/*
 * Records a mail group by name and by the addresses of its direct children that are email clients.
 * Other child types are skipped, and grandchildren are not visited. compare requires the same name
 * and the same addresses in the same order.
 */
package qnext.client.server.storage;

import java.util.ArrayList;

import qnext.client.user.EmailClientNode;
import qnext.client.user.PeerNode;

public class EmailGroup
{
    private String name;
    private ArrayList members = new ArrayList();

    public EmailGroup()
    {}

    public EmailGroup( PeerNode grp )
    {
        this.name = grp.getName();
        PeerNode children[] = grp.getChildren();
        for( int i=0; i<children.length; i++ )
        {
            if( children[i].isEmailClient() )
            {
                EmailClientNode cln = (EmailClientNode)children[i];
                this.members.add( cln.getEmailAddress() );
            }
        }
    }

    /**
     * Compare another group to this group
     * @return true if equal
     */
    public boolean compare( EmailGroup other )
    {
        // Name matching here is case-sensitive, unlike EmailAccount.findGroup; a null name on
        // either side makes groups unequal.
        if( name == null || other.name == null || name.equals(other.name) == false )
            return false;

        if( members == null || other.members == null ||
            members.size() != other.members.size() )
        {
            return false;
        }
        for( int i=0; i<members.size(); i++ )
        {
            // Member addresses are compared by index, so the same set in another order counts as
            // different.
            if( ((String)members.get(i)).equals(other.members.get(i)) == false )
                return false;
        }
        return true;
    }

    public String getName()
    { return name; }

    public void setName(String name)
    { this.name = name; }

    public ArrayList getMembers()
    { return members; }

    public void setMembers(ArrayList members)
    { this.members = members; }
}
