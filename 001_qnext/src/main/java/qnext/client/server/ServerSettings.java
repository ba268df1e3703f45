package qnext.client.server;

/**
 * Settings of an account that are stored on the QNext Server: how the contact list is shown and
 * closed, and whether the account's peer server takes connections.
 */
public class ServerSettings
{
    private int onClose = 0;
    private boolean showOnClose = false;
    private int displayType = 1;
    private boolean showOffline = true;
    private boolean showEmptyGroups = false;
    private int sortType = 0;
    private boolean showContainers = true;
    private boolean showEmailAccounts = true;
    private boolean enabled = true;
    private boolean uploadOnly = false;

    public synchronized int getOnClose()
    { return onClose; }

    public synchronized void setOnClose(int onClose)
    { this.onClose = onClose; }

    public synchronized boolean isShowOnClose()
    { return showOnClose; }

    public synchronized void setShowOnClose(boolean showOnClose)
    { this.showOnClose = showOnClose; }

    public synchronized int getDisplayType()
    { return displayType; }

    public synchronized void setDisplayType(int displayType)
    { this.displayType = displayType; }

    public synchronized boolean isShowOffline()
    { return showOffline; }

    public synchronized void setShowOffline(boolean showOffline)
    { this.showOffline = showOffline; }

    public synchronized boolean isShowEmptyGroups()
    { return showEmptyGroups; }

    public synchronized void setShowEmptyGroups(boolean showEmptyGroups)
    { this.showEmptyGroups = showEmptyGroups; }

    public synchronized int getSortType()
    { return sortType; }

    public synchronized void setSortType(int sortType)
    { this.sortType = sortType; }

    public synchronized boolean isShowContainers()
    { return showContainers; }

    public synchronized void setShowContainers(boolean showContainers)
    { this.showContainers = showContainers; }

    /**
     * The contact list reads the containers setting under this name: account containers are
     * shown while their account is offline.
     */
    public synchronized boolean isShowOfflineAccounts()
    { return showContainers; }

    public synchronized boolean isShowEmailAccounts()
    { return showEmailAccounts; }

    public synchronized void setShowEmails(boolean showEmails)
    { this.showEmailAccounts = showEmails; }

    public synchronized boolean isEnabled()
    { return enabled; }

    public synchronized void setEnabled(boolean enabled)
    { this.enabled = enabled; }

    public synchronized boolean isUploadOnly()
    { return uploadOnly; }

    public synchronized void setUploadOnly(boolean uploadOnly)
    { this.uploadOnly = uploadOnly; }

    private int maxConnections = 0;
    private ServerConfigSync storage = null;

    /**
     * How many connections the account's peer server keeps when the client closes: 0 closes
     * them all, 1 keeps it serving uploads only. The close dialog sets it.
     */
    public synchronized int getMaxConnections()
    { return maxConnections; }

    public synchronized void setMaxConnections(int maxConnections)
    { this.maxConnections = maxConnections; }

    /**
     * True while the account's peer server takes connections that closing the client would end.
     */
    public synchronized boolean hasConnections()
    { return enabled && !uploadOnly && maxConnections != 0; }

    /**
     * Where save sends the settings: the configuration sync of the client the account is
     * logged on with.
     */
    public synchronized void setStorage(ServerConfigSync storage)
    { this.storage = storage; }

    /**
     * Sends the account's configuration, these settings with it, to the server.
     *
     * @param saveToClientFirst also write the local configuration first
     * @return false when nothing was sent (not logged on, updates suspended)
     */
    public boolean save(boolean saveToClientFirst)
    {
        ServerConfigSync target;
        synchronized (this) {
            target = storage;
        }
        return target != null && target.updateServer(saveToClientFirst);
    }
}
