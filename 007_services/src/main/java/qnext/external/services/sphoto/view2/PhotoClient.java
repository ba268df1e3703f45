/*
 * Hosts a photo viewer graph inside a shared service client. isAllowed first builds that graph: it
 * opens an optional node cache and wraps it in a StoreNodeCache data source. It then registers the
 * client objects, settings and file transfer with the ViewerController's RequestBuilder, and
 * builds and starts the controller. Incoming messages pass through onDataReceived, either to the
 * service context as Commands or to the consumer installed through Binding, while Binding's own
 * listener sends graph output back through the callback. destroy tears the graph down once, moving
 * the work onto the Swing event thread when it is called elsewhere.
 */
package qnext.external.services.sphoto.view2;

import javax.swing.SwingUtilities;

import qnext.external.services.common.cache.NodeStore;
import qnext.external.services.common.cache.CacheManager;
import qnext.external.services.common.base.ClientInfo;
import qnext.external.services.common.base.KBaseClient;
import qnext.external.services.common.data.node.NodeCache;
import qnext.external.services.common.data.store.StoreNodeCache;
import qnext.external.services.common.data.interf.DataConsumer;
import qnext.external.services.common.data.interf.DataSource;
import qnext.external.services.common.data.test.probe.DataProbe;
import qnext.external.services.common.network.ClientCallback;
import qnext.external.services.common.network.ClientListener;
import qnext.external.services.common.network.filetransfer.FileTransferRegistry;
import qnext.external.services.common.sync.Command;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.LibConfig;
import qnext.external.services.lib.command.core.CommandResult;
import qnext.external.services.lib.command.core.RequestBuilder;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.sphoto.KPSClient;
import qnext.external.services.sphoto.album.ui.settings.drm.DrmSettings;
import qnext.external.services.sphoto.core.PhotoNativeLoader;
import qnext.external.services.sphoto.root.ImageRootProvider;
import qnext.external.services.sphoto.slideshow.PhotoSkinLocale;
import qnext.external.services.sphoto.pyramid.node.NodeRegistry;
import qnext.external.services.sphoto.viewer2.SourceName;
import qnext.external.services.sphoto.viewer2.ViewerController;
import qnext.external.services.sphoto.view3.PhotoAlbumPanel;
import qnext.external.services.sphoto.view3.ViewerSettings;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;
import qnext.services.api.CommonAPI;

public class PhotoClient extends KBaseClient implements Disposable, ClientListener
{
	/**
	 * Built in buildGraph and null again after destroy, so requestDownload needs a successful
	 * build first.
	 */
	private ViewerController viewModel;
	private NodeCache dataSource;
	private Binding binding;
	/**
	 * The PhotoAlbumPanel the builder holds after a successful build; it receives the save path
	 * and the download requests.
	 */
	private PhotoAlbumPanel downloader;
	/**
	 * Stays null when caching is disabled or CacheManager has no cache for the id; destroy
	 * releases it only when it is non-null.
	 */
	private NodeStore nodeCache;
	private KPSClient kpsClient;
	/**
	 * Installed through Binding.setListener and fed by onDataReceived; null until the graph
	 * installs one and again after destroy.
	 */
	private DataConsumer bindingListener;

	public PhotoClient (CommonAPI commonApi, BroadcastNode broadcast, Object state)
	{
		super (commonApi, broadcast);
		binding = new Binding ();
		// The state object must be a KPSClient; any other type fails here with a
		// ClassCastException.
		kpsClient = (KPSClient)state;
		setListener (this);
	}

	@Override
	protected boolean isAllowed ()
	{
		// The graph is built before the base check, and a failed build refuses the client without
		// consulting super.isAllowed.
		if (false == buildGraph ())
		{
			DebugLog.warn ("Could not build client graph " + getClass ().getName ());
			return false;
		}
		return super.isAllowed ();
	}

	@Override
	public Object getClientState ()
	{
		return kpsClient;
	}

	private boolean buildGraph ()
	{
		new NodeRegistry ();
		PhotoNativeLoader.loadNativeLibrary ();

		int clientId = kpsClient.getLocalNode ().getLocalID ();
		// The cache id joins prefix, peer ID, the share's zone ID and local ID as text. For example,
		// prefix "ph", peer ID 12, zone 7 and local ID 5 give "ph12.7.5".
		String cacheId = kpsClient.getConstant ().getCachePrefix () + getPeerID () + "." + kpsClient.getClientAPI ().getZoneId () + "." + clientId;
		ImageRootProvider rootProvider = null;
		if (false == kpsClient.isCacheDisabled ())
		{
			nodeCache = (NodeStore)CacheManager.getCacheFor (api, cacheId);
			if ( null == nodeCache )
			{
				String name = getClass ().getName ();
				DebugLog.warn ("Without cache in " + name);
			}
			// The root provider is created whenever caching is enabled, even if the lookup
			// returned null, and is registered against the data source further down.
			rootProvider = new ImageRootProvider ();
			rootProvider.attach (nodeCache);
		}
		// Built even when caching is disabled, in which case nodeCache is still null.
		dataSource = new StoreNodeCache (nodeCache);
		dataSource.init ();
		// Probe slot 1 is optional; when present it observes the data source until destroy
		// detaches it.
		DataProbe tracer = DataProbe.get (1);
		if ( null != tracer )
		{
			tracer.attach (dataSource, kpsClient);
		}

		if ( null != rootProvider )
		{
			ImageRootProvider.putNodeSetCacheFactory (dataSource, rootProvider);
		}

		if ( null != LibConfig.instance )
		{
			if (DebugLog.isEnabled ("LocalizationTrace", true))
			{
				DebugLog.info ("Photo Client: init Skin " + (PhotoSkinLocale.class != null ? "OK" : "Failed"));
			}
		}

		try
		{
			// Any failure creating the controller aborts the build and makes isAllowed refuse the
			// client.
			viewModel = new ViewerController (binding.getClass ());
		}
		catch (Exception e)
		{
			e.printStackTrace ();
			return false;
		}

		ClientAPI clientApi = kpsClient.getClientAPI ();
		// build is called only after every object, including the optional file transfer and both
		// settings objects, has been registered here.
		RequestBuilder builder = viewModel.getBuilder ();
		builder.add (kpsClient);
		builder.add (kpsClient.getComponent ());
		builder.add (kpsClient.getServiceContext ());
		builder.add (binding);
		builder.add (dataSource);
		builder.add (clientApi.resource);
		builder.add (clientApi.skin);
		builder.add (clientApi.getIconAPI ());
		builder.add (clientApi);
		builder.add (this);
		Object transfer = FileTransferRegistry.get ();
		if ( null != transfer  )
		{
			FileTransferRegistry.attach (transfer, api);
			builder.add (transfer);
		}
		else
		{
			DebugLog.log ("PSS: File transfer is not initialized in the viewer!!!", DebugLog.LogLevel.WARNING, false);
		}

		ViewerSettings settings = (ViewerSettings)kpsClient.getSettingsProvider ().getViewerSettings ();
		builder.add (settings);
		DrmSettings drm = (DrmSettings)kpsClient.getSettingsProvider ().getDrmSettings ();
		builder.add (drm);
		// Ready only if build reports BUILT and start then reports STARTED; a BUILT result
		// followed by any other start result still returns false.
		CommandResult result = viewModel.build ();
		boolean done = CommandResult.BUILT == result;
		if ( true == done )
		{
			// A throwaway PhotoAlbumPanel is created only to use its class as the lookup key for
			// the instance the builder produced.
			downloader = (PhotoAlbumPanel)builder.get (new PhotoAlbumPanel ().getClass ());
			String path = (String)kpsClient.getProperty ("service.photo.download.location");
			if ( null != path )
			{
				downloader.setSavePath (path);
			}
			result = viewModel.start ();
			done = CommandResult.STARTED == result;
		}
		return done;
	}

	public void onReady ()
	{
	}

	public boolean onDataReceived (ClientCallback callback, ClientInfo info, int msgType, Object data)
	{
		// State 1 means destroy has begun, so every message arriving after that is ignored, though
		// true is still returned.
		if (1 != state && data instanceof Command)
		{
			// the viewer in control sent it through the sharer's service: applied on the event thread
			final Command command = (Command)data;
			SwingUtilities.invokeLater (new Runnable ()
			{
				public void run ()
				{
					kpsClient.getServiceContext ().dispatch (command);
				}
			});
		}
		else if (1 != state)
		{
			// Reads the field once so the null check and the call use the same reference even if
			// destroy clears the field meanwhile.
			DataConsumer bindingListener = this.bindingListener;
			if ( null != bindingListener )
			{
				// listener can be null before binding initialized
				bindingListener.consume (data);
			}
		}
		return true;
	}

	protected void dispatchMessage (Object data)
	{
		callback.sendDataTo (0, data);
	}

	public void requestDownload  (String sourcePath)
	{
		// The source name is registered with the builder before the downloader applies its pending
		// selection.
		viewModel.getBuilder ().add (new SourceName (sourcePath));
		downloader.applyPendingSelection ();
	}

	/**
	 * Bridge between the graph and this client. getListener sends outgoing values with message
	 * type 0, and setListener installs the consumer that onDataReceived feeds.
	 */
	public class Binding implements DataSource, Disposable
	{
		private DataConsumer listener =
			new DataConsumer ()
			{
				public void consume (Object value)
				{
					dispatchMessage (value);
				}
			};

		public DataConsumer getListener ()
		{
			return listener;
		}

		public void setListener (DataConsumer listener)
		{
			bindingListener = listener;
		}

		public void destroy ()
		{
			Disposer.dispose (listener);
			listener = null;
		}
	}

	@Override
	public void destroy ()
	{
		// Second pass: the task queued below runs here on the event thread, clears the flag and
		// falls through to the cleanup.
		if ( true == SwingUtilities.isEventDispatchThread () && true == destroyPending )
		{
			destroyPending = false;
		}
		else if ( state == 0 )
		{
			// Double-checked so that, of two concurrent first calls, only one moves the state from
			// 0 to 1.
			synchronized (this)
			{
				if ( state == 0 )
				{
					state = 1;
					// Off the event thread the cleanup is deferred: destroy is queued on the event
					// thread, and that queued call takes the first branch above.
					if ( false == SwingUtilities.isEventDispatchThread() )
					{
						destroyPending = true;
						SwingUtilities.invokeLater (
							new Runnable ()
							{
								public void run ()
								{
									destroy ();
								}
							}
						);
						return;
					}
				}
				else
				{
					// Another thread already moved the state to 1 and performs or schedules the
					// cleanup.
					return;
				}
			}

		}
		else if ( state == 1 )
		{
			return;
		}

		DataProbe tracer = DataProbe.get (1);
		if ( null != tracer )
		{
			tracer.detach (dataSource);
		}

		// Reached only by the first call made on the event thread or by the queued second pass, so
		// the cleanup runs once.
		Disposer.disposeAll (new Object[] {viewModel, dataSource, binding});
		viewModel = null;
		binding = null;
		downloader = null;
		bindingListener = null;
		if ( null != nodeCache )
		{
			CacheManager.release (nodeCache);
			// dataSource is still set here because the factory registration is keyed on it; it is
			// cleared only afterwards.
			ImageRootProvider.removeNodeSetCacheFactory (dataSource);
			nodeCache = null;
		}
		dataSource = null;
	}

	// 0 while alive, 1 once destroy has started
	private int state = 0;
	/**
	 * True from the moment an off-thread destroy queues its event-thread pass until that pass
	 * starts.
	 */
	private boolean destroyPending;

	private static  final boolean TRACE = false;
}
