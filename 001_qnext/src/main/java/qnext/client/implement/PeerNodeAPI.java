package qnext.client.implement;

import com.zalrelix.utility.QnextPermission;

import qnext.client.server.ClientContext;
import qnext.client.server.MenuList;

/**
 * This class can be referenced by trusted plugins.
 * If a plugin is running as un-trusted it must use
 * @see PeerNodeMenu to communicate with the API class.
 *
 */
public class PeerNodeAPI
{
    protected PeerNodeMenu  parent  = null;

    /**
     * This constructor should ONLY BE CALLED BY THE CLIENT INSTANCE.  
     * A developer should call the static method, @see accessPeerNodeAPI, to 
     * retrieve a Peer Node Menu instance. 
     */
    public PeerNodeAPI(PeerNodeMenu peer) 
    {
        parent = peer;
    }

    /**
     * Currently unsupported; always returns null.
     */
    public Object perform(Object parameters[])
    {
        return null;
    }

    /**
     * Requires the "accessPeerNodeAPI" permission.
     * Searches the menu list @see MenuList for a Peer Node
     * whose name matches the argument name, ignoring case.
     * @see PeerNodeAPI
     * @param name
     * @return the matching menu's API, or null if none matches
     */
    public static PeerNodeAPI accessPeerNodeAPI(ClientContext context, String name)
    {
        SecurityManager securitymanager = System.getSecurityManager();
        // The permission check runs before the menu list is read, so a caller without it gets a
        // SecurityException and sees nothing.
        securitymanager.checkPermission(new QnextPermission("accessPeerNodeAPI"));

        MenuList menus = context.getMenuList();
        for(int index = 0; index < menus.size(); index++)
        {
            // Every MenuList entry must be a PeerNodeMenu, or this cast throws ClassCastException.
            PeerNodeMenu menu = (PeerNodeMenu)menus.get(index);
            // The first case-insensitive match wins; a null name never matches, since
            // equalsIgnoreCase(null) is false.
            if(menu.getName().equalsIgnoreCase(name)) 
            {
                return menu.getPeerNodeAPI();
            }
        }

        return null;
    }
}
