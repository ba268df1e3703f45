/*
 * Gives plug-in protocol clients their view of the running client. They create contact and
 * protocol nodes in the current account's peer tree, post and read per-node events, and send
 * typing, nudge and web messages through the server's event queue. Almost every call looks up the
 * current account through the server's account manager, so results follow whichever account is
 * logged in. The two static id counters are shared by all instances and hand out negative uids.
 * Factory and template methods pass straight through to the server.
 */
package qnext.services.api;

import com.zalrelix.comm.ProxyEx;

import java.util.ArrayList;

import qnext.client.implement.HTTPApplication;
import qnext.client.implement.LiveZonePanel;
import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.internal.ClientEvent;
import qnext.client.internal.ClientEventInstantMessage;
import qnext.client.proxy.ProxySettings;
import qnext.client.server.ClientContext;
import qnext.client.server.PeerThread;
import qnext.client.user.ContainerOrder;
import qnext.client.user.ExternalPeerNode;
import qnext.client.user.NodeEvent;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerTree;
import qnext.client.user.ProtocolContainer;
import qnext.client.user.UserAccount;
import qnext.services.cpanel.ContactWindowManager;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerNodeSubscriber;
import qnext.services.peernode.PeerNodeWrapper;
import qnext.services.peernode.ProtocolSubscriber;
import qnext.services.threadpool.ThreadHandler;

public final class PeerMenuAPI
extends BaseAPI {
    /**
     * Next uid for a node created with uid 0: -1000, then -1001, and so on. It is static and
     * unsynchronized, so every instance shares it.
     */
    private static int nodeIdCounter = -1000;
    /**
     * Next uid for a protocol node, counting down from -200.
     */
    private static int protocolNodeCounter = -200;
    public SkinAPI skin = null;

    /**
     * Sets the server first, because the skin API and every later call depend on it.
     */
    public PeerMenuAPI(ClientContext clientContext) {
        super.setServer(clientContext);
        this.skin = new SkinAPI(clientContext);
    }

    public UDPAPI getUDPManager() {
        return this.server.udpManager;
    }

    public ContactWindowManager getContactWindowManager() {
        return this.server.getContactWindowManager();
    }

    /**
     * Wraps a new external node built for the current account's tree, together with the server.
     */
    public PeerNodeWrapper createNode(PeerNodeSubscriber peerNodeSubscriber, int uid) {
        PeerTree peerTree = this.server.getAccountManager().getAccount().getPeerTree();
        // a zero id takes the next generated negative id
        if (uid == 0) {
            // For example, the first call with a zero id gets -1000 and leaves the counter at
            // -1001.
            uid = nodeIdCounter;
            nodeIdCounter = uid - 1;
        }
        ExternalPeerNode externalPeerNode = new ExternalPeerNode(peerTree, peerNodeSubscriber, uid);
        return new PeerNodeWrapper(this.server, externalPeerNode);
    }

    /**
     * Takes the counter's value and then decrements it, so the first protocol node gets -200 and
     * the next gets -201.
     */
    public PeerNodeWrapper createNode(ProtocolSubscriber protocolSubscriber) {
        ProtocolContainer protocolContainer = new ProtocolContainer(this.server.getAccountManager().getAccount().getPeerTree(), protocolSubscriber, protocolNodeCounter--);
        return new PeerNodeWrapper(this.server, protocolContainer);
    }

    /**
     * Only a protocol node is accepted, and it becomes a child of the tree's protocols node.
     * Anything else returns false and changes nothing.
     */
    public boolean addProtocolNode(PeerNodeWrapper peerNodeWrapper) {
        if (peerNodeWrapper.isProtocolNode()) {
            PeerNode peerNode = this.server.getAccountManager().getAccount().getPeerTree().getProtocolsNode();
            return new PeerNodeWrapper(this.server, peerNode).addChild(peerNodeWrapper);
        }
        return false;
    }

    /**
     * Wraps the first thread of the node with this uid. Returns null when no such node exists or
     * it has no threads.
     */
    public BroadcastNode getBroadcastNode(int uid) {
        PeerNode peerNode = this.server.getAccountManager().getAccount().getPeerTree().findNodeByUid(uid);
        if (peerNode != null) {
            PeerThread peerThread = peerNode.threads.getThreadCount() > 0 ? peerNode.threads.getThread(0) : null;
            if (peerThread != null) {
                return new BroadcastNode(peerThread);
            }
        }
        return null;
    }

    /**
     * Only an external client's node has a file handler, which comes from its subscriber's client;
     * every other case gives null.
     */
    public ExternalFileHandler getFileHandler(int uid) {
        PeerNode peerNode = this.server.getAccountManager().getAccount().getPeerTree().findNodeByUid(uid);
        if (peerNode != null && peerNode.isExternalClient()) {
            return ((ExternalPeerNode)peerNode).getSubscriber().getClient().getFileHandler(uid);
        }
        return null;
    }

    public boolean hasDebugToken(String token) {
        return this.server.hasDebugToken(token);
    }

    /**
     * Dropped while the client is suspended. The server is notified once per call, and then the
     * event is added to every node that carries the uid, since findNodesByUid can return several.
     */
    public void addEvent(NodeEvent nodeEvent) {
        if (ClientContext.isSuspended()) {
            return;
        }
        ArrayList nodes = this.server.getAccountManager().getAccount().getPeerTree().findNodesByUid(nodeEvent.getUID());
        this.server.notifyNodeEvent(nodeEvent.getUID());
        for (int i = 0; i < nodes.size(); ++i) {
            PeerNode peerNode = (PeerNode)nodes.get(i);
            peerNode.event.addEvent(nodeEvent);
        }
    }

    /**
     * All events are filed under the first event's uid, so one batch must be for one contact. An
     * empty array does nothing.
     */
    public void addEvent(NodeEvent[] nodeEvents) {
        if (ClientContext.isSuspended()) {
            return;
        }
        if (nodeEvents.length > 0) {
            ArrayList nodes = this.server.getAccountManager().getAccount().getPeerTree().findNodesByUid(nodeEvents[0].getUID());
            this.server.notifyNodeEvent(nodeEvents[0].getUID());
            for (int i = 0; i < nodes.size(); ++i) {
                PeerNode peerNode = (PeerNode)nodes.get(i);
                peerNode.event.addEvents(nodeEvents);
            }
        }
    }

    /**
     * Unlike addEvent, removal is not skipped while the client is suspended.
     */
    public void removeEvent(NodeEvent nodeEvent) {
        ArrayList nodes = this.server.getAccountManager().getAccount().getPeerTree().findNodesByUid(nodeEvent.getUID());
        for (int i = 0; i < nodes.size(); ++i) {
            PeerNode peerNode = (PeerNode)nodes.get(i);
            peerNode.event.removeEvent(nodeEvent);
        }
    }

    /**
     * Like the batch add, this uses only the first event's uid.
     */
    public void removeEvent(NodeEvent[] nodeEvents) {
        if (nodeEvents.length > 0) {
            ArrayList nodes = this.server.getAccountManager().getAccount().getPeerTree().findNodesByUid(nodeEvents[0].getUID());
            for (int i = 0; i < nodes.size(); ++i) {
                PeerNode peerNode = (PeerNode)nodes.get(i);
                peerNode.event.removeEvents(nodeEvents);
            }
        }
    }

    /**
     * Uses the single node found for the uid. An unknown uid gives an empty array, never null.
     */
    public NodeEvent[] getHandlerEvents(int uid, Class clazz) {
        PeerNode peerNode = this.server.getAccountManager().getAccount().getPeerTree().findNodeByUid(uid);
        if (peerNode != null) {
            return peerNode.event.getEvents(clazz);
        }
        return new NodeEvent[0];
    }

    /**
     * Zero for an unknown uid.
     */
    public int getHandlerEventCount(int uid, Class clazz) {
        PeerNode peerNode = this.server.getAccountManager().getAccount().getPeerTree().findNodeByUid(uid);
        return peerNode != null ? peerNode.event.getEventCount(clazz) : 0;
    }

    /**
     * Null for an unknown uid.
     */
    public NodeEvent getNextHandlerEvent(int uid, Class clazz) {
        PeerNode peerNode = this.server.getAccountManager().getAccount().getPeerTree().findNodeByUid(uid);
        if (peerNode != null) {
            return peerNode.event.getNextEvent(clazz);
        }
        return null;
    }

    /**
     * The handler starts before the wrapper is returned, so the pool can be used at once.
     */
    public ThreadPool createThreadPool(int threads, long idleMillis) {
        ThreadHandler threadHandler = new ThreadHandler(this.server, threads, idleMillis);
        threadHandler.start();
        return new ThreadPool(threadHandler);
    }

    public Flasher createFlasher(String windowName, int interval) {
        // Zero means the default interval of 1500 ms.
        if (interval == 0) {
            interval = 1500;
        }
        int windowHandle = this.server.nativeLink.getWindowHandle(windowName);
        // No flasher is made when the native link finds no window of that name, which it reports
        // as handle 0.
        return windowHandle == 0 ? null : new Flasher(this.server.nativeLink, windowHandle, interval);
    }

    /**
     * The flags reach getVisibleNodes in a different order: (unknownPeers, peerClients,
     * emailClients, false, externalClients, groups, false). Each non-null node is looked up again
     * by uid through getNode.
     */
    public ArrayList getUsers(boolean unknownPeers, boolean peerClients, boolean groups, boolean emailClients, boolean externalClients) {
        Object[] visibleNodes = this.server.getAccountManager().getAccount().getPeerTree().getVisibleNodes(unknownPeers, peerClients, emailClients, false, externalClients, groups, false).toArray();
        ArrayList users = new ArrayList();
        for (int i = 0; i < visibleNodes.length; ++i) {
            PeerNode peerNode = (PeerNode)visibleNodes[i];
            // Null entries in the visible list are skipped.
            if (peerNode == null) continue;
            users.add(this.getNode(peerNode.getUID()));
        }
        return users;
    }

    /**
     * Stored in the server's pending objects under the owner and uid.
     */
    public void addPendingObject(String owner, int uid, Object data) {
        this.server.pendingObjects.add(owner, uid, data);
    }

    public void removeMenuNodes(int uid) {
        this.server.removeMenuNodes(uid);
    }

    /**
     * Refreshes every tree node for the uid with the online flag.
     */
    public void setNodeOnline(int uid, boolean online) {
        this.server.getAccountManager().getAccount().getPeerTree().refreshNodes(uid, online);
    }

    /**
     * Adds the subscriber's container order to the account before adding the subscriber to the
     * server's list. removeClientSubscriber undoes both steps in the same order.
     */
    public void addClientSubscriber(ClientSubscriber clientSubscriber) {
        this.server.getAccountManager().getAccount().getContainerOrders().addOrder(ContainerOrder.fromSubscriber(clientSubscriber));
        this.server.getClientSubscribers().add(clientSubscriber);
    }

    public void removeClientSubscriber(ClientSubscriber clientSubscriber) {
        this.server.getAccountManager().getAccount().getContainerOrders().removeOrder(ContainerOrder.fromSubscriber(clientSubscriber));
        this.server.getClientSubscribers().remove(clientSubscriber);
    }

    /**
     * Returns true only when the server's reply carries error code 1. The account's id, session id
     * and private id identify the sender.
     */
    public boolean postEmail(String name, String email, String message) {
        UserAccount userAccount = this.server.getAccountManager().getAccount();
        return this.server.server.sendEmailChat(userAccount.getId(), userAccount.getSessionId(), userAccount.getPrivateID(), name, email, message).getErrorCode() == 1;
    }

    /**
     * Each factory hands the id straight to the server's matching create method, one for each
     * plug-in kind.
     */
    public PeerClient createClient(String id) {
        return this.server.createClient(id);
    }

    public PeerService createService(String id) {
        return this.server.createService(id);
    }

    public PeerConfiguration createConfiguration(String id) {
        return this.server.createConfiguration(id);
    }

    public LiveZonePanel createLiveExtension(String id) {
        return this.server.createLiveExtension(id);
    }

    public HTTPApplication createHTTPApplication(String id) {
        return this.server.createHTTPApplication(id);
    }

    /**
     * Each template getter casts whatever the matching template store holds for the id.
     */
    public PeerClient getTemplateClient(String id) {
        return (PeerClient)this.server.getClientTemplates().getTemplate(id);
    }

    public PeerService getTemplateService(String id) {
        return (PeerService)this.server.getServiceTemplates().getTemplate(id);
    }

    public PeerConfiguration getTemplateConfiguration(String id) {
        return (PeerConfiguration)this.server.getConfigurationTemplates().getTemplate(id);
    }

    public LiveZonePanel getTemplateLiveExtension(String id) {
        return (LiveZonePanel)this.server.getLiveExtensionTemplates().getTemplate(id);
    }

    public HTTPApplication getTemplateHTTPApplication(String id) {
        return (HTTPApplication)this.server.getHTTPApplicationTemplates().getTemplate(id);
    }

    /**
     * Posted from the local uid to toUid with an empty message. typing chooses event code 6,
     * otherwise 7.
     */
    public void sendTypingMessage(int toUid, boolean typing, long time) {
        ClientEventInstantMessage clientEventInstantMessage = new ClientEventInstantMessage("", time, false, 0);
        ClientEvent clientEvent = new ClientEvent(this.server.getLocalUid(), toUid, typing ? 6 : 7, clientEventInstantMessage);
        this.server.getEventQueue().enqueue(clientEvent);
    }

    /**
     * Uses the same empty message as typing, with event code 8.
     */
    public void sendNudgeMessage(int toUid, long time) {
        ClientEventInstantMessage clientEventInstantMessage = new ClientEventInstantMessage("", time, false, 0);
        ClientEvent clientEvent = new ClientEvent(this.server.getLocalUid(), toUid, 8, clientEventInstantMessage);
        this.server.getEventQueue().enqueue(clientEvent);
    }

    /**
     * Event code 1 carries the text and the carbon flag and uid. Like the other messages, it is
     * queued rather than sent at once.
     */
    public void sendWebMessage(int toUid, String message, long time, boolean carbon, int carbonUid) {
        ClientEventInstantMessage clientEventInstantMessage = new ClientEventInstantMessage(message, time, carbon, carbonUid);
        ClientEvent clientEvent = new ClientEvent(this.server.getLocalUid(), toUid, 1, clientEventInstantMessage);
        this.server.getEventQueue().enqueue(clientEvent);
    }

    /**
     * Builds a new ProxyEx from the global proxy settings, or returns null when no proxy is
     * active.
     */
    public ProxyEx getProxy() {
        ProxySettings proxySettings = ProxySettings.getInstance();
        if (proxySettings.isProxyActive()) {
            return new ProxyEx(ProxySettings.toProxyExType(proxySettings.getProxyType()), proxySettings.getHost(), proxySettings.getPort(), proxySettings.getPasswordAuthentication(), proxySettings.getNtlmHost(), proxySettings.getNtlmDomain());
        }
        return null;
    }

    public int getStatus() {
        return this.server.getAccountManager().getAccount().getStatus();
    }

    /**
     * An empty stored message is replaced by the string table's online text.
     */
    public String getStatusMessage() {
        String statusMessage = this.server.getAccountManager().getAccount().getStatusMessage();
        if (statusMessage.length() == 0) {
            statusMessage = this.server.strings.findStringTableEntry("account.status.online");
        }
        return statusMessage;
    }

    /**
     * Works through the main window, setting the tree's status message before the status itself.
     */
    public void setStatus(int status, String statusMessage) {
        this.server.mainWindow.getUserTree().setStatusMessage(statusMessage);
        this.server.mainWindow.setStatus(status);
    }
}
