package qnext.external.services.common.data.send.transfer;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.meta.TransferMetadata;
import qnext.external.services.common.network.filetransfer.TransferInfo;
import qnext.external.services.lib.files.paths.tags.Resolution;

/**
 * Takes part in the file transfers of data items: it may redirect a download before it starts,
 * and follows its progress to the end.
 */
public interface TransferProcessorListener {
	/**
	 * The local path the item is to be received into instead of toResolve; null leaves the path
	 * as it is.
	 */
	public Resolution prepareDownload(Duid duid, String toResolve, TransferMetadata meta);

	/**
	 * The file to send for an item whose file is source: source itself, a copy made from it for
	 * the request, or null when the file may not be sent.
	 */
	public Resolution prepareSend(Duid duid, String source, TransferMetadata meta);

	public void onTransferComplete(TransferInfo transferInfo);

	public void onTransferAborted(TransferInfo transferInfo);

	public void onProgress(TransferInfo transferInfo, boolean isResuming);

	/**
	 * Whether an interrupted transfer may go on where it stopped.
	 */
	public boolean isResumable(TransferInfo transferInfo);
}
