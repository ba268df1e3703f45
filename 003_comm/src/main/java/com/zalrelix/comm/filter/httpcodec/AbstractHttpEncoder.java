/*
 * Shared HTTP encoding steps for subclasses: writeHeaders picks a Content-Length or a chunked
 * Transfer-Encoding header from the outgoing content's length and serialises every header into a
 * buffer, and writeBody streams that content in the matching framing. Both decide the framing by
 * the same test, a content length below zero meaning chunked, so the length must not change
 * between the two calls. Each buffer goes out through writeAndWait, which blocks until the write
 * completes or the message's remaining time runs out. A transfer listener on the content gets
 * start, per-piece and end events, and can cancel by returning true, which raises
 * CancelledTransferException.
 */
package com.zalrelix.comm.filter.httpcodec;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.IFutureWrite;
import com.zalrelix.comm.filter.codec.ProtocolEncoder;
import com.zalrelix.comm.filter.codec.WriteBufferCodec;
import com.zalrelix.comm.http.AbstractHttpMessage;
import com.zalrelix.comm.http.CancelledTransferException;
import com.zalrelix.comm.http.HttpResponse;
import com.zalrelix.comm.http.IHttpRequest;
import com.zalrelix.comm.http.IHttpResponse;
import com.zalrelix.comm.http.content.IHttpContentOut;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.comm.util.NameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

abstract class AbstractHttpEncoder extends ProtocolEncoder {
	/**
	 * Read once when the class loads, so a later change of the "HttpEnc" log level does not turn
	 * chunk tracing on or off.
	 */
	private static final boolean traceEnabled = CommLogger.getLogger().canLogInfo("HttpEnc");
	protected static final byte[] CRLF = new byte[] { '\r', '\n' };

    protected void writeHeaders(AbstractHttpMessage response, ByteBuffer buf, CharsetEncoder encoder) throws Exception {
    	IHttpContentOut contentOut = null;
    	if(response instanceof IHttpRequest){	// a request and a response each carry their own content
    		contentOut = ((IHttpRequest) response).getContentOut();
    	}else{
    		// Any message that is not an IHttpRequest is cast to HttpResponse, so other message
    		// types fail here with ClassCastException.
    		contentOut = ((HttpResponse)response).getContentOut();
    	}
    	// Add Content-Length or Transfer-Encoding header depending
		// on data source availability. If stream length is already
		// known the Content-Length header is added, otherwise we
		// don't know content length, so we need to use chunked
		// transfer encoding
		response.removeHeader("Content-Length");
		response.removeHeader("Transfer-Encoding");
    	// A known length of zero still counts and yields "Content-Length: 0"; only a negative
    	// length switches to chunked.
    	if (null != contentOut) {
    		if(contentOut.getContentLength() >= 0) {
				response.setHeader("Content-Length", String.valueOf(contentOut.getContentLength()));
			} else {
				response.setHeader("Transfer-Encoding", "chunked");
			}
		}
    	else {
			// With no content at all, the content headers go too, so a bodiless message carries
			// none of the four.
			response.removeHeader("Content-Type");
			response.removeHeader("Content-Encoding");
			// Existing Content-Length and Transfer-Encoding header would have been removed already
		}

    	// Each header becomes "Name: value" plus CRLF, e.g. "Host: h" CRLF; the blank line ending
    	// the header block is left to the caller.
    	for (NameValuePair h : response.getHeaders()) {
			String name = h.getName();
			String value = h.getValue();
			buf.putString(name, encoder);
			buf.putString(": ", encoder);
			buf.putString(value, encoder);
			buf.put(CRLF); // CR LF
		}
	}

	// Writes the buffer and waits until it is written or the remaining time of the message runs out
	protected final void writeAndWait(WriteBufferCodec buf, ByteBuffer bbuf, AbstractHttpMessage mes) throws SocketTimeoutException {
		buf.write(bbuf);
		IFutureWrite future = buf.getWriteFuture();
    	long timeout = mes.getRemainingTime();

		if (null != future) {
			// The wait is skipped when the write already finished or no time is left; with no
			// future the method returns right after queuing the buffer.
			if (!future.isWritten() && timeout > 0) {
				future.join(timeout);
			}
		}

		if (null != future && !future.isWritten()) {
			mes.getRemainingTime();
		}

	}

	protected void writeBody(HttpResponse response, WriteBufferCodec out, CharsetEncoder encoder)
																				    throws IOException {
		IHttpContentOut cont = response.getContentOut();
		if ( cont == null )
			return;

		try {
			int pcs = cont.getPreferredChunkSize();
			// A preferred chunk size of zero or less falls back to 8196 bytes per read.
			pcs = pcs > 0 ? pcs : 8196;

			IListenerTransfer listener = cont.getListenerTransfer();
			InputStream is = cont.createInStream();
			boolean writeLength = false;
			long contentLength = cont.getContentLength();

			// unknown content length: chunked transfer encoding is used
			if (contentLength < 0) {
				writeLength = true;
			}

			int fileSent = 0;
			long remaining;

			// With a length of 20000 and 8196-byte pieces the reads ask for 8196, 8196 and 3608
			// bytes; remaining advances by the bytes actually read, which may be fewer than asked.
			for (remaining = 0L; remaining < contentLength || writeLength; remaining += fileSent) {

				// The start event fires only while nothing has been sent; a true reply sends a
				// cancel event at offset 0 and aborts.
				if (remaining == 0L) {
					if (null != listener) {
						if (listener.transferProgress(new EventTransferProgress(
								contentLength))) {
							listener.transferProgress(new EventTransferProgress(
									true,
									0L,
									contentLength));
							throw new CancelledTransferException(
									"Cancelled upload for " + response);
						}
					}
				}

				// read the file
				// for data longer that 2^32 bytes
				long bytesToRead = Math.min(pcs, contentLength - remaining);
				if (writeLength) {
					bytesToRead = pcs;
				}
				// bytesToRead never exceeds pcs, so the int cast cannot overflow even for content
				// longer than an int can count.
				byte[] temp_data = new byte[(int) bytesToRead];
				fileSent = is.read(temp_data);
				// End of stream leaves the loop through break, so remaining is not advanced by the
				// -1.
				if (fileSent == -1) {
					break;
				}

				ByteBuffer bbuf = null;

				if (writeLength) {

					// Chunk
					String slen = Integer.toHexString(fileSent);
					bbuf = ByteBuffer.allocate(fileSent + slen.length() + 2);
					bbuf.setAutoExpand(true);

					bbuf.putString(slen, encoder);
					bbuf.put(CRLF);
					bbuf.put(temp_data, 0, fileSent);
					bbuf.put(CRLF);
					bbuf.flip();

				} else {
					// Known-length content is sent raw, wrapped over only the fileSent bytes that
					// were read.
					bbuf = ByteBuffer.wrap(temp_data, 0, fileSent);

				}

				writeAndWait(out, bbuf, response);
				response.markStartTime();

				if (traceEnabled) {

					CharsetDecoder decoder = null;
					try {
						// The buffer is decoded through a duplicate so logging does not move its
						// position; content that is not valid UTF-8 is skipped silently.
						decoder = Charset.forName("UTF-8").newDecoder();
						CommLogger.getLogger().traceInfo("HttpEnc",
								"Sent chunk:" + bbuf.duplicate().getString(decoder));
					} catch (CharacterCodingException ce) {
						// continue
					}

				}

				if (null != listener) {
					// The per-piece event carries the piece size, the total sent so far and the
					// expected total; a true reply cancels the same way as at the start.
					if (listener.transferProgress(new EventTransferProgress(
							EventTransferProgress.State.InProgress,
							fileSent,
							fileSent + remaining,
							contentLength))) {
						listener.transferProgress(new EventTransferProgress(
								true,
								fileSent + remaining,
								contentLength));
						throw new CancelledTransferException("Cancelled upload for " + response);
					}
				}

			}

			// Chunked bodies end with a zero-size chunk and an empty trailer, i.e. "0" CRLF CRLF.
			if (writeLength) {
				String slen = Integer.toHexString(0);
				ByteBuffer bbuf = ByteBuffer.allocate(slen.length() + 2);
				bbuf.setAutoExpand(true);
				bbuf.putString(slen, encoder);
				bbuf.put(CRLF);
				bbuf.put(CRLF);
				bbuf.flip();
				writeAndWait(out, bbuf, response);
				response.markStartTime();
			}

			// The final event reports the total bytes sent, which is below contentLength if the
			// stream ended early.
			if (null != listener) {
				listener.transferProgress(new EventTransferProgress(
						false,
						remaining,
						contentLength));
			}
		} finally {
			// Disposal runs on normal completion, on cancellation and on I/O errors alike.
			cont.dispose();
		}

	}
}
