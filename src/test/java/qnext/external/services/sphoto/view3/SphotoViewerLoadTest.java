package qnext.external.services.sphoto.view3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.Test;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.NodeDescriptor;
import qnext.external.services.common.data.Properties;
import qnext.external.services.common.data.descriptor.ChildDescriptor;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.interf.DataConsumer;
import qnext.external.services.common.data.interf.DataListener;
import qnext.external.services.common.data.interf.PropertyReceiver;
import qnext.external.services.common.data.interf.SelectionList;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.data.node.RootNode;
import qnext.external.services.common.data.store.StoreNodeCache;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.sphoto.album.Album;
import qnext.external.services.sphoto.album.Photo;
import qnext.external.services.sphoto.core.pyramid.node.AlbumNode;

/**
 * What the photo viewer loads once its parts are opened: a photo asks for its properties and
 * sends a rotation back, and the album list fills the album combo box.
 */
public class SphotoViewerLoadTest
{
	/** The node side of a photo: answers each property request with the photo's properties. */
	private static class PropertySource implements PropertyReceiver
	{
		final List requests = new ArrayList();
		final Properties answer = new Properties();
		ViewerPhotoImage image;
		Duid duid;

		public void setDuid(Duid duid)
		{
			this.duid = duid;
		}

		public void request(AsyncResult request)
		{
			requests.add(request.getValue());
			if (request.getValue() instanceof String[])
				image.getInUpdateProperty().onUpdate(new AsyncResult(answer));
		}
	}

	/** The node side of the album list: records what is asked for. */
	private static class ChildSource implements SelectionList
	{
		final List requests = new ArrayList();
		Duid duid;

		public void setDuid(Duid duid)
		{
			this.duid = duid;
		}

		public void request(AsyncResult request)
		{
			requests.add(request.getValue());
		}
	}

	@Test
	public void anOpenedPhotoReceivesItsPropertiesAndSendsItsRotationBack()
	{
		DataRecord record = new DataRecord(Photo.PHOTO_TUID);
		ViewerPhotoImage image = new ViewerPhotoImage(ViewerPhotoImage.TYPE_STANDARD, record);
		PropertySource source = new PropertySource();
		source.image = image;
		source.answer.setString("Name", "beach.jpg");
		source.answer.setInt("RotationDegree", 270);
		image.setOutSelectProperty(source);

		final List rotatedWhenTold = new ArrayList();
		image.getProperties().addListener(new DataListener()
		{
			public void onData(Object data)
			{
				rotatedWhenTold.add(Boolean.valueOf(((Photo) data).isRotated()));
			}
		});

		image.activate();

		assertEquals(record.getDuid(), source.duid);
		assertTrue(Arrays.asList((String[]) source.requests.get(0)).contains("RotationDegree"));
		assertEquals("beach.jpg", image.getProperties().getName());
		// The viewer waits for a notification that finds the properties marked as read.
		assertEquals(Boolean.TRUE, rotatedWhenTold.get(rotatedWhenTold.size() - 1));

		image.setPageIndex(180);

		assertSame(image.getProperties(), source.requests.get(1));
		assertEquals(90, image.getProperties().getInt("RotationDegree"));
	}

	private static ChildDescriptor album(String name, int index)
	{
		Properties properties = new Properties();
		properties.setString("Name", name);
		return new ChildDescriptor(properties, new DataRecord(AlbumNode.TUID), index, 0);
	}

	@Test
	public void theAlbumListFillsTheComboAndPrefersSearchResultsUntilDestroyed()
	{
		JComboBox combo = new JComboBox();
		ViewerPhotoGroup albums = new ViewerPhotoGroup(combo, RootNode.ROOT_INFO);
		ChildSource source = new ChildSource();
		albums.setOutSelectList(source);

		albums.activate();

		assertEquals(RootNode.ROOT_DUID, source.duid);
		assertEquals(Arrays.asList(new String[] {"Name"}), Arrays.asList((String[]) source.requests.get(0)));

		ChildDescriptor[] children = {album("Holidays", 0), album(ViewerPhotoGroup.SEARCH_RESULTS_NAME, 1)};
		albums.getInUpdateList().onUpdate(new AsyncResult(new NodeDescriptor(RootNode.ROOT_DUID, children)));

		assertEquals(2, combo.getItemCount());
		assertEquals("Holidays", combo.getItemAt(0).toString());
		assertEquals(1, combo.getSelectedIndex());
		assertEquals(2, albums.getPropertyMap().getSubAlbums().size());

		// A list that arrives after the group is gone no longer changes the combo box.
		albums.destroy();
		ChildDescriptor[] late = {album("Late", 2)};
		albums.getInUpdateList().onUpdate(new AsyncResult(new NodeDescriptor(RootNode.ROOT_DUID, late)));
		assertEquals(2, combo.getItemCount());
	}

	@Test
	public void withoutAListFromTheBinderTheAlbumsAreAskedOfTheNodeTreeWhichTheSharerFills() throws Exception
	{
		StoreNodeCache tree = new StoreNodeCache(null);
		tree.init();
		final List asked = new ArrayList();
		Context context = new Context();
		context.getBuilder().add(tree);
		JComboBox combo = new JComboBox();
		ViewerPhotoGroup albums = new ViewerPhotoGroup(combo, RootNode.ROOT_INFO);
		albums.setContext(context);

		// Asked before the receiving side is connected: the request waits for it.
		albums.activate();
		tree.setRequests(new DataConsumer()
		{
			public void consume(Object data)
			{
				asked.add(((Subscription) data).getDuid());
			}
		});
		assertEquals(Arrays.asList(new Object[] {RootNode.ROOT_DUID}), asked);

		// The sharer's root arrives with one album.
		RootNode root = tree.createRoot();
		DataRecord album = new DataRecord(AlbumNode.TUID);
		root.getChildList().addChild(album, -1);
		root.setInitialized(true);
		// The album is asked for; the list waits for it, as the album's name comes with it.
		assertEquals(album.getDuid(), asked.get(asked.size() - 1));
		assertEquals(0, combo.getItemCount());
		AlbumNode holidays = (AlbumNode) root.getChildByDuid(album.getDuid());
		tree.registerNode(holidays);
		holidays.getProperty().setString("Name", "Holidays");
		holidays.setInitialized(true);

		assertEquals(1, combo.getItemCount());
		assertEquals("Holidays", combo.getItemAt(0).toString());
		assertEquals(album.getDuid(), ((Album) albums.getPropertyMap().getSubAlbums().get(0)).getDuid());
	}
}
