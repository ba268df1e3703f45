/*
 * Holds the photo viewer's layout settings (zoom level, two splitter divider places, thumbnail
 * size and an expanded flag) and moves them between a PhotoAlbumPanel and an XML element.
 * setViewer must be called before the divider getters or update(false), since those read the
 * viewer. A divider of 32000 counts as unset: its getter then derives a place from the splitter's
 * maximum, and update(false) leaves that splitter where it is. readFromXml and writeToXml
 * round-trip the size, both dividers and the zoom, and writeTo and readFrom delegate to them.
 */
package qnext.external.services.sphoto.view3;

import org.w3c.dom.Element;

import qnext.external.services.lib.util.base.config.XmlConfigurable;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.lib.xml.dom.serial.XmlPersistable;
import qnext.external.services.sphoto.photoview.PhotoPanelConfig;
import qnext.external.services.sphoto.photoview.ZoomLevel;

public class ViewerSettings extends PhotoPanelConfig implements Disposable, XmlConfigurable, XmlPersistable
{

	public static final int DEFAULT_LEFT_DIVIDER = 32000;

	public static final int DEFAULT_RIGHT_DIVIDER = 32000;

	/**
	 * Subtracted from the bottom splitter's maximum when the left divider is unset; for example, a
	 * maximum of 800 gives 680.
	 */
	public static final int DIVIDER_OFFSET = 120;

	/**
	 * Settings key for the download location
	 */
	public static final String DOWNLOAD_LOCATION_KEY = "service.photo.download.location";

	/**
	 * Key for the GUI configuration
	 */
	public static final String VIEWER_GUI_CONFIG_KEY = "ViewerGuiConfiguration";

	protected static final String THUMB_SIZE_KEY = "thumb-size";

	protected static final String DIV_1_KEY = "div-1";

	protected static final String DIV_2_KEY = "div-2";

	protected static final String DOWNLOAD_LOCATION_NAME = "downloadLocation";

	/**
	 * Set to level 1 by the constructor; update(true) and readFromXml overwrite it.
	 */
	private ZoomLevel configuration = new ZoomLevel();

	private int leftDividerLocation = 32000;

	private int rightDividerLocation = 32000;

	private boolean expanded = true;

	private int thumbSize = 0;

	/**
	 * Transient, so it is not part of Java serialization and must be supplied through setViewer.
	 */
	private transient PhotoAlbumPanel viewer;

	public ViewerSettings()
	{
		this.configuration.setLevel(1);
	}

	public ZoomLevel getConfiguration()
	{
		return this.configuration;
	}

	public void setConfiguration(ZoomLevel configuration)
	{
		this.configuration = configuration;
	}

	public int getLeftDividerLocation()
	{
		return (32000 == leftDividerLocation ? this.viewer.getBottomSplitter().getMaximumDividerLocation()
				- DIVIDER_OFFSET : this.leftDividerLocation);
	}

	public void setLeftDividerLocation(int leftDividerLocation)
	{
		this.leftDividerLocation = leftDividerLocation;
	}

	public int getRightDividerLocation()
	{
		// An unset right divider maps to the top splitter's maximum, with no offset subtracted.
		return (32000 == rightDividerLocation ? this.viewer.getTopSplitter().getMaximumDividerLocation()
				: this.rightDividerLocation);
	}

	public void setRightDividerLocation(int rightDividerLocation)
	{
		this.rightDividerLocation = rightDividerLocation;
	}

	public boolean isExpanded()
	{
		return this.expanded;
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}

	public int getThumbSize()
	{
		return this.thumbSize;
	}

	public void setThumbSize(int thumbSize)
	{
		this.thumbSize = thumbSize;
	}

	public void update(boolean b)
	{
		// False applies the stored thumbnail size and dividers to the view (an unset divider keeps
		// the skin's place); true keeps the view's, as the viewer closes.
		if (b == false)
		{
			// This branch reads viewer and viewer.view with no null check, so setViewer must have
			// been called first.
			viewer.view.getView().restoreSelection(this.getConfiguration());
			if (DEFAULT_LEFT_DIVIDER != leftDividerLocation)
				viewer.getBottomSplitter().setDividerLocation(leftDividerLocation);
			if (DEFAULT_RIGHT_DIVIDER != rightDividerLocation)
				viewer.getTopSplitter().setDividerLocation(rightDividerLocation);
		}
		else if (null != viewer && null != viewer.view)
		{
			// Captures the live zoom level and both divider places so that writeToXml persists
			// them.
			configuration.setLevel(viewer.view.getView().getSelectionModel().getLevel());
			leftDividerLocation = viewer.getBottomSplitter().getDividerLocation();
			rightDividerLocation = viewer.getTopSplitter().getDividerLocation();
		}
	}

	public void setViewer(PhotoAlbumPanel viewer)
	{
		this.viewer = viewer;
	}

	public void destroy()
	{
		Disposer.dispose(this.configuration);
		this.viewer = null;
		this.configuration = null;
	}

	/** Reads the settings writeToXml keeps; an attribute that is absent or no number leaves its value. */
	public void readFromXml(Element element)
	{
		thumbSize = readInt(element, THUMB_SIZE_KEY, thumbSize);
		leftDividerLocation = readInt(element, DIV_1_KEY, leftDividerLocation);
		rightDividerLocation = readInt(element, DIV_2_KEY, rightDividerLocation);
		configuration.setLevel(readInt(element, "zoom", configuration.getLevel()));
	}

	private static int readInt(Element element, String name, int value)
	{
		try
		{
			// A missing attribute or non-numeric text makes parseInt throw, and the caller's
			// current value is returned instead.
			return Integer.parseInt(element.getAttribute(name));
		}
		catch (NumberFormatException e)
		{
			return value;
		}
	}

	public void writeToXml(Element element)
	{
		element.setAttribute(THUMB_SIZE_KEY, String.valueOf(thumbSize));
		element.setAttribute(DIV_1_KEY, String.valueOf(leftDividerLocation));
		element.setAttribute(DIV_2_KEY, String.valueOf(rightDividerLocation));
		// Dividers are written as stored, so an unset divider is saved as 32000 and reads back as
		// unset.
		element.setAttribute("zoom", String.valueOf(configuration.getLevel()));
	}

	/** The client's configuration keeps the settings as XML (XmlDocumentPeer). */
	public void writeTo(Element element)
	{
		writeToXml(element);
	}

	public void readFrom(Element element)
	{
		readFromXml(element);
	}

}
