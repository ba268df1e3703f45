/*
 * Sets up a KPSService that shares one album holding one photo, with DRM on, and connects
 * PhotoTransferClient instances to it as the sharer's side of viewer connections. What a client
 * forwards to its viewer lands in a list. Requests reach the client through onDataReceived, either
 * as raw bytes or as objects passed through a serialize-and-process round trip. The tests cover
 * file requests and which connection's KFileTransfer handles them, transfer panels per connection,
 * a viewer's node tree and album list filled over a Link, and viewer control commands relayed to
 * other viewers.
 */
package qnext.external.services.sphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

import qnext.client.Bootstrap;
import qnext.client.server.ClientContext;
import qnext.external.services.common.data.NodeDescriptor;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.component.ServiceComponent;
import qnext.external.services.common.data.interf.DataConsumer;
import qnext.external.services.common.data.interf.DataSource;
import qnext.external.services.common.data.interf.Sink;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.network.NodeHandler;
import qnext.external.services.common.sync.Command;
import qnext.external.services.common.sync.CommandTarget;
import qnext.external.services.lib.files.paths.tags.TransferPath;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.common.data.interf.UpdateListener;
import qnext.external.services.common.data.node.NodeCache;
import qnext.external.services.common.data.receive.NodeSelection;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.common.data.node.RootNode;
import qnext.external.services.common.data.store.StoreNodeCache;
import qnext.external.services.common.network.filetransfer.KFileTransfer;
import qnext.external.services.common.network.filetransfer.TransferInfo;
import qnext.external.services.common.xml.PeerProperties;
import qnext.external.services.common.xml.XmlDocumentPeer;
import qnext.external.services.sphoto.album.image.Album;
import qnext.external.services.sphoto.album.image.Photo;
import qnext.external.services.sphoto.album.ui.settings.drm.DrmSettings;
import qnext.external.services.sphoto.imagecache.AlbumConfiguration;
import qnext.external.services.sphoto.sync.SynchronizeProcessor;
import qnext.external.services.sphoto.sync.ViewerCommandSender;
import qnext.external.services.sphoto.transfer.PhotoTransferClient;
import qnext.external.services.sphoto.view3.PhotoAlbumPanel;
import qnext.peernode.transfer.FileEventSubscriber;
import qnext.peernode.transfer.TransferNode;
import qnext.services.DefaultConfiguration;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ServiceAPI;
import qnext.services.support.PluginLoader;

/**
 * A viewer connected to the photo share asks, over the connection, for a node of the shared album
 * tree, and its tree gets the node.
 */
public class SphotoTransferClientTest
{
	/** The configuration peer that stores the share's settings, as KPSConfiguration does. */
	public static class ConfigPeer extends DefaultConfiguration implements PeerProperties
	{
		/**
		 * Holds the stored configuration text, the server data and the tag kept by rejectSet.
		 * XmlDocumentPeer writes them, and setUp reads value and serverData back.
		 */
		String value, serverData, tag;
		final Map properties = new HashMap();
		public void setValue(String value) { this.value = value; }
		public String getValue() { return value; }
		public void setServerData(String data) { this.serverData = data; }
		public String getServerData() { return serverData; }
		public void rejectSet(String tag) { this.tag = tag; }
		public String rejectGet() { return tag; }
		/**
		 * The persistent flag is ignored; all instance data lives only in this map.
		 */
		public void setInstanceData(String key, Object v, boolean persistent) { properties.put(key, v); }
		public Object getInstanceData(String key) { return properties.get(key); }
	}

	/** The connected viewer is not one of the service's clients here, so its node set is kept. */
	private final KPSService service = new KPSService()
	{
		public void freeResources()
		{
		}
	};
	/**
	 * The objects the main client forwarded, in order. Access is guarded by the list's own
	 * monitor, which sentAt waits on.
	 */
	private final List sent = new ArrayList();
	private final Album trips = new Album("Trips");
	/**
	 * Registered with the plugin loader for the context in setUp.
	 */
	private final TransferNode transfer = new TransferNode();
	private ServiceAPI api;
	private PhotoTransferClient client;
	private Photo beach;

	@Before
	public void setUp() throws Exception
	{
		// createTempFile reserves a unique name, which is deleted and remade as a directory for
		// the context and the photo.
		File base = File.createTempFile("sphoto", "");
		base.delete();
		base.mkdirs();
		ClientContext context = new ClientContext(null, null, null, base.getPath() + File.separator, null);
		PluginLoader.register(context, transfer);
		api = new ServiceAPI(context);
		service.setAPI(api);
		File photo = new File(base, "beach.jpg");
		// A 2000 by 1000 JPEG, wider than the preview size the DRM test expects, so a copy at the
		// preview size has a different width.
		ImageIO.write(new BufferedImage(2000, 1000, BufferedImage.TYPE_3BYTE_BGR), "jpeg", photo);
		beach = new Photo("beach.jpg", photo.getPath());
		trips.addPhotos(Collections.singletonList(beach));
		AlbumConfiguration config = new AlbumConfiguration();
		config.setAlbumSettings(config.getAlbumSettings());
		config.getAlbumSettings().addItem(trips);
		// DRM on: the viewers get copies at the preview size, no originals
		DrmSettings drm = new DrmSettings();
		// A DRMConfiguration element with DRMEnabled set to "1" is read into DrmSettings.
		Element drmElement = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("DRMConfiguration");
		drmElement.setAttribute("DRMEnabled", "1");
		drm.readFrom(drmElement);
		ConfigPeer peer = new ConfigPeer();
		XmlDocumentPeer binding = new XmlDocumentPeer(peer, service.getClientServerConfigParams(), service.getServerConfigParams());
		binding.setConfigValue(drm);
		binding.setServiceValue(config);
		// save writes the DRM and album configuration into the peer, and initializeService then
		// gets the two strings it left there.
		binding.save();
		assertTrue(service.initializeService(peer.getValue(), peer.getServerData()));
		client = connect(sent);
	}

	/** The sharer's client of a viewer's connection; what it sends the viewer goes to sent. */
	private PhotoTransferClient connect(final List sent) throws Exception
	{
		// the plug-in API hands out the transfer node only under the client's security manager
		SecurityManager before = System.getSecurityManager();
		// Installs the client's security manager for the constructor; the finally block restores
		// the previous manager so later code does not run under it.
		Bootstrap.initialize();
		try
		{
			return new PhotoTransferClient(api, new BroadcastNode(null), service)
			{
				protected void forwardData(Object data)
				{
					// Adding and notifying under the list's lock lets sentAt wake as soon as data
					// arrives from another thread.
					synchronized (sent)
					{
						sent.add(data);
						sent.notifyAll();
					}
				}
			};
		}
		finally
		{
			System.setSecurityManager(before);
		}
	}

	/** What the sharer sent i-th; a node its send task was building when asked comes from that thread once built. */
	private Object sentAt(int i) throws InterruptedException
	{
		synchronized (sent)
		{
			// Waits in steps of 100 ms for up to 10 seconds. If the i-th item never comes, get
			// throws IndexOutOfBoundsException.
			for (long end = System.currentTimeMillis() + 10000; sent.size() <= i && System.currentTimeMillis() < end;)
			{
				sent.wait(100);
			}
			return sent.get(i);
		}
	}

	@After
	public void tearDown()
	{
		// The client is destroyed before the service it was built on.
		client.destroy();
		service.closeService();
	}

	private void requestFile(String size) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream request = new DataOutputStream(bytes);
		// The request layout is a byte 2, the photo's duid as a long, the requested path, a count
		// of properties, then each property as a name and value pair. With no size the count is 0.
		request.writeByte(2);
		request.writeLong(beach.getDuid().longValue());
		request.writeUTF("%%DOVF0%%/beach.jpg");
		request.writeInt(null == size ? 0 : 1);
		if (null != size)
		{
			request.writeUTF("Size");
			request.writeUTF(size);
		}
		request.flush();
		// The raw bytes go straight in, as they would arrive from the peer.
		client.onDataReceived(null, null, 0, bytes.toByteArray());
	}

	/** The file transfer that the client's send commands use. */
	private static KFileTransfer filesOf(PhotoTransferClient client) throws Exception
	{
		// sendRequest is private, so reflection reads it; its Context provides the KFileTransfer.
		Field request = PhotoTransferClient.class.getDeclaredField("sendRequest");
		request.setAccessible(true);
		return (KFileTransfer) ((Context) request.get(client)).getService(KFileTransfer.class);
	}

	/** Notes the sends it is told to prepare. */
	private static KFileTransfer.TransferListener preparing(final List prepared)
	{
		return new KFileTransfer.TransferListener()
		{
			public void onEventUpdate(TransferInfo info, boolean createGUIEvent)
			{
			}

			public void onEventFinished(TransferInfo info)
			{
			}

			public boolean onReceiveConfirm(TransferInfo info)
			{
				// Incoming files are refused; this listener only notes the sends it is told to
				// prepare.
				return false;
			}

			public void onSendPrepare(TransferInfo info)
			{
				prepared.add(info);
			}
		};
	}

	@Test
	public void fileRequestUnderDrmSendsACopyAtThePreviewSize() throws Exception
	{
		final List prepared = new ArrayList();
		filesOf(client).setFileListener(preparing(prepared));
		requestFile("Small");
		requestFile(null);

		// Only the request with Size "Small" prepared a send; the request without a size prepared
		// none.
		assertEquals(1, prepared.size());
		TransferInfo small = (TransferInfo) prepared.get(0);
		assertEquals("%%DOVF0%%/beach.jpg", small.getDestination().getPath());
		// The local copy is named after the photo, with its duid in parentheses before the
		// extension.
		assertEquals("beach (" + beach.getDuid() + ").jpg", small.getLocalPath().getName());
		// The copy sent is as wide as the DRM preview size, not the 2000-pixel original.
		assertEquals(service.getDRMConfiguration().getPreviewSize().width, ImageIO.read(small.getLocalPath().getFile()).getWidth());
	}

	/** Two viewers' connections: a viewer's file request is followed by its own connection's transfer only. */
	@Test
	public void fileRequestGoesToTheTransferOfItsConnection() throws Exception
	{
		PhotoTransferClient other = connect(new ArrayList());
		List prepared = new ArrayList(), preparedByOther = new ArrayList();
		filesOf(client).setFileListener(preparing(prepared));
		filesOf(other).setFileListener(preparing(preparedByOther));
		requestFile("Small");
		// The second connection is destroyed before the checks; its listener has seen nothing.
		other.destroy();

		assertEquals(1, prepared.size());
		assertEquals(0, preparedByOther.size());
	}

	/** Two shares of one peer: a transfer panel lists its own file transfer's transfers only, opened before them or after. */
	@Test
	public void transferPanelListsOnlyItsOwnTransfers() throws Exception
	{
		PhotoTransferClient other = connect(new ArrayList());
		// Both panels subscribe under the same id 1002, one on each connection's transfer.
		FileEventSubscriber panel = filesOf(client).addSubscriber(1002, null, ""), otherPanel = filesOf(other).addSubscriber(1002, null, "");
		filesOf(client).sendFileAbsolute(1002, new TransferPath(beach.getUrl()), new TransferPath("%%DOVF0%%/beach.jpg"), KFileTransfer.AUTO_RENAME);
		// This panel subscribes after the send, to check that the first connection's existing
		// transfer is not listed late either.
		FileEventSubscriber otherPanelAfter = filesOf(other).addSubscriber(1002, null, "");
		other.destroy();

		assertEquals(1, panel.size());
		// Neither of the second connection's panels saw the first connection's send.
		assertEquals(0, otherPanel.size() + otherPanelAfter.size());
	}

	/** The viewer's end of the connection: what it sends goes to the sharer's client. */
	public class Link implements DataSource
	{
		/**
		 * Set when the viewer's component wires its consumer to this source; the tests push the
		 * sharer's replies into it.
		 */
		DataConsumer received;

		public DataConsumer getListener()
		{
			return new DataConsumer()
			{
				public void consume(Object data)
				{
					// The viewer's outgoing data is handed to the sharer's client as if it had
					// been received from the peer.
					client.onDataReceived(null, null, 0, data);
				}
			};
		}

		public void setListener(DataConsumer listener)
		{
			received = listener;
		}
	}

	/** A viewer whose node tree asks the sharer over a Link. */
	private ServiceComponent viewer(Link link)
	{
		// The viewer's own node store, separate from the sharer's.
		StoreNodeCache viewerTree = new StoreNodeCache(null);
		viewerTree.init();
		// createGui is empty, so the component builds and starts without a user interface.
		ServiceComponent viewer = new ServiceComponent(Link.class)
		{
			protected void createGui()
			{
			}
		};
		viewer.getBuilder().add(link);
		viewer.getBuilder().add(viewerTree);
		viewer.build();
		viewer.start();
		return viewer;
	}

	@Test
	public void viewerTreeGetsTheSharedAlbumsOverTheConnection() throws Exception
	{
		final Link link = new Link();
		ServiceComponent viewer = viewer(link);
		NodeCache viewerTree = (NodeCache) viewer.getBuilder().get(NodeCache.class);

		final RootNode[] got = new RootNode[1];
		// Subscribes to the root node; the sink keeps the root when it arrives.
		viewerTree.onNodeEvent(new Subscription(RootNode.ROOT_DUID, new Sink()
		{
			public void accept(AsyncResult result)
			{
				got[0] = (RootNode) result.getValue();
			}
		}, true));
		// the node the sharer sends reaches the viewer
		link.received.consume(sent.get(0));

		// The root came across initialized, and its first child is the shared album.
		assertTrue(got[0].isInitialized());
		assertEquals(trips.getDuid(), got[0].getChildList().getDuid(0));
		viewer.destroy();
	}

	/** Carol's viewer panel: what following the viewer in control asks of it. */
	static class FollowingPanel extends PhotoAlbumPanel
	{
		/**
		 * Records, in order, the names of the panel calls made while following another viewer; the
		 * other overrides do nothing.
		 */
		final List calls = new ArrayList();

		public void setEnabledState(boolean state) { calls.add("enabled " + state); }
		public void setPanelVisible(boolean visible) { }
		public void showWarningMessage() { calls.add("under control"); }
		public void showInfoMessage() { calls.add("no control"); }
		public void setPendingIndex(int index) { calls.add("album " + index); }
		public void setPendingItem(DataRecord item) { }
		public void setPendingImage(ImageId image) { calls.add("region " + image.getRegion()); }
		public void collectSelectedItems() { }
	}

	/** A viewer's link: the object travels serialized, as the peer link carries it. */
	private static Object overTheLink(Object data) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(data);
		out.close();
		// NodeHandler turns the serialized bytes back into an object with the test's class loader,
		// as happens on the peer link.
		return new NodeHandler(null, 1, NodeHandler.TYPE_DEFAULT).process(bytes.toByteArray(), SphotoTransferClientTest.class.getClassLoader());
	}

	@Test
	public void viewersOfTheShareFollowTheViewerThatTakesControl() throws Exception
	{
		List toCarol = new ArrayList();
		PhotoTransferClient carol = connect(toCarol);
		// Commands from this sender go, after the round trip, to the main client as if from the
		// controlling viewer; the second connection relays them into its own list.
		ViewerCommandSender bob = new ViewerCommandSender(new CommandTarget()
		{
			public void receive(int channel, Command command)
			{
				try
				{
					client.onDataReceived(null, null, 0, overTheLink(command));
				}
				catch (Exception e)
				{
					throw new AssertionError(e);
				}
			}
		});
		FollowingPanel carolsPanel = new FollowingPanel();
		SynchronizeProcessor carolsViewer = new SynchronizeProcessor();
		carolsViewer.setViewerGui(carolsPanel);

		bob.sendInt(-1, 1); // not in control: nothing goes out
		// From here on, the sender is in control and its commands go out.
		bob.setTakeControl(true);
		bob.sendInt(-1, 1);
		ImageId region = new ImageId();
		region.setRegion(new Rectangle2D.Double(0.25, 0.25, 0.5, 0.5));
		bob.sendImage(-1, region);
		bob.setTakeControl(false);
		// Each object relayed to the second connection is passed to that viewer's processor, again
		// through the round trip.
		for (int i = 0; i < toCarol.size(); i++)
		{
			carolsViewer.receive(-1, (Command) overTheLink(toCarol.get(i)));
		}

		// In order, the follower is disabled and warned, goes to album 1 and the region, and after
		// control is released is enabled, informed and goes to album -1.
		assertEquals(Arrays.asList(new String[] {"enabled false", "under control", "album 1",
			"region " + region.getRegion(), "enabled true", "no control", "album -1"}), carolsPanel.calls);
		for (int i = 0; i < sent.size(); i++)
		{
			// No Command is forwarded back on the controlling viewer's own connection.
			assertFalse("sent back to bob", sent.get(i) instanceof Command);
		}
		carol.destroy();
	}

	/** The viewer's album selector lists the shared albums by the names the sharer gives them. */
	@Test
	public void viewerListsTheSharedAlbumsByName() throws Exception
	{
		final Link link = new Link();
		ServiceComponent viewer = viewer(link);
		final NodeDescriptor[] listed = new NodeDescriptor[1];
		// Listens for the root's descriptor, which carries its children's properties.
		NodeSelection albums = new NodeSelection(viewer.getContext(), new UpdateListener()
		{
			public void onUpdate(AsyncResult result)
			{
				listed[0] = (NodeDescriptor) result.getValue();
			}
		});
		albums.setDuid(RootNode.ROOT_DUID);
		// Asks for the "Name" property of the root's children.
		albums.request(new AsyncResult(new String[] {"Name"}));
		// what the sharer sends reaches the viewer, which asks for the album the root holds
		for (int i = 0; null == listed[0]; i++)
		{
			// Feeds each forwarded item to the viewer in order until the listener fires; sentAt
			// waits for any item still being built.
			link.received.consume(sentAt(i));
		}

		// The album's name arrives as the sharer gave it.
		assertEquals("Trips", listed[0].getChildren()[0].getProperties().getString("Name"));
		viewer.destroy();
	}
}
