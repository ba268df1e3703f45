/*
 * Checks the reconciler that runs after the shared album list changes. Two cached photo nodes are
 * stored, then one photo is dropped from the album collection. The dropped photo's bytes must move
 * from its plain Duid key to a key under ImageRoot/, and the kept photo's entry must stay where it
 * was.
 */
package qnext.external.services.sphoto.model.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.zalrelix.cache.CacheManager;

import qnext.external.services.common.cache.NodeStore;
import qnext.external.services.common.data.DataVersion;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.sphoto.album.AlbumItemCollection;
import qnext.external.services.sphoto.album.Photo;
import qnext.external.services.sphoto.root.ImageRootProvider;

/**
 * After the shared album list changes, the cached nodes of removed photos move under the image
 * root, and those of photos still shared stay where they are.
 */
public class SphotoPhotoTreeReconcilerTest
{
	private static Photo photo(String name, long duid)
	{
		// Each photo gets a record of the photo type with the given Duid and the default version,
		// so its cache key is fixed by the number passed in.
		return new Photo(name, new DataRecord(Photo.PHOTO_TUID, new Duid(duid), DataVersion.getDefault()));
	}

	@Test
	public void removedPhotoIsKeptUnderTheImageRoot() throws Exception
	{
		File folder = Files.createTempDirectory("sphoto-cache").toFile();
		CacheManager manager = new CacheManager(folder);
		NodeStore store = new NodeStore(manager);
		// The image root provider is attached to the store before reconciling, and the moved node
		// is expected under its prefix.
		new ImageRootProvider().attach(store);

		Photo removed = photo("removed.jpg", 11L);
		Photo kept = photo("kept.jpg", 12L);
		byte[] removedNode = { 1, 2, 3 };
		byte[] keptNode = { 4, 5 };
		// Both nodes are cached under their plain Duid text, the key the reconciler is expected to
		// move from.
		manager.putAsset(removed.getDuid().toText(), removedNode, -1);
		manager.putAsset(kept.getDuid().toText(), keptNode, -1);

		AlbumItemCollection before = new AlbumItemCollection("before");
		before.addItem(removed);
		before.addItem(kept);
		AlbumItemCollection after = new AlbumItemCollection("after");
		after.addItem(kept);

		// Reconciliation compares the collection before the change with the one after: here 11 is
		// dropped and 12 stays.
		new PhotoTreeReconciler(store).reconcile(before, after);

		assertNull(manager.getAsset(removed.getDuid().toText()));
		// The moved bytes must be the same bytes, stored under the ImageRoot/ prefix.
		assertArrayEquals(removedNode, manager.getAsset("ImageRoot/" + removed.getDuid().toText()));
		assertArrayEquals(keptNode, manager.getAsset(kept.getDuid().toText()));
	}
}
