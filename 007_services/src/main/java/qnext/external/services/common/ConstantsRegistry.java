package qnext.external.services.common;

import qnext.external.services.common.data.Tuid;

/**
 * Constants of the parts of the common layer that serve several modules. The file transfer
 * dialog carries the file share's application id ("PLFT": PLFTSRV, PLFTCLNT, PLFTCFG), under
 * which its skin keys stand.
 */
public final class ConstantsRegistry
{
	private static TuidConfig fileTransferConstants;

	private ConstantsRegistry()
	{
	}

	/**
	 * Created on first use; ComponentSkin constructors call this before their own fields are set.
	 */
	public static synchronized ConstantsProvider getFileTransferConstants()
	{
		if (null == fileTransferConstants)
			fileTransferConstants = new FileTransferConstants();
		return fileTransferConstants;
	}

	/**
	 * The file transfer dialog has no node types of its own, so its ids come from the default
	 * TUID factory.
	 */
	private static final class FileTransferConstants extends TuidConfig
	{
		public Tuid.TuidFactory getTuidFactory()
		{
			return Tuid.getFactory();
		}

		public String getAppId()
		{
			return "PLFT";
		}

		public String getName()
		{
			return "File";
		}

		protected String getModuleName()
		{
			return "FileTransfer";
		}

		public String getFolderName()
		{
			return "file";
		}

		public String getServiceId()
		{
			return "file";
		}

		public boolean isAvailable()
		{
			return true;
		}
	}
}
