/*
 * Base for skin key sets. At construction it builds a base key from a type-specific prefix plus
 * the subclass's skin name, and a key prefix with a trailing dot to which subclasses append widget
 * suffixes.
 */
package qnext.external.services.common.gui.skin;

import qnext.external.services.common.ConstantsProvider;

public abstract class ComponentSkin extends SkinBinding
{
	// Public for all components to reference...
	public static final int TYPE_MENUBAR	= 0x01;
	public static final int TYPE_POPUP		= 0x02;
	public static final int TYPE_ITEM		= 0x03;

	// Mappings for the Skin Key...
	private static final String MENU_ITEM_PREFIX	= "MenuItem.";

	private final int type;
	private final String baseKey;
	private final String keyPrefix;
	private final String menuItemKey;


	/**
	 * Calls the overridable getSkinSettings and getSkinName while the subclass is not yet
	 * initialised.
	 */
	protected ComponentSkin( int type )
	{
		super();

		this.type = type;

		// Popup and menu bar types get their own prefixes; any other value, including TYPE_ITEM,
		// falls through to the item prefix.
		if ( ComponentSkin.TYPE_POPUP == this.type )
		{
			this.baseKey = this.getSkinSettings().getPopupKeyPrefix() + this.getSkinName();
		}
		else if ( ComponentSkin.TYPE_MENUBAR == this.type )
		{
			this.baseKey = this.getSkinSettings().getMenuBarKeyPrefix() + this.getSkinName();
		}
		else
		{
			// TYPE_ITEM is default...
			this.baseKey = this.getSkinSettings().getItemKeyPrefix() + this.getSkinName();
		}

		this.keyPrefix = this.baseKey + ".";
		// Does not depend on type or skin name: it is the menu key base followed by ".MenuItem.".
		this.menuItemKey = this.getSkinSettings().getMenuKeyBase() + "." + MENU_ITEM_PREFIX;
	}


	public String getBaseKey()
	{
		return this.baseKey;
	}


	public String getKeyPrefix()
	{
		return this.keyPrefix;
	}


	protected String getSkinName()
	{
		return "";
	}


	protected String getMenuItemKey()
	{
		return this.menuItemKey;
	}


	protected abstract ConstantsProvider getSkinSettings();
}
