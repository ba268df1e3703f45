/*
 * Derives the skin property names a SkinResourceComponent reads. The description, title and
 * display-name keys add a fixed suffix to the key prefix, and the config tree icon key joins the
 * menu item key, "CfgTree." and the skin name. With a prefix "Mail." the title key is
 * "Mail.Title".
 */
package qnext.external.services.common.gui.config.base;

import qnext.external.services.common.gui.skin.ComponentSkin;

public abstract class SkinResourceKeys extends ComponentSkin
{
	// ///////////////////////////////////////////////////////////////////////////
	// instance data
	// ///////////////////////////////////////////////////////////////////////////

	public final String descriptionKey;
	public final String titleKey;
	public final String displayNameKey;
	public final String cfgTreeKey;

	// ///////////////////////////////////////////////////////////////////////////
	// construction
	// ///////////////////////////////////////////////////////////////////////////

	protected SkinResourceKeys()
	{
		super(1);
		descriptionKey = getKeyPrefix() + "Description";
		titleKey = getKeyPrefix() + "Title";
		displayNameKey = getKeyPrefix() + "DisplayName";
		cfgTreeKey = getMenuItemKey() + "CfgTree." + getSkinName();
	}
}
