/*
 * Bundles an album tree, thumbnail view settings, DRM settings and a zone search id. It saves and
 * loads the album, the view settings and the id as the Album, GuiConfiguration and ZoneSearch
 * children of one XML element; the DRM settings are not written. Loading folds several sub-albums
 * into the first one and then makes sure there is an id, generating one when none was stored;
 * writing makes sure of the id in the same way. update passes a store or restore on to the view
 * and DRM settings, and clone gives the copy its own clone of each settings part.
 */
package qnext.external.services.sphoto.imagecache;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

import qnext.external.services.common.data.DuidGenerator;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.data.node.RootNode;
import qnext.external.services.common.xml.XmlSerializable;
import qnext.external.services.common.xml.XmlWriter;
import qnext.external.services.lib.util.base.xml.XmlUtils;
import qnext.external.services.sphoto.album.image.Album;
import qnext.external.services.sphoto.thumbnail.view.ThumbnailSettings;
import qnext.external.services.sphoto.album.ui.settings.drm.DrmSettings;
import qnext.external.services.sphoto.album.AlbumItemCollection;

public class AlbumConfiguration extends XmlSerializable
{
	private Album albumSettings;
	private ThumbnailSettings guiSettings;
	/**
	 * This field is transient and writeTo does not write it, so it must be set through
	 * setDrmSettings before update or clone.
	 */
	transient private DrmSettings drmSettings;

	private java.lang.String zoneSearchId;

	public static final String CONFIGURATION_TAG = "Configuration";
	public static final String ZONE_SEARCH_TAG = "ZoneSearch";

	protected final static String ID_ATTR = "id";

	public AlbumConfiguration()
	{
		albumSettings = new Album();
		guiSettings = new ThumbnailSettings();
	}

	public void setDrmSettings(final DrmSettings drmSettings)
	{
		this.drmSettings = drmSettings;
	}

	public void setAlbumSettings(final Album albumSettings)
	{
		// Each album stored here gets a new root DataRecord as its settings, and this also happens
		// after mergeAlbums rebuilds the tree.
		albumSettings.setSettings(new DataRecord(RootNode.ROOT_INFO));
		this.albumSettings = albumSettings;
	}

	/**
	 * Leaves all settings null; readFrom, writeTo, toString and update need them set before use.
	 */
	public AlbumConfiguration(final Object notUsed)
	{
	}

	public Album getAlbumSettings()
	{
		return albumSettings;
	}

	public ThumbnailSettings getGuiSettings()
	{
		return guiSettings;
	}

	public DrmSettings getDrmSettings()
	{
		return drmSettings;
	}

    public void moveItems(AlbumConfiguration source,
                          AlbumItemCollection toMove,
                          AlbumItemCollection descendants)
    {
        getAlbumSettings().mergeWith(source.getAlbumSettings(), toMove, descendants);
    }

	public String getZoneSearchId()
	{
		return zoneSearchId;
	}

	private void ensureZoneSearchId()
	{
		// Null and empty both count as missing. Once set, the id is kept, so repeated writes reuse
		// it.
		if(null == zoneSearchId || 0 == zoneSearchId.length())
		{
			// none from file
			zoneSearchId = DuidGenerator.generate().toString();
		}
	}

	@Override
	public String toString()
	{
		final String line1 = albumSettings.toString();
		// The album text comes first, followed by the marker <Rest> and then the view settings as
		// XML.
		final String line2 = "<Rest>" + new XmlWriter().toXml(guiSettings);

		return line1 + line2;
	}

	public void update(boolean isStore)
	{
		guiSettings.update(isStore);
		drmSettings.update(isStore);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		final AlbumConfiguration clone = (AlbumConfiguration) super.clone();
		// Null parts are first filled with defaults on this object itself, not only on the copy.
		if(null == guiSettings)
		{
			guiSettings = new ThumbnailSettings();
		}

		clone.guiSettings = (ThumbnailSettings) guiSettings.clone();
		clone.drmSettings = (DrmSettings) drmSettings.clone();

		if(null == albumSettings)
		{
			albumSettings = new Album();
		}

		clone.albumSettings = (Album) albumSettings.clone();
		clone.zoneSearchId = zoneSearchId;
		return clone;
	}

	public void readFrom( Element packElement)
	{
		// Only the first element of each name is used, and getElementsByTagName searches all
		// descendants, not just direct children.
		final Element albumElement = (Element) packElement.getElementsByTagName("Album").item(0);
		albumSettings.readXml(albumElement);

		mergeAlbums();

		final Element guiElement = (Element) packElement.getElementsByTagName("GuiConfiguration").item(0);
		guiSettings.loadFromXml(guiElement);

		final Element zoneSearchElement = (Element) packElement.getElementsByTagName(ZONE_SEARCH_TAG).item(0);
		if(null != zoneSearchElement)
		{
			// An element without an id attribute reads as empty, and ensureZoneSearchId then
			// replaces it with a generated id.
			zoneSearchId = zoneSearchElement.getAttribute(ID_ATTR);
		}

		ensureZoneSearchId();
	}

	/**
	 *
	 * @param packElement Root
	 */
	public void writeTo( Element packElement)
	{
		final Element albumElement = XmlUtils.addChild(packElement, "Album");
		albumSettings.writeXml(albumElement);

		final Element guiElement = XmlUtils.addChild(packElement, "GuiConfiguration");
		guiSettings.saveToXml(guiElement);

		final Element zoneSearchTag = XmlUtils.addChild(packElement, ZONE_SEARCH_TAG);
		ensureZoneSearchId();

		zoneSearchTag.setAttribute(ID_ATTR, zoneSearchId);
	}

	/**
	 * Moves the photos of all sub-albums into the first one.
	 */
	private void mergeAlbums()
	{
		// Example: sub-albums A, B and C leave one root album holding only A, which now has the
		// photos of all three. With one sub-album or none, nothing changes.
		final List albumList = getAlbumSettings().getSubAlbums();

		if(1 < albumList.size())
		{
			final Iterator iterator = albumList.iterator();
			Album mergingAlbum = (Album) iterator.next();

			while(iterator.hasNext())
			{
				final Album additionalAlbum = (Album) iterator.next();
				mergingAlbum.addPhotos(additionalAlbum.getPhotos());
			}

			albumSettings = new Album();
			albumSettings.addItem(mergingAlbum);

			// propagate the change
			setAlbumSettings(albumSettings);
		}
	}

}
