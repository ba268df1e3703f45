/*
 * Holds the full skin keys of the file transfer dialog's widgets in one lazily created shared
 * instance. Each key is the item prefix from the file transfer constants, then
 * "FileTransferDialog.", then the widget's own suffix. The layout uses these keys to look up every
 * widget by name.
 */
package qnext.external.services.common.gui.filetransferdialog.layout;

import qnext.external.services.common.ConstantsProvider;
import qnext.external.services.common.ConstantsRegistry;
import qnext.external.services.common.gui.skin.ComponentSkin;

/*
* Skin keys of the file transfer dialog.
*/
public class FileTransferSkin extends ComponentSkin
{
	/**
	 * These initializers run after the ComponentSkin constructor, so getKeyPrefix() already
	 * returns the finished prefix here.
	 */
	public final String panelLayout = getKeyPrefix() + "Panel.FtpLayout";
	public final String titleLabel = getKeyPrefix() + "Label.Title";
	public final String removeButton = getKeyPrefix() + "Button.Remove";
	public final String pauseButton = getKeyPrefix() + "Button.Pause";
	public final String viewButton = getKeyPrefix() + "Button.View";
	public final String exploreButton = getKeyPrefix() + "Button.Explore";
	public final String optionsButton = getKeyPrefix() + "Button.Options";
	public final String addButton = getKeyPrefix() + "Button.Add";

	private static FileTransferSkin instance;

	public static final boolean enabledFlag = true;

	public final String acceptButton = getKeyPrefix() + "Button.Accept";
	public final String closeButton = getKeyPrefix() + "Button.Close";
	public final String autoAcceptCheckBox = getKeyPrefix() + "CheckBox.AutoAccept";
	public final String filesTable = getKeyPrefix() + "Table.Files";
	public final String fileIcon = getKeyPrefix() + "Icon.File";
	public final String downloadFolderButton = getKeyPrefix() + "Button.DownloadFolder";
	public final String selectFolderButton = getKeyPrefix() + "Button.Select.DownloadFolder";
	public final String resetFolderButton = getKeyPrefix() + "Button.Reset.DownloadFolder";


	/**
	 * Private so that getInstance is the only way to get an instance; the item type selects the
	 * item key prefix.
	 */
	private FileTransferSkin()
	{
		super( ComponentSkin.TYPE_ITEM );
	}


	/**
	 * Synchronized so that concurrent first calls still create just one instance.
	 */
	public static synchronized FileTransferSkin getInstance()
	{
		if ( null == instance )
		{
			instance = new FileTransferSkin();
		}

		return instance;
	}


	/**
	 * Called from the ComponentSkin constructor before this class's fields are set, so it must not
	 * rely on instance state; the same holds for getSkinName below.
	 */
	@Override // ComponentSkin
	protected ConstantsProvider getSkinSettings()
	{
		return ConstantsRegistry.getFileTransferConstants();
	}


	@Override // ComponentSkin
	protected String getSkinName()
	{
		return "FileTransferDialog";
	}
}
