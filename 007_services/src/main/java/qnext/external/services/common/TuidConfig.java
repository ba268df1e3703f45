package qnext.external.services.common;

import com.zalrelix.skin.Skin;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import qnext.external.services.common.data.Tuid;
import qnext.external.services.develop.debug.DebugLog;

/**
 * Base configuration of a service module: its TUID factory gives the node types of the service
 * their ids, and the module's constants (identifications, versions, names, flags, texts and skin
 * key prefixes) are derived from its application id and its attribute table. The attribute table
 * is the resource "qnext/external/services/" + getServiceId() + "/" + getModuleName() +
 * ".properties", with keys "category.id".
 */
public abstract class TuidConfig implements ConstantsProvider
{
	/** Attribute categories: versions (1 server, 2 client, 3 config), flags (id 1), names. */
	protected static final int CATEGORY_VERSION = 1;
	protected static final int CATEGORY_FLAGS = 2;
	protected static final int CATEGORY_NAME = 3;
	/** Icon resources by icon type, relative to the class that asks. */
	protected static final int CATEGORY_ICON = 4;
	protected static final int CATEGORY_TEXT = 5;
	/** String table keys of the module's links. */
	protected static final int CATEGORY_LINK = 6;
	/** Default location in the configuration tree, "top,left,bottom,right" (id 1). */
	protected static final int CATEGORY_LOCATION = 7;
	/** Default panel size, "width,height" (id 1). */
	protected static final int CATEGORY_PANEL_SIZE = 8;

	/** Flag of shouldNotifyClient, beside 1 main, 2 supporting, 4 instanced, 8 instanced content. */
	protected static final int FLAG_NOTIFY_CLIENT = 16;

	private Properties attributes;

	public abstract Tuid.TuidFactory getTuidFactory();

	/** The application id, e.g. "PLPHT": the root of the module's identifications and keys. */
	public abstract String getAppId();

	public abstract String getName();

	protected abstract String getModuleName();

	public abstract String getFolderName();

	public abstract String getServiceId();

	public abstract boolean isAvailable();

	/**
	 * The default size of the module's panel, "width,height" in the attribute table, or null
	 * when the module has no panel of its own.
	 */
	public Dimension getDefaultPanelSize()
	{
		String value = getAttributeValue(CATEGORY_PANEL_SIZE, 1);
		if (null == value)
			return null;
		StringTokenizer st = new StringTokenizer(value, ", ");
		try
		{
			return new Dimension(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
		}
		catch (RuntimeException e)
		{
			DebugLog.logMessage("Invalid panel size: " + value, DebugLog.LogLevel.ERROR, true);
			return null;
		}
	}

	/**
	 * The preferred size of the module's panel at a location; modules that size their panels by
	 * platform and skin override this.
	 */
	public Dimension getPreferredSize(Skin skin, int targetId, int platformCode)
	{
		return getDefaultPanelSize();
	}

	// ---------------------------------------------------------------------------------------------
	// attributes and texts

	private synchronized Properties getAttributes()
	{
		if (null == attributes)
		{
			attributes = new Properties();
			String path = "/qnext/external/services/" + getServiceId() + "/" + getModuleName() + ".properties";
			InputStream in = TuidConfig.class.getResourceAsStream(path);
			if (null == in)
			{
				DebugLog.logMessage("Missing module attributes: " + path, DebugLog.LogLevel.WARNING, false);
			}
			else
			{
				try
				{
					attributes.load(in);
				}
				catch (IOException e)
				{
					DebugLog.log(e, DebugLog.LogLevel.ERROR);
				}
				finally
				{
					try { in.close(); } catch (IOException e) { }
				}
			}
		}
		return attributes;
	}

	/**
	 * The attribute of the category with that id, or null when the module has none.
	 */
	protected String getAttributeValue(int categoryId, int id)
	{
		return getAttributes().getProperty(categoryId + "." + id);
	}

	/**
	 * The module's text of that id; a text the module lacks gives its string table key.
	 */
	public String getText(int id)
	{
		String text = getAttributeValue(CATEGORY_TEXT, id);
		return null != text ? text : "IDS_" + getCategoryKey() + "_" + id;
	}

	public String getString(int id)
	{
		return getText(id);
	}

	/**
	 * The text of that id with {0} replaced by the argument.
	 */
	public String formatText(String argument, int id)
	{
		String pattern = getAttributeValue(CATEGORY_TEXT, id);
		if (null == pattern)
			return argument;
		return MessageFormat.format(pattern, new Object[] { argument });
	}

	// ---------------------------------------------------------------------------------------------
	// ConstantsProvider

	public String getServerIdentification()
	{
		return getAppId() + "SRV";
	}

	public String getServerVersion()
	{
		return getAttributeValue(CATEGORY_VERSION, 1);
	}

	public String getClientIdentification()
	{
		return getAppId() + "CLNT";
	}

	public String getClientVersion()
	{
		return getAttributeValue(CATEGORY_VERSION, 2);
	}

	public String getConfigIdentification()
	{
		return getAppId() + "CFG";
	}

	public String getConfigVersion()
	{
		return getAttributeValue(CATEGORY_VERSION, 3);
	}

	public boolean hasFlag(int flag)
	{
		String flags = getAttributeValue(CATEGORY_FLAGS, 1);
		if (null == flags)
			return false;
		try
		{
			return (Integer.parseInt(flags.trim()) & flag) == flag;
		}
		catch (NumberFormatException e)
		{
			DebugLog.log(e, DebugLog.LogLevel.ERROR);
			return false;
		}
	}

	public String getCategoryKey()
	{
		return getAppId();
	}

	/**
	 * Name type 1 is the name, 2 the folder name and 3 the module name; other types come from the
	 * attribute table.
	 */
	public String getNameOf(int nameType)
	{
		switch (nameType)
		{
			case 1:
				return getName();
			case 2:
				return getFolderName();
			case 3:
				return getModuleName();
			default:
				return getAttributeValue(CATEGORY_NAME, nameType);
		}
	}

	/**
	 * Zero insets put the module at the bottom of the configuration tree.
	 */
	public Insets getDefaultLocation()
	{
		Insets location = new Insets(0, 0, 0, 0);
		String value = getAttributeValue(CATEGORY_LOCATION, 1);
		if (null != value)
		{
			StringTokenizer st = new StringTokenizer(value, ", ");
			try
			{
				location.top = Integer.parseInt(st.nextToken());
				location.left = Integer.parseInt(st.nextToken());
				location.bottom = Integer.parseInt(st.nextToken());
				location.right = Integer.parseInt(st.nextToken());
			}
			catch (RuntimeException e)
			{
				DebugLog.logMessage("Invalid location: " + value, DebugLog.LogLevel.ERROR, true);
			}
		}
		return location;
	}

	public Icon getIconOf(Class owner, int type)
	{
		String name = getAttributeValue(CATEGORY_ICON, type);
		URL url = (null == name) ? null : owner.getResource(name);
		return (null == url) ? null : new ImageIcon(url);
	}

	public boolean shouldNotifyClient()
	{
		return hasFlag(FLAG_NOTIFY_CLIENT);
	}

	/** The root of the module's skin keys. */
	public String getBasePath()
	{
		return getAppId();
	}

	public String getCacheKey()
	{
		return getAppId() + "Cache";
	}

	/** Prefix of the cache ids of the module's clients (prefix + peer id + zone id + client id). */
	public String getCachePrefix()
	{
		return getCacheKey() + ".";
	}

	public String getItemKeyPrefix()
	{
		return getBasePath() + ".Item.";
	}

	public String getPopupKeyPrefix()
	{
		return getBasePath() + ".Popup.";
	}

	public String getMenuBarKeyPrefix()
	{
		return getBasePath() + ".MenuBar.";
	}

	public String getMenuKeyBase()
	{
		return getBasePath() + ".Menu";
	}
}
