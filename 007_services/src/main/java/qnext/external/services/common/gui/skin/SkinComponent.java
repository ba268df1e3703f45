package qnext.external.services.common.gui.skin;

import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;

import java.util.Hashtable;

import javax.swing.Icon;

import qnext.services.api.SkinAPI;

/**
 * The layout of a skinned service dialog: its ComponentSkin gives the keys of the skin window
 * (the window id is the skin's base key) and of its components, which a subclass finds in
 * bindComponents once a dialog is built on it (create). It keeps the properties that its frame
 * title shows.
 */
public abstract class SkinComponent extends SkinContainer
{
	protected ComponentSkin descriptor;
	protected ComponentSkin componentSkin;
	protected Icon icon;
	private final Hashtable properties = new Hashtable();

	protected SkinComponent()
	{
		componentSkin = getComponentSkin();
		descriptor = componentSkin;
	}

	/**
	 * The keys of the dialog's skin window and components.
	 */
	protected abstract ComponentSkin getComponentSkin();

	public ComponentSkin getSkinDescriptor()
	{
		return descriptor;
	}

	public String getWindowId()
	{
		return descriptor.getBaseKey();
	}

	/**
	 * The skin API that the dialog is built with.
	 */
	public SkinAPI getSkin()
	{
		return getSkinApi();
	}

	public SkinAPI getSkinContext()
	{
		return getSkinApi();
	}

	/**
	 * The dialog built on this layout, or null before create.
	 */
	public SkinnedDialog getFrame()
	{
		return getDialog();
	}

	/**
	 * Subclasses find their components first, then call this to load the skin resources.
	 */
	protected void bindComponents()
	{
		loadResources();
	}

	/**
	 * Loads the icon of the dialog, the skin image "[key prefix]Icon".
	 */
	protected void loadResources()
	{
		icon = Skin.findImage(descriptor.getKeyPrefix() + "Icon");
	}

	/**
	 * Puts the components of the window into the skin's state of that number: runs the skin
	 * state action "[base key]=[state]" on the dialog.
	 */
	protected void initComponents(int state)
	{
		getSkinApi().getSkin().performStateAction(getFrame(), descriptor.getBaseKey() + "=" + state);
	}

	/**
	 * The component of that name in the dialog's skin window, or null.
	 */
	protected InstanceQuery findComponent(String name)
	{
		return getFrame().getSkinContentPane().findComponent(name);
	}

	public Icon getIcon()
	{
		return icon;
	}

	/**
	 * Sets a property; returns whether its value changed. A null value removes it.
	 */
	public boolean setProperty(String key, String value)
	{
		Object old = (null == value) ? properties.remove(key) : properties.put(key, value);
		return (null == old) ? (null != value) : !old.equals(value);
	}

	public String getProperty(String key)
	{
		return (String) properties.get(key);
	}

	/**
	 * Shows the properties on the frame: its title is the skin window's title, followed by the
	 * "SubTitle" property when one is set.
	 */
	public void refresh()
	{
		SkinnedDialog frame = getFrame();
		if (null == frame)
			return;
		String title = frame.getSkinContentPane().getTitle();
		String subTitle = getProperty("SubTitle");
		if (null != subTitle && subTitle.length() > 0)
			title = (title.length() > 0) ? title + " - " + subTitle : subTitle;
		frame.setTitle(title);
	}
}
