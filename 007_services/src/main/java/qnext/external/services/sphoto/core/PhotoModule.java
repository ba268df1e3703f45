/*
 * Supplies the photo service's configuration as one lazily created shared instance: fixed
 * identifiers and folder names, text and attribute overrides, and panel sizes picked by platform
 * code. Preferred sizes start from a per-platform default that skin properties may replace. A
 * node-type-to-id factory is built on first request and kept until destroy disposes it and clears
 * it, so the next request builds a new one.
 */
package qnext.external.services.sphoto.core;

import com.zalrelix.skin.Skin;

import java.awt.Dimension;

import qnext.external.services.common.TuidConfig;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.gui.skin.SkinHelper;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.sphoto.pyramid.node.BinaryTile;
import qnext.external.services.sphoto.pyramid.node.ImageRectUniTile;
import qnext.external.services.sphoto.pyramid.node.TileContainer;
import qnext.external.services.sphoto.photoview.PhotoPanelConfig;

public class PhotoModule extends TuidConfig implements Disposable
{
	private static final String CONFIG_PROPERTIES_FILE = "PhotoShare.Config.Properties";

	/**
	 * The default size for platform codes other than 1 and 2, and the fallback passed to the skin
	 * lookup.
	 */
	public final static Dimension DEFAULT_DIMENSION = 
		new Dimension(570, 425);

	public final static Dimension MEDIUM_DIMENSION = 
		new Dimension(560, 390);

	public final static Dimension MAX_DIMENSION = 
		new Dimension(2048, 2048);

	public final static String JPEG_EXTENSION = "jpg";

	/**
	 * Created on the first getInstance call and kept for the life of the class.
	 */
	private static PhotoModule instance = null;

	/**
	 * Built by getTuidFactory and cleared by destroy; both guard it with this object's lock.
	 */
	private Tuid.TuidFactory cache = null;

	private PhotoModule()
	{
		super();
	}

	/**
	 * The method is synchronized on the class, so concurrent first calls still create only one
	 * instance.
	 */
	public static synchronized TuidConfig getInstance()
	{
		if (null == instance)
			instance = new PhotoModule();

		return instance;
	}

	@Override
	public String getAppId()
	{
		return "PLPHT";
	}

	@Override
	public String getName()
	{
		return "Photo";
	}

	@Override
	protected String getModuleName()
	{
		return "Photos";
	}

	@Override
	public String getText(int id)
	{
		// Only id 6 gets the service name substituted; every other id is resolved by the
		// superclass.
		if (id == 6)
			return formatText("Photo", id);

		return super.getText(id);
	}

	@Override
	public Dimension getPreferredSize(Skin skin, int targetId, int platformCode)
	{
		Dimension result;

		// Platform code 2 gives 2048x2048, code 1 gives 560x390, and any other code gives 570x425.
		if (platformCode == 2)
			result = MAX_DIMENSION;
		else if (platformCode == 1)
			result = MEDIUM_DIMENSION;
		else
			result = DEFAULT_DIMENSION;

		// Only target 1 consults the skin. Any other target is logged as an error and gets the
		// platform default unchanged, so platform 1 with target 3 returns 560x390.
		if (targetId == 1)
			result = SkinHelper.getDimension(skin, CONFIG_PROPERTIES_FILE, platformCode, result);
		else
			qnext.external.services.develop.debug.DebugLog.logMessage(
				"Invalid location id: " + targetId, qnext.external.services.develop.debug.DebugLog.LogLevel.ERROR, true);

		return result;
	}

	@Override
	public String getFolderName() {
		return "photo";
	}

	@Override
	public String getServiceId()
	{
		return "sphoto";
	}

	@Override
	protected String getAttributeValue(int categoryId, int id)
	{
		String result;

		// Only the pair category 6, id 1 is overridden; the order of the two arguments matters.
		if (id == 1 && categoryId == 6)
			result = "URLHPS";
		else
			result = super.getAttributeValue(categoryId, id);

		return result;
	}

	private static class ResourceIdResolver extends Tuid.TuidFactory
	{
		private ResourceIdResolver(String f)
		{
			super(f);
		}

		@Override
		protected int idFor(AbstractNode o)
		{
			int result;

			// The instanceof tests run in order and the first match wins, so a node type that
			// extends more than one listed class gets the id of the earlier test.
			if (o instanceof BinaryTile)
				result = 2092925106;
			else if (o instanceof TileContainer)
				result = 2091974856;
			else if (o instanceof ImageRectUniTile)
				result = 2097103070;
			else if (o instanceof qnext.external.services.sphoto.core.pyramid.node.AlbumNode)
				result = 2096988360;
			else
				result = super.idFor(o);

			return result;
		}
	}

	@Override
	public Tuid.TuidFactory getTuidFactory()
	{
		synchronized(this)
		{
			// Creation happens under the lock so two threads cannot each build a factory, but the
			// field is read again after the lock is released.
			if (null == cache)
				cache = new ResourceIdResolver(getAppId());
		}
		return cache;
	}

	public void destroy()
	{
		synchronized(this)
		{
			Disposer.dispose(cache);
			// Clearing the field after disposal makes the next getTuidFactory call build a fresh
			// resolver.
			cache = null;
		}
	}

	@Override
	public boolean isAvailable()
	{
		return true;
	}

	@Override
	public Dimension getDefaultPanelSize()
	{
		return PhotoPanelConfig.DEFAULT_SIZE;
	}
}
