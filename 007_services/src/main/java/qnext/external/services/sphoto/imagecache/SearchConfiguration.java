/*
 * Two search flags, whether album names and whether image names are included, both true by
 * default. They are stored as XML attributes and tracked by a changed flag that the setters raise
 * only on a real change.
 */
package qnext.external.services.sphoto.imagecache;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import qnext.external.services.lib.util.base.xml.XmlStorable;
import qnext.external.services.lib.util.base.xml.XmlUtils;

/**
 * qnext.external.services.sphoto.imagecache.SearchConfiguration
 */
public class SearchConfiguration implements Serializable, Cloneable, XmlStorable
{
	/**
	 * Transient, and readXml does not touch it, so loading never marks the configuration changed.
	 */
	private transient boolean changed = false;

	private boolean includeAlbumNames = true;
	private boolean includeImageNames = true;

	public static final String TAG_NAME = "SearchConfiguration";
	public static final String ATTR_INCLUDE_ALBUM_NAMES = "include-album-names";
	public static final String ATTR_INCLUDE_IMAGE_NAMES = "include-image-names";

	public boolean isIncludeAlbumNames()
	{
		return includeAlbumNames;
	}

	public void setIncludeAlbumNames(final boolean includeAlbumNames)
	{
		if (this.includeAlbumNames != includeAlbumNames) {
			changed = true;
			this.includeAlbumNames = includeAlbumNames;
		}
	}

	public boolean isIncludeImageNames()
	{
		return includeImageNames;
	}

	public void setIncludeImageNames(final boolean includeImageNames)
	{
		if (this.includeImageNames != includeImageNames) {
			changed = true;
			this.includeImageNames = includeImageNames;
		}
	}

	public boolean isChanged()
	{
		return changed;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		final SearchConfiguration clone = (SearchConfiguration) super.clone();
		// super.clone already copied both flags and changed, so these setters see equal values and
		// the copy keeps the original's changed state.
		clone.setIncludeAlbumNames(isIncludeAlbumNames());
		clone.setIncludeImageNames(isIncludeImageNames());
		return clone;
	}

	public void readXml(Element packElement)
	{
		final NamedNodeMap attributeMap = packElement.getAttributes();

		// A missing attribute reads as true.
		includeAlbumNames = XmlUtils.getBoolean(attributeMap, ATTR_INCLUDE_ALBUM_NAMES, true);
		includeImageNames = XmlUtils.getBoolean(attributeMap, ATTR_INCLUDE_IMAGE_NAMES, true);
	}

	public void writeXml(Element packElement)
	{
		// Only false values are written; a true value is left out and reads back as true.
		if (!includeAlbumNames) {
			packElement.setAttribute(ATTR_INCLUDE_ALBUM_NAMES, Boolean.toString(includeAlbumNames));
		}

		if (!includeImageNames) {
			packElement.setAttribute(ATTR_INCLUDE_IMAGE_NAMES, Boolean.toString(includeImageNames));
		}
	}
}
