/*
 * Callback contract with three methods; the four status codes are the plain values 0 to 3, not bit
 * flags.
 */
package qnext.client.internal;

public interface URLByteListener {

	public final static int STATUS_CONNECTING = 0x00;
	public final static int STATUS_COMPLETE = 0x01;
	public final static int STATUS_ERROR = 0x02;
	public final static int STATUS_ABORT = 0x03;

	public void setStatus(int status);
	public void bytesIn(byte[] buf, long length);
	public boolean getContinue();

}
