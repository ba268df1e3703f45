/*
 * Models an album that keeps its photos and sub-albums in one AlbumItemCollection, filed under
 * Photo.PHOTO_TUID and under this class's TUID respectively. Each add, insert, remove, lookup and
 * per-type read locks on that collection, while the recursive finders walk the tree built by
 * getAllSubAlbums and getAllPhotos. destroy runs the AlbumItem teardown first and then disposes
 * the collection once.
 */
package qnext.external.services.sphoto.album;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.sphoto.core.pyramid.node.AlbumNode;

/**
 * This is the class that should contain additional methods to manipulate the
 * Album facet of an item.
 *
 */
public class Album extends AlbumItem {
    /**
     * Sub-albums are filed in the item collection under this key, which separates them from photos
     * filed under Photo.PHOTO_TUID.
     */
    public static final Tuid TUID = AlbumNode.TUID;
    private AlbumItemCollection items;
    /**
     * 0 until the first destroy call claims disposal, then 1.
     */
    private int albumDestroyState = 0;

    @Override
    public Tuid getTuid() {
        return TUID;
    }

    public Album() {
        // A placeholder name and a fresh record carrying only the album TUID.
        this("NOT AVAILABLE", new DataRecord(TUID));
    }

    public Album(String name, DataRecord info) {
        super(name, info);
        // Runs after the AlbumItem constructor, so getName already returns the given name for the
        // collection label.
        initItems();
    }

    private final void initItems() {
        String name = getName();
        items = new AlbumItemCollection("Sub album items of " + name);
    }

    public void addItem(AlbumItem item) {
        synchronized (items) {
            items.addItem(item);
        }
    }

    public boolean containsItem(AlbumItem item) {
        synchronized (items) {
            return items.containsItem(item);
        }
    }

    public void insertItem(AlbumItem item, int index) {
        synchronized (items) {
            items.insertItem(item, index);
        }
    }

    public boolean removeItem(AlbumItem item) {
        synchronized (items) {
            return items.removeItem(item);
        }
    }

    public List getPhotos() {
        synchronized (items) {
            // Returns the collection's own photo list, registering an empty one on first use, so
            // the result reflects later adds.
            return items.getOrCreateList(Photo.PHOTO_TUID);
        }
    }

    public HashMap getPhotoMap() {
        synchronized (items) {
            // Builds a new DUID-to-photo map on each call; photos sharing a DUID leave only the
            // last one in the map.
            return items.getMapForTuid(Photo.PHOTO_TUID);
        }
    }

    public List getSubAlbums() {
        synchronized (items) {
            return items.getOrCreateList(TUID);
        }
    }

    public HashMap getSubAlbumMap() {
        synchronized (items) {
            return items.getMapForTuid(TUID);
        }
    }

    protected void addPhotos(Collection aList) {
        synchronized (items) {
            items.addAllForTuid(Photo.PHOTO_TUID, aList);
        }
    }

    protected void clearPhotos() {
        synchronized (items) {
            items.clearForTuid(Photo.PHOTO_TUID);
        }
    }

    /**
     * With only one item type filed, this is the stored list itself rather than a copy.
     */
    public List getAllItems() {
        return items.getAllItems();
    }

    public Album findAlbumByTuid(Duid aTuid) {
        // Scans every descendant album, direct children first, and returns the first whose DUID
        // matches, or null when none does.
        for (Iterator it = this.getAllSubAlbums().iterator(); true == it.hasNext(); ) {
            Album curr = (Album) it.next();
            if (true == aTuid.equals(curr.getDuid())) {
                return curr;
            }
        }
        return null;
    }

    public Album findAlbumByName(String aName) {
        for (Iterator it = this.getAllSubAlbums().iterator(); true == it.hasNext(); ) {
            Album curr = (Album) it.next();
            if (true == curr.getName().equals(aName)) {
                return curr;
            }
        }
        return null;
    }

    /**
     * Because nested photos come before this album's own, a nested photo wins over a direct one
     * with the same DUID.
     */
    public Photo findPhotoByTuid(Duid aTuid) {
        for (Iterator photos = this.getAllPhotos().iterator(); true == photos.hasNext(); ) {
            final Photo curr = (Photo) photos.next();
            if (true == aTuid.equals(curr.getDuid())) {
                return curr;
            }
        }
        return null;
    }

    public Photo findPhotoByName(String aName) {
        for (Iterator photos = this.getAllPhotos().iterator(); true == photos.hasNext(); ) {
            final Photo curr = (Photo) photos.next();
            if (true == aName.equals(curr.getName())) {
                return curr;
            }
        }
        return null;
    }

    public List getAllSubAlbums() {
        // Direct sub-albums are added first, then each child's descendants in turn; for children A
        // and B where A holds C, the result is A, B, C.
        final LinkedList result = new LinkedList();
        final Collection subAlbums = this.getSubAlbums();
        result.addAll(subAlbums);
        for (Iterator it = subAlbums.iterator(); true == it.hasNext(); ) {
            result.addAll(((Album) it.next()).getAllSubAlbums());
        }
        return result;
    }

    public List getAllPhotos() {
        final LinkedList result = new LinkedList();
        final Collection subAlbums = this.getAllSubAlbums();
        for (Iterator it = subAlbums.iterator(); true == it.hasNext(); ) {
            result.addAll(((Album) it.next()).getPhotos());
        }
        result.addAll(this.getPhotos());
        return result;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Only the first call goes on to dispose the items.
        if (albumDestroyState == 0) {
            synchronized (this) {
                // Rechecked under the lock so that, of two threads that both saw 0, only one sets
                // 1 and goes on to dispose.
                if (albumDestroyState == 0) {
                    albumDestroyState = 1;
                } else {
                    return;
                }
            }
        } else if (albumDestroyState == 1) {
            return;
        }

        Disposer.dispose(items);
    }

    @Override
    protected void writeExtraXml(Element e) {
    }

    @Override
    protected void readExtraXml(Element e) {
    }
}
