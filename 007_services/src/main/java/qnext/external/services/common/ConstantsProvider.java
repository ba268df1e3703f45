package qnext.external.services.common;

import java.awt.Insets;

import javax.swing.Icon;

/**
 * The constants of a service module: identifications and versions of its parts, its names, flags
 * and skin key prefixes.
 */
public interface ConstantsProvider
{
	public String getServerIdentification();

	public String getServerVersion();

	public String getClientIdentification();

	public String getClientVersion();

	public String getConfigIdentification();

	public String getConfigVersion();

	/**
	 * Flags: 1 main service, 2 supporting service, 4 instanced, 8 instanced content.
	 */
	public boolean hasFlag(int flag);

	/**
	 * The category part of the module's string table keys ("IDS_" + key + "_" + id).
	 */
	public String getCategoryKey();

	public String getNameOf(int nameType);

	public Insets getDefaultLocation();

	public Icon getIconOf(Class owner, int type);

	/**
	 * Whether a client waits for new nodes to be set up before it is told of them.
	 */
	public boolean shouldNotifyClient();

	public String getCacheKey();

	public String getCachePrefix();

	public String getItemKeyPrefix();

	public String getPopupKeyPrefix();

	public String getMenuBarKeyPrefix();

	public String getMenuKeyBase();
}
