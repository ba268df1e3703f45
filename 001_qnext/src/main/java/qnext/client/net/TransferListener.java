/*
 * Callbacks for upload progress totals and received reply chunks with their lengths.
 */
package qnext.client.net;

public interface TransferListener {
    boolean onProgress(long bytesRead);
    boolean onData(byte[] data, long bytesRead);
}
