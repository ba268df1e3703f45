/*
 * Contract for one messaging protocol account as seen by the contact list. It reports identity,
 * protocol and online status; performs friend, group and block changes; supplies the account,
 * group and contact popup menus; and tells through the has* methods which of those operations it
 * supports. PeerNodeWrapper values identify the groups and contacts in the group and menu calls.
 */
package qnext.services.peernode;

import com.zalrelix.skin.SkinPopupMenu;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import qnext.services.ContactListParameters;
import qnext.services.api.ExternalFileHandler;

public interface ClientSubscriber {
    /**
     * Status codes 0 to 5 run consecutively and STATUS_COUNT equals their number, so it bounds
     * loops or arrays indexed by status; STATUS_OFFLINE is 99, outside that range.
     * PeerNodeWrapper.getState returns these codes.
     */
    int STATUS_ONLINE = 0;
    int STATUS_AWAY = 1;
    int STATUS_NA = 2;
    int STATUS_DND = 3;
    int STATUS_BUSY = 4;
    int STATUS_BRB = 5;
    int STATUS_COUNT = 6;
    int STATUS_OFFLINE = 99;

    void setGlobalState(int state, String statusString);

    void moveToGroup(PeerNodeWrapper wrapper, String group, boolean y);

    void removeFriend(int i, String screenName);

    void renameFriend(String oldName, String newName);

    void removeGroup(String group);

    void showAddFriend(JFrame frame, String screenName);

    String getDisplayName();

    String getClientName();

    String getIdentifier();

    String getProtocolName();

    int getProtocol();

    int getSubProtocol();

    ExternalFileHandler getFileHandler(int type);

    ImageIcon getProtocolIcon();

    ImageIcon getProtocolLargeIcon();

    boolean isOnline();

    boolean supportsContactInMultipleGroups();

    void renameGroup(PeerNodeWrapper group, String newName);

    SkinPopupMenu getAccountMenu(ContactListParameters params);

    SkinPopupMenu getGroupMenu(ContactListParameters params, PeerNodeWrapper group);

    SkinPopupMenu getContactMenu(ContactListParameters params, PeerNodeWrapper contact);

    /**
     * Blocked contacts are reported as PeerBlock entries, and getToolTip gives the text for one of
     * them.
     */
    PeerBlock[] getBlockedContacts();

    String getToolTip(PeerBlock block);

    boolean addBlock(String screenName);

    boolean removeBlock(String screenName);

    /**
     * Capability flags, each telling whether the matching group, user, chat, avatar or privacy
     * operation is available for this account.
     */
    boolean hasGroupAdd();

    boolean hasGroupRemove();

    boolean hasGroupRename();

    boolean hasUserMove();

    boolean hasUserCopy();

    boolean hasUserAdd();

    boolean hasUserRemove();

    boolean hasUserRename();

    boolean hasGroupTextChat();

    boolean hasSetAvatar();

    boolean hasPrivacy();

    boolean isBlocked(String screenName);
}
