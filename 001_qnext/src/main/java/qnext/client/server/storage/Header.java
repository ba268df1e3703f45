/*
 * Holds a snapshot of an account's contact list settings and account state. The snapshot
 * constructor reads it from the account's ServerSettings and the UserAccount; otherwise the
 * no-argument constructor and the setters fill it property by property. equals and hashCode
 * compare snapshots by every setting except the format version, so two snapshots can be checked
 * for a change. isValid rejects a snapshot whose account message is null.
 */
package qnext.client.server.storage;

import qnext.client.server.ServerSettings;
import qnext.client.user.UserAccount;

/**
 * Represents the account settings kept in the head of a user configuration for QNext Server
 * storage purposes. Its bean properties are the keys of the stored "header" entry.
 */
public class Header
{
    /** Storage format version of the header entry */
    public static final int VERSION = 100;

    /**
     * Starts at VERSION for every new header, from either constructor; only setVersion changes it,
     * and equals and hashCode ignore it.
     */
    private int version = VERSION;
    private int onClose;
    private boolean showOnClose;
    private int displayType;
    private boolean showOffline;
    private boolean showEmptyGroups;
    private int sortType;
    private boolean showContainers;
    private boolean showEmails;
    private int accountStatus;
    /**
     * Starts empty rather than null, so a header built without a user passes isValid until a null
     * message is set.
     */
    private String accountMessage = "";
    private boolean linked;
    private boolean sortEvents;
    private boolean showNotify;
    private boolean hiliteOnline;
    private int setAwayIdleTime;
    private boolean initEIMRequired;

    /**
     * Leaves every setting zero or false, with version at VERSION and the message empty, for the
     * setters to fill in.
     */
    public Header()
    {}

    /**
     * Takes a snapshot of the user's contact list settings and account state.
     */
    public Header( UserAccount user )
    {
        // Reads the contact list settings from the account's ServerSettings, each through its
        // synchronized getter; the account state below comes from the user.
        ServerSettings settings = user.settings;
        onClose = settings.getOnClose();
        showOnClose = settings.isShowOnClose();
        displayType = settings.getDisplayType();
        showOffline = settings.isShowOffline();
        showEmptyGroups = settings.isShowEmptyGroups();
        sortType = settings.getSortType();
        showContainers = settings.isShowContainers();
        // The server settings name this one isShowEmailAccounts; it is stored here as showEmails.
        showEmails = settings.isShowEmailAccounts();
        accountStatus = user.getAccountStatus();
        // A null message from the user makes this header fail isValid.
        accountMessage = user.getAccountMessage();
        linked = user.isLinked();
        sortEvents = user.isSortEvents();
        showNotify = user.isShowNotify();
        hiliteOnline = user.isHiliteOnline();
        setAwayIdleTime = user.getAwayIdleTime();
        initEIMRequired = user.isInitEimRequired();
    }

    /**
     * Valid when the account message is present.
     */
    public boolean isValid()
    { return accountMessage != null; }

    @Override
    public boolean equals( Object obj )
    {
        // A null argument fails the instanceof test and gives false.
        if( !(obj instanceof Header) )
            return false;
        Header other = (Header)obj;
        // Compares every field but version; the message is compared by equals, with two nulls
        // counted as equal.
        return onClose == other.onClose && showOnClose == other.showOnClose
            && displayType == other.displayType && showOffline == other.showOffline
            && showEmptyGroups == other.showEmptyGroups && sortType == other.sortType
            && showContainers == other.showContainers && showEmails == other.showEmails
            && accountStatus == other.accountStatus
            && (accountMessage == null ? other.accountMessage == null : accountMessage.equals(other.accountMessage))
            && linked == other.linked && sortEvents == other.sortEvents
            && showNotify == other.showNotify && hiliteOnline == other.hiliteOnline
            && setAwayIdleTime == other.setAwayIdleTime && initEIMRequired == other.initEIMRequired;
    }

    @Override
    public int hashCode()
    {
        // Uses only fields that equals compares, so equal headers hash alike. Example: message
        // null, status 2, display type 1, sort type 0, onClose 0 and idle time 5 give 0 + 34 + 7 +
        // 0 + 0 + 5 = 46; large values wrap around in int arithmetic.
        return (accountMessage == null ? 0 : accountMessage.hashCode()) * 31
            + accountStatus * 17 + displayType * 7 + sortType * 3 + onClose + setAwayIdleTime;
    }

    @Override
    public String toString()
    {
        // Unlike equals, this includes the version.
        return "Header[version=" + version + ",onClose=" + onClose + ",showOnClose=" + showOnClose
            + ",displayType=" + displayType + ",showOffline=" + showOffline
            + ",showEmptyGroups=" + showEmptyGroups + ",sortType=" + sortType
            + ",showContainers=" + showContainers + ",showEmails=" + showEmails
            + ",accountStatus=" + accountStatus + ",accountMessage=" + accountMessage
            + ",linked=" + linked + ",sortEvents=" + sortEvents + ",showNotify=" + showNotify
            + ",hiliteOnline=" + hiliteOnline + ",setAwayIdleTime=" + setAwayIdleTime
            + ",initEIMRequired=" + initEIMRequired + "]";
    }

    public int getVersion()
    { return version; }

    public void setVersion(int version)
    { this.version = version; }

    public int getOnClose()
    { return onClose; }

    public void setOnClose(int onClose)
    { this.onClose = onClose; }

    /**
     * Boolean properties are read through get rather than is; JavaBeans introspection accepts a
     * get method for a boolean, so the property is still named showOnClose.
     */
    public boolean getShowOnClose()
    { return showOnClose; }

    public void setShowOnClose(boolean showOnClose)
    { this.showOnClose = showOnClose; }

    public int getDisplayType()
    { return displayType; }

    public void setDisplayType(int displayType)
    { this.displayType = displayType; }

    public boolean getShowOffline()
    { return showOffline; }

    public void setShowOffline(boolean showOffline)
    { this.showOffline = showOffline; }

    public boolean getShowEmptyGroups()
    { return showEmptyGroups; }

    public void setShowEmptyGroups(boolean showEmptyGroups)
    { this.showEmptyGroups = showEmptyGroups; }

    public int getSortType()
    { return sortType; }

    public void setSortType(int sortType)
    { this.sortType = sortType; }

    public boolean getShowContainers()
    { return showContainers; }

    public void setShowContainers(boolean showContainers)
    { this.showContainers = showContainers; }

    public boolean getShowEmails()
    { return showEmails; }

    public void setShowEmails(boolean showEmails)
    { this.showEmails = showEmails; }

    public int getAccountStatus()
    { return accountStatus; }

    public void setAccountStatus(int accountStatus)
    { this.accountStatus = accountStatus; }

    public String getAccountMessage()
    { return accountMessage; }

    public void setAccountMessage(String accountMessage)
    { this.accountMessage = accountMessage; }

    public boolean getLinked()
    { return linked; }

    public void setLinked(boolean linked)
    { this.linked = linked; }

    public boolean getSortEvents()
    { return sortEvents; }

    public void setSortEvents(boolean sortEvents)
    { this.sortEvents = sortEvents; }

    public boolean getShowNotify()
    { return showNotify; }

    public void setShowNotify(boolean showNotify)
    { this.showNotify = showNotify; }

    public boolean getHiliteOnline()
    { return hiliteOnline; }

    public void setHiliteOnline(boolean hiliteOnline)
    { this.hiliteOnline = hiliteOnline; }

    public int getSetAwayIdleTime()
    { return setAwayIdleTime; }

    /**
     * The property named setAwayIdleTime comes from this pair of methods; the snapshot constructor
     * fills it from the user's away idle time.
     */
    public void setSetAwayIdleTime(int setAwayIdleTime)
    { this.setAwayIdleTime = setAwayIdleTime; }

    public boolean getInitEIMRequired()
    { return initEIMRequired; }

    public void setInitEIMRequired(boolean initEIMRequired)
    { this.initEIMRequired = initEIMRequired; }
}
