package qnext.external.services.common.base;

import javax.swing.JPanel;

import qnext.client.user.PeerServiceDescriptor;
import qnext.external.services.common.ConstantsProvider;
import qnext.external.services.common.xml.ConfigParams;
import qnext.external.services.common.xml.PeerBinding;
import qnext.external.services.common.xml.PeerProperties;
import qnext.external.services.common.xml.XmlDocumentPeer;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.develop.debug.DebugLog.LogLevel;
import qnext.services.DefaultClient;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;

/**
 * Base class for the client side of a service (the counterpart of BaseServerService): it makes
 * the client object of the server peer through its ServiceFactory, keeps the client's settings
 * (the configuration shared with the server and the client's own cookie) and hands the data and
 * the search of the client's thread to it.
 */
public abstract class BaseClientService extends DefaultClient implements ServiceFactory, ServiceOwner, PeerProperties
{
	/** Manages the client objects of this service. */
	protected ClientManager clientManager = null;
	/** The settings: the configuration shared with the server and the client's own (cookie). */
	protected PeerBinding clientConfig;
	/** The peer id of the server this client is connected to; -1 before initializeClient. */
	protected int clientId = -1;

	public abstract ConstantsProvider getConstant();

	// -------------------------------------------------------------------------
	public String getIdentification()
	{
		// Returns null and logs if the constants cannot be read.
		String id = null;
		try {
			id = getConstant().getClientIdentification();
		} catch (Throwable t) {
			DebugLog.log(t, LogLevel.ERROR);
		}
		return id;
	}

	public String getVersion()
	{
		String version = null;
		try {
			version = getConstant().getClientVersion();
		} catch (Throwable t) {
			DebugLog.log(t, LogLevel.ERROR);
		}
		return version;
	}

	public ClientAPI getClientAPI()
	{
		return api;
	}

	/**
	 * The descriptor of this client's service instance (set by initializeClient).
	 */
	public PeerServiceDescriptor getLocalNode()
	{
		return descriptor;
	}

	/**
	 * The instance data stored under key.
	 */
	public Object getProperty(String key)
	{
		return api.getInstanceData(key);
	}

	/**
	 * The settings of the client (see clientConfig).
	 */
	public PeerBinding getSettingsProvider()
	{
		return clientConfig;
	}

	/**
	 * Whether the client keeps no cache: the client has no asset cache.
	 */
	public boolean isCacheDisabled()
	{
		return null == api.getCacheManager();
	}

	// -------------------------------------------------------------------------
	/**
	 * Loads the settings and makes the client object of the server peer of node (this service is
	 * the data handed to the factory).
	 */
	public boolean initializeClient(BroadcastNode node, JPanel panel, PeerServiceDescriptor descriptor)
	{
		boolean result = super.initializeClient(node, panel, descriptor);
		if (true == result) {
			try {
				clientManager = new ClientManager(api, this);
				clientId = ClientManager.getPeerId(api, node);
				// the client object reads the settings as it is made
				initConfiguration();
				result = (null != clientManager.getOrCreateClient(false, node, this));
			} catch (Exception e) {
				DebugLog.log(e, LogLevel.ERROR);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Saves the settings and lets go of the client objects.
	 */
	public void closeClient()
	{
		try {
			if (null != clientConfig) {
				saveConfiguration();
			}
			if (null != clientManager) {
				clientManager.destroy();
			}
		} catch (Exception e) {
			DebugLog.log(e, LogLevel.ERROR);
		}
		super.closeClient();
	}

	public boolean parseData(BroadcastNode node, Object data)
	{
		try {
			clientManager.parseClientData(node, data);
		} catch (Exception e) {
			DebugLog.log(e, LogLevel.ERROR);
		}
		return true;
	}

	/**
	 * A thread started with a text (what the user searched for) runs that search.
	 */
	public void threadInitialized(BroadcastNode node, Object userData)
	{
		super.threadInitialized(node, userData);
		if (userData instanceof String) {
			performSearch((String) userData);
		}
	}

	// -------------------------------------------------------------------------
	/**
	 * Loads the settings: the configuration the server shares and the client's cookie.
	 */
	// ---- PeerProperties: the values clientConfig binds. The configuration the server shares
	// (value, server data) is held as set; the client's own settings (the cookie) are its
	// instance data.
	private String value;
	private String serverData;

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	public void setServerData(String value)
	{
		serverData = value;
	}

	public String getServerData()
	{
		return serverData;
	}

	public void rejectSet(String value)
	{
		api.setInstanceData(descriptor, value);
	}

	public String rejectGet()
	{
		Object cookie = api.getInstanceData(descriptor);
		return cookie instanceof String ? (String) cookie : null;
	}

	public void setInstanceData(String name, Object value, boolean persistent)
	{
		api.setInstanceData(name, value, persistent);
	}

	public Object getInstanceData(String name)
	{
		return api.getInstanceData(name);
	}

	protected void initConfiguration()
	{
		clientConfig = new XmlDocumentPeer(this, getClientServerConfigParams(), getCookieConfigParams());
		clientConfig.load();
	}

	protected void saveConfiguration()
	{
		clientConfig.save();
	}

	/**
	 * Looks for the text among what the server shares.
	 */
	protected abstract void performSearch(String search);

	/**
	 * The format of the configuration that the server shares with its clients.
	 */
	protected abstract ConfigParams getClientServerConfigParams();

	/**
	 * The format of the client's own settings (its cookie).
	 */
	protected abstract ConfigParams getCookieConfigParams();
}
