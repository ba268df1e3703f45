package qnext.external.services.common.network.filetransfer;

import qnext.services.api.CommonAPI;

/**
 * Holds the one KFileTransfer that the services of the program share; it is made on first use
 * and joined to the file transfer node of an API by attach.
 */
public final class FileTransferRegistry
{
	private static KFileTransfer transfer;

	private FileTransferRegistry()
	{
	}

	/**
	 * The shared file transfer.
	 */
	public static synchronized Object get()
	{
		if (null == transfer)
			transfer = new KFileTransfer();
		return transfer;
	}

	public static Object getTransfer()
	{
		return get();
	}

	/**
	 * Joins the file transfer to the "File Transfer" node of the API; false when the API has no
	 * such node.
	 */
	public static boolean attach(Object fileTransfer, CommonAPI api)
	{
		return ((KFileTransfer) fileTransfer).init(api);
	}
}
