package qnext.external.services.sphoto.model.sync;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

import qnext.external.services.common.cache.AssetKey;
import qnext.external.services.common.cache.AssetNodeSync;
import qnext.external.services.common.cache.AssetStore;
import qnext.external.services.common.cache.NodeStore;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.sphoto.album.image.Album;
import qnext.external.services.sphoto.album.AlbumItem;
import qnext.external.services.sphoto.album.AlbumItemCollection;
import qnext.external.services.sphoto.album.image.Photo;
import qnext.external.services.sphoto.pyramid.node.ImageRectUniTile;

/**
 * Updates the node store after the album list changes.
 */
public class PhotoTreeReconciler extends AssetNodeSync {
	public PhotoTreeReconciler(AssetStore store) 
	{
		super(store);
	}

	/**
	 * Objects that are not AlbumItem are skipped. Album is tested before Photo, so an item that is
	 * both is labelled an album.
	 */
	private static final void dumpItem(PrintStream stream, Object item) {
		if (item instanceof AlbumItem == false) {
			return;
		}
		AlbumItem info = (AlbumItem)item;

		String name = info.getName();
		Duid duid = info.getDuid();

		String typeLabel;
		if (info instanceof Album)
			typeLabel = "album type";
		else {
			if (info instanceof Photo)
				typeLabel = "image type";
			else
				typeLabel = "unknown type";
		}
		stream.println(typeLabel);
		stream.print("name = ");
		stream.println(name);
		stream.print("DUID = ");
		stream.println(duid);
	}

	/**
	 * Photos under the ImageRectUniTile TUID whose Duid is absent from the new map are stored and
	 * removed. Albums from the previous list whose Duid is absent from the new list are removed.
	 */
	public void reconcile(AlbumItemCollection previous, AlbumItemCollection newList) {
		// create a table of the new list of images
		final Tuid TUID = ImageRectUniTile.TUID;

		Map<Duid, ?> newImages = newList.getMapForTuid(TUID);
		Iterator iterator = previous.getOrCreateList(TUID).iterator();
		while (iterator.hasNext()) {
			// determine removed image items
			qnext.external.services.sphoto.album.Photo oldPhoto = (qnext.external.services.sphoto.album.Photo)iterator.next();
			// A Duid that maps to a null value counts as removed.
			if (null == newImages.get(oldPhoto.getDuid())) {
				// the asset was removed
				AssetKey key = ((NodeStore.Configurator) ((NodeStore) store).getConfigurator()).createKey();
				storeAndRemove(oldPhoto.getInfo(), key);
			}
		}
		// determine removed albums
		Map<Duid, ?> newAlbums = newList.getMapForTuid(Album.TUID);
		Iterator albumIterator = previous.getOrCreateList(Album.TUID).iterator();
		while (albumIterator.hasNext()) {
			qnext.external.services.sphoto.album.Album oldAlbum = (qnext.external.services.sphoto.album.Album)albumIterator.next();
			if (null == newAlbums.get(oldAlbum.getDuid())) {
				removeNode(oldAlbum.getInfo());
			}
		}
	}
}
