package qnext.external.services.common.network.filetransfer;

import qnext.services.api.CommonAPI;

/**
 * Makes the KFileTransfer of each client that asks (its own listener, transfer panel and side);
 * attach joins it to the file transfer node of the client's API.
 */
public final class FileTransferRegistry
{
	private FileTransferRegistry()
	{
	}

	/**
	 * A file transfer of its own for the client that asks.
	 */
	public static Object get()
	{
		return new KFileTransfer();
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
