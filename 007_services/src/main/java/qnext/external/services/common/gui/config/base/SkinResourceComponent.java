/*
 * Loads a skinned component's icon and its display name, description and title from the skin,
 * using the keys of its SkinResourceKeys descriptor, and hands them out through getters. Settings
 * are read and written through a BaseAPI that setSettingsApi must supply before getValue, setValue
 * or saveSettings is used. State changes go to the skin as key=value action text. Lookup failures
 * are logged instead of thrown, so any getter may return null.
 */
package qnext.external.services.common.gui.config.base;

import com.zalrelix.skin.Skin;

import javax.swing.ImageIcon;

import qnext.external.services.common.gui.skin.SkinComponent;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.develop.debug.DebugLog.LogLevel;
import qnext.services.api.BaseAPI;

public abstract class SkinResourceComponent extends SkinComponent
{
	// ///////////////////////////////////////////////////////////////////////////
	// instance data
	// ///////////////////////////////////////////////////////////////////////////

	protected SkinResourceKeys descriptor;

	private ImageIcon icon;
	private String displayName;
	private String description;
	private String title;
	private BaseAPI settingsApi;

	// ///////////////////////////////////////////////////////////////////////////
	// helper functions
	// ///////////////////////////////////////////////////////////////////////////

	public static String nonEmptyOrNull(String str)
	{
		// Null, the empty string and the literal text null in any letter case all count as absent;
		// for example "Null" gives null while "Help" is returned unchanged.
		if (null == str || 0 == str.length() || str.equalsIgnoreCase("null"))
			return null;
		return str;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// construction
	// ///////////////////////////////////////////////////////////////////////////

	protected SkinResourceComponent()
	{
		// The cast needs the descriptor built by the superclass to be a SkinResourceKeys; any
		// other kind makes construction fail with a ClassCastException.
		descriptor = (SkinResourceKeys) super.descriptor;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// SkinComponent
	// ///////////////////////////////////////////////////////////////////////////

	@Override
	protected void loadResources()
	{
		// The superclass loads first. All lookups share one try block, so if one throws, the
		// fields after it keep their earlier values, which are null on the first load.
		super.loadResources();
		try
		{
			icon = Skin.findImage(descriptor.cfgTreeKey);
			Skin skin = getSkinContext().getSkin();
			displayName = nonEmptyOrNull(skin.getProperty(descriptor.displayNameKey));
			description = nonEmptyOrNull(skin.getProperty(descriptor.descriptionKey));
			title = nonEmptyOrNull(skin.getProperty(descriptor.titleKey));
		}
		catch (Exception e)
		{
			DebugLog.logException(e, LogLevel.WARNING);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// SkinResourceComponent
	// ///////////////////////////////////////////////////////////////////////////

	public ImageIcon getIcon()
	{
		return icon;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getDescription()
	{
		return description;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * The plug-in API whose persistent instance data holds the component's settings.
	 */
	public void setSettingsApi(BaseAPI settingsApi)
	{
		this.settingsApi = settingsApi;
	}

	/**
	 * The stored setting of that key, or null.
	 */
	public String getValue(String key)
	{
		// Throws NullPointerException until setSettingsApi has supplied an API; a stored value
		// that is not a String comes back as its toString text.
		Object value = settingsApi.getInstanceData(key);
		return (null == value) ? null : value.toString();
	}

	public void setValue(String key, String value)
	{
		settingsApi.setInstanceData(key, value, true);
	}

	/**
	 * Writes the settings out.
	 */
	public void saveSettings()
	{
		settingsApi.saveInstanceData();
	}

	protected void fireStateBoolean(String state, boolean flag)
	{
		fireStateAction(state, String.valueOf(flag));
	}

	protected void fireStateAction(String state, String action)
	{
		// Joins the descriptor's base key, the state name and the value; a base key "Cfg.", state
		// "Open" and flag true from fireStateBoolean give "Cfg.Open=true". A failure is logged at
		// error level and not rethrown.
		String stateAction = getSkinDescriptor().getBaseKey() + state + "=" + action;
		Skin skin = getSkinContext().getSkin();
		try
		{
			skin.performStateAction(stateAction);
		}
		catch (Exception e)
		{
			DebugLog.logMessage("Exception:" + e + e.getMessage() + "when try to fire state: " + stateAction + ":",
					LogLevel.ERROR, false);
			DebugLog.logException(e, LogLevel.ERROR);
		}
	}
}
