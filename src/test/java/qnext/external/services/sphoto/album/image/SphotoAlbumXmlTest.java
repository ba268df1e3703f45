/*
 * Checks that copying an album, which writes it out and reads it back, keeps the name, the current
 * flag, the id, the sub-albums, the photos and a photo's rotation. It also checks that merging an
 * album with its own copy returns false.
 */
package qnext.external.services.sphoto.album.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import qnext.external.services.common.data.Duid;
import qnext.external.services.sphoto.album.AlbumItemCollection;

/**
 * A shared album kept as XML: copying an album writes it out and reads it back.
 */
public class SphotoAlbumXmlTest
{
	@Test
	public void copyKeepsSubAlbumsPhotosAndTheirRotation() throws Exception
	{
		Album holidays = new Album("Holidays");
		holidays.setCurrent(true);
		Photo beach = new Photo("beach.jpg", "/photos/beach.jpg");
		beach.rotate(450);
		holidays.addItem(beach);
		holidays.addItem(new Album("Day 2"));

		// Every assertion below checks a value that survived the round trip, and the equal Duid
		// shows the copy keeps the original's id.
		Album copy = (Album) holidays.clone();

		assertEquals("Holidays", copy.getName());
		assertTrue(copy.isCurrent());
		assertEquals(holidays.getDuid(), copy.getDuid());
		// The two added items are split by type: the sub-album goes into getSubAlbums and the
		// photo into getPhotos, so each list holds one entry.
		assertEquals(1, copy.getSubAlbums().size());
		assertEquals("Day 2", ((Album) copy.getSubAlbums().get(0)).getName());
		assertEquals(1, copy.getPhotos().size());
		Photo read = (Photo) copy.getPhotos().get(0);
		assertEquals("beach.jpg", read.getName());
		assertEquals("/photos/beach.jpg", read.getUrl());
		// 450 degrees is stored as a quarter turn.
		assertEquals(90, read.getInt("RotationDegree", -1));
	}

	@Test
	public void mergingTheSameAlbumReadBackKeepsItsVersion() throws Exception
	{
		Album trips = new Album("Trips");
		// Cover id 5 gives the album a value beyond its name for the copy to carry.
		trips.setCover(new Duid(5L));
		Album read = (Album) trips.clone();

		// mergeWith takes the other album and two collections named added and kept, and false is
		// expected because the copy matches the original.
		assertFalse(trips.mergeWith(read, new AlbumItemCollection("added"), new AlbumItemCollection("kept")));
	}
}
