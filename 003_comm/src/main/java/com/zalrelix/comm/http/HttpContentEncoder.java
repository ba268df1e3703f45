package com.zalrelix.comm.http;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.http.content.HttpContentOutChunk;
import com.zalrelix.comm.http.content.HttpContentOutMultiPartFormData;
import com.zalrelix.comm.http.content.HttpContentOutPart;
import com.zalrelix.comm.http.content.IHttpContentOut;
import com.zalrelix.comm.http.content.IHttpTransferType;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.comm.util.NameValuePair;
import com.zalrelix.commonutil.data.base.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Turns an HTTP message's headers and body into ByteBuffers and hands them to a BufferSink.
 * writeHeaders first fixes the framing headers from the content source: Content-Length for a known
 * length, chunked Transfer-Encoding for a negative one, neither when there is no body. It then
 * writes the header lines. writeBody then streams either a multipart form, part by part between
 * boundaries, or a single content source. Streaming reads the source's InputStream in blocks and
 * wraps each block as a chunk when the length is unknown. It reports progress to the content's
 * transfer listener, which can cancel, and disposes the source at the end.
 */
abstract public class HttpContentEncoder
{
	/**
	 * Read once when the class loads, so changing the HttpEnc log level later does not switch the
	 * hex dumps on or off.
	 */
	protected static final boolean infoLogEnabled = CommLogger.getLogger().canLogInfo("HttpEnc");
	protected final static byte[] CRLF = new byte[]
	{
		'\r', '\n'
	};
	private final static String HEADER_SEPARATOR = ": ";
	private final static String LINE_BREAK = "\r\n";
	private final static String BOUNDARY_PREFIX = "--";
	protected static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();

	/**
	 * Each buffer reaches the sink already flipped: its position is at the first byte to send and
	 * its limit is after the last.
	 */
	public interface BufferSink
	{
		void write(ByteBuffer buff, AbstractHttpMessage toWriteHeader) throws IOException;
	}

	public static class TransferException extends IOException
	{
	}

	/**
	 * Changes the message's own header set before writing it, so the framing headers written are
	 * the ones derived from the content source. Only the header lines are written; no status line
	 * and no terminating empty line are added here.
	 */
	protected static final void writeHeaders(AbstractHttpMessage message, ByteBuffer buffer) throws CharacterCodingException
	{
		CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();

		// For a response, the content comes from the request it answers, through getRequest().
		IHttpContentOut contentOut = getContentOut(message);

		boolean hasBody = false;

		if(null != contentOut)
		{

			if(contentOut instanceof HttpContentOutMultiPartFormData)
			{

				// Multipart content takes Content-Length straight from getContentLength(), without
				// the chunked fallback used for other content.
				message.setHeader("Content-Length", String.valueOf(contentOut.getContentLength()));

			}
			else
			{
				// A length of zero or more goes out as Content-Length. A negative length, for
				// example -1, means unknown and selects chunked encoding. The other header is
				// removed so the message does not carry both.
				if(contentOut.getContentLength() >= 0)
				{
					message.setHeader("Content-Length", String.valueOf(contentOut.getContentLength()));

					message.removeHeader("Transfer-Encoding");
				}
				else
				{
					message.setHeader("Transfer-Encoding", "chunked");
					message.removeHeader("Content-Length");
				}
			}

			hasBody = true;

			// Content-Type is overwritten only when the content gives a non-null MIME type;
			// otherwise any value the caller set stays.
			if(contentOut instanceof IHttpTransferType)
			{

				MimeType mime = ((IHttpTransferType) contentOut).getMimeType();
				if(null != mime)
				{

					message.setHeader("Content-Type", mime.toString());
				}
			}
		}


		// With no content source the body headers are stripped, so no Content-Length announces a
		// body that writeBody will not send.
		if(!hasBody)
		{
			message.removeHeader("Content-Length");
			message.removeHeader("Content-Type");
			message.removeHeader("Content-Encoding");

		}


		// Each header becomes "Name: value" plus CRLF, encoded with a fresh US-ASCII encoder.
		for(NameValuePair nvp : message.getHeaders())
		{
			String key = nvp.getName();
			String value = nvp.getValue();
			buffer.putString(key, asciiEncoder);
			buffer.putString(HEADER_SEPARATOR, asciiEncoder);
			buffer.putString(value, asciiEncoder);
			buffer.put(CRLF);
		}
	}

	private static long computeMultiPartLength(AbstractHttpMessage message, HttpContentOutMultiPartFormData multi)
	{
		multi.getParts();
		long length = multi.getContentLength();
		if(length < 0)
		{
			return -1L;
		}

		CountingSink sink = new CountingSink();
		try
		{
			writeMultiPart(message, sink, multi, false);
		}
		catch(IOException ignored)
		{
			return -1L;
		}

		return length + sink.getCount();
	}

	/**
	 * A negative length makes writeStream use chunked framing. This matches the Transfer-Encoding
	 * header that writeHeaders chose for the same length.
	 */
	protected static final void writeContent(AbstractHttpMessage message, BufferSink sink, IHttpContentOut contentOut) throws IOException
	{
		long totalLength = contentOut.getContentLength();
		writeStream(message, contentOut, sink, totalLength);
	}

	/**
	 * Any message that is not an IHttpRequest is cast to IHttpResponse, so any other type fails
	 * with ClassCastException.
	 */
	protected static final IHttpContentOut getContentOut(AbstractHttpMessage message)
	{
		IHttpContentOut contentOut = null;
		if(message instanceof IHttpRequest)
		{
			contentOut = ((IHttpRequest) message).getContentOut();
		}
		else
		{
			contentOut = ((IHttpResponse) message).getRequest().getContentOut();
		}

		return contentOut;
	}

	/**
	 * Returns the current encoder unless the content's MIME type names a different charset,
	 * compared ignoring case. For example, a current US-ASCII encoder with a MIME charset of utf-8
	 * yields a new UTF-8 encoder. A missing charset keeps the current encoder, which may be null.
	 * Charset.forName throws for an unknown or unsupported name.
	 */
	protected static final CharsetEncoder selectCharsetEncoder(IHttpContentOut contentOut, CharsetEncoder currentEncoder)
	{
		CharsetEncoder charsetEncoder = currentEncoder;
		if(null != contentOut && contentOut instanceof IHttpTransferType)
		{

			MimeType mime = ((IHttpTransferType) contentOut).getMimeType();
			String charsetName = null == mime ? null : mime.getParameterCharset();

			if(null != charsetName && (null == currentEncoder || !currentEncoder.charset().name().equalsIgnoreCase(charsetName)))
			{
				//need different encoding for content
				charsetEncoder = Charset.forName(charsetName).newEncoder();
			}

		}
		return charsetEncoder;
	}

	/**
	 * Writes nothing when there is no content source. Multipart content is written with its part
	 * bodies included.
	 */
	protected static final void writeBody(AbstractHttpMessage message, BufferSink sink) throws IOException
	{
		IHttpContentOut contentOut = getContentOut(message);

		if(null != contentOut)
		{

			if(contentOut instanceof HttpContentOutMultiPartFormData)
			{
				HttpContentOutMultiPartFormData multi = (HttpContentOutMultiPartFormData) contentOut;

				writeMultiPart(message, sink, multi, true);
			}
			else
			{
				writeContent(message, sink, contentOut);

			}

		}

	}

	/**
	 * Each part is written as "--boundary" CRLF, its Content-Disposition and Content-Type lines
	 * when present, a Content-Transfer-Encoding line, a blank line, the part body and a trailing
	 * CRLF. The form ends with "--boundary--" CRLF. With writeParts false the bodies are skipped,
	 * so only the framing bytes reach the sink.
	 */
	private static void writeMultiPart(AbstractHttpMessage message, BufferSink sink, HttpContentOutMultiPartFormData multi, boolean writeParts) throws IOException
	{
		CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();

		for(HttpContentOutPart part : multi.getParts())
		{
			ByteBuffer buff = ByteBuffer.allocate(64 * 1024);
			//write boundary first
			buff.putString(BOUNDARY_PREFIX, asciiEncoder);
			buff.putString(multi.getBoundary(), asciiEncoder);
			buff.putString(LINE_BREAK, asciiEncoder);


			//write headers
			if(null != part.getDisposition())
			{
				buff.putString("Content-Disposition", asciiEncoder);
				buff.putString(HEADER_SEPARATOR, asciiEncoder);
				buff.putString(part.getDisposition().toString(), asciiEncoder);
				buff.putString(LINE_BREAK, asciiEncoder);

			}

			if(null != part.getMimeType())
			{

				buff.putString("Content-Type", asciiEncoder);
				buff.putString(HEADER_SEPARATOR, asciiEncoder);
				buff.putString(part.getMimeType().toString(), asciiEncoder);
				buff.putString(LINE_BREAK, asciiEncoder);

			}

			buff.putString("Content-Transfer-Encoding", asciiEncoder);
			buff.putString(HEADER_SEPARATOR, asciiEncoder);
			buff.putString(part.getTransferEncoding().getValue(), asciiEncoder);
			buff.putString(LINE_BREAK, asciiEncoder);

			buff.putString(LINE_BREAK, asciiEncoder);

			// The buffer is flipped so the sink reads from its start up to the last byte written.
			buff.flip();


			sink.write(buff, message);

			if(writeParts)
			{
				// Each part streams with its own length, and writeStream disposes the part when it
				// finishes.
				writeStream(message, part, sink, part.getContentLength());

			}

			// This CRLF after each part body separates it from the next boundary line.
			ByteBuffer multiClose = ByteBuffer.allocate(256);
			multiClose.putString(LINE_BREAK, asciiEncoder);
			multiClose.flip();
			sink.write(multiClose, message);
		}

		// The closing delimiter also has "--" after the boundary, which marks the end of the form.
		ByteBuffer multiClose = ByteBuffer.allocate(256);
		multiClose.putString(BOUNDARY_PREFIX, asciiEncoder);
		multiClose.putString(multi.getBoundary(), asciiEncoder);
		multiClose.putString(BOUNDARY_PREFIX, asciiEncoder);
		multiClose.putString(LINE_BREAK, asciiEncoder);
		multiClose.flip();
		sink.write(multiClose, message);
	}

	private static void writeMultiPartClose(AbstractHttpMessage message, BufferSink sink, String boundary, HttpContentOutPart part) throws IOException
	{
		CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
		ByteBuffer buff = ByteBuffer.allocate(256);
		buff.putString(LINE_BREAK, asciiEncoder);
		buff.flip();
		sink.write(buff, message);

		ByteBuffer multiClose = ByteBuffer.allocate(256);
		multiClose.putString(BOUNDARY_PREFIX, asciiEncoder);
		multiClose.putString(boundary, asciiEncoder);
		multiClose.putString(BOUNDARY_PREFIX, asciiEncoder);
		multiClose.putString(LINE_BREAK, asciiEncoder);
		multiClose.flip();
		sink.write(multiClose, message);
	}

	private static void writePartHeaders(AbstractHttpMessage message, BufferSink sink, String boundary, HttpContentOutPart part) throws IOException
	{
		CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
		//write headers
		ByteBuffer buff = ByteBuffer.allocate(64 * 1024);
		//write boundary first
		buff.putString(BOUNDARY_PREFIX, asciiEncoder);
		buff.putString(boundary, asciiEncoder);
		buff.putString(LINE_BREAK, asciiEncoder);

		if(null != part.getDisposition())
		{
			buff.putString("Content-Disposition", asciiEncoder);
			buff.putString(HEADER_SEPARATOR, asciiEncoder);
			buff.putString(part.getDisposition().toString(), asciiEncoder);
			buff.putString(LINE_BREAK, asciiEncoder);

		}

		if(null != part.getMimeType())
		{

			buff.putString("Content-Type", asciiEncoder);
			buff.putString(HEADER_SEPARATOR, asciiEncoder);
			buff.putString(part.getMimeType().toString(), asciiEncoder);
			buff.putString(LINE_BREAK, asciiEncoder);

		}

		buff.putString("Content-Transfer-Encoding", asciiEncoder);
		buff.putString(HEADER_SEPARATOR, asciiEncoder);
		buff.putString(part.getTransferEncoding().getValue(), asciiEncoder);
		buff.putString(LINE_BREAK, asciiEncoder);

		buff.putString(LINE_BREAK, asciiEncoder);

		buff.flip();


		sink.write(buff, message);

	}

	private static void writePart(AbstractHttpMessage message, BufferSink sink, String boundary, HttpContentOutPart part, boolean writeParts) throws IOException
	{
		//write headers
		writePartHeaders(message, sink, boundary, part);
		if(writeParts)
		{
			writeStream(message, part, sink, part.getContentLength());
		}

		writeMultiPartClose(message, sink, boundary, part);
	}

	/**
	 * When the chunk's total length is negative, the data is framed as hex size, CRLF, data, CRLF.
	 * For 300 remaining bytes that is "12c" CRLF, the 300 bytes, CRLF. A null buffer gives size 0,
	 * which yields "0" CRLF CRLF. Otherwise the buffer is the whole content and is sent unframed,
	 * and a null buffer writes nothing.
	 */
	protected static void writeChunk(HttpContentOutChunk chunk, BufferSink sink) throws IOException
	{
		CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
		ByteBuffer buff = chunk.getBuffer();

		if(chunk.getTotalLength() < 0)
		{
			int size = 0;
			if(buff != null)
			{
				size = buff.remaining();
			}
			String sizeString = Integer.toHexString(size);

			// The initial capacity covers the data, the hex digits and one CRLF; auto-expand makes
			// room for the second CRLF.
			ByteBuffer chunkBuffer = ByteBuffer.allocate(size + // size of chunk content
					sizeString.length() + // hex chars representation
					2);// CRLF
			chunkBuffer.setAutoExpand(true);
			chunkBuffer.putString(sizeString, asciiEncoder);
			chunkBuffer.put(CRLF);
			if(size > 0)
			{
				chunkBuffer.put(buff);
			}
			chunkBuffer.put(CRLF);
			chunkBuffer.flip();

			if(HttpContentEncoder.infoLogEnabled)
			{
				// The hex dump works on a duplicate, so logging does not move the position of the
				// buffer that is then sent.
				logSentChunk("Sent chunk: ", chunkBuffer.duplicate());
			}

			sink.write(chunkBuffer, chunk.getResponse());
		}
		else
		{
			//no encoding, this is the whole content
			if(null != buff)
			{
				if(HttpContentEncoder.infoLogEnabled)
				{
					logSentChunk("Sent chunk: ", buff.duplicate());
				}

				sink.write(buff, chunk.getResponse());
			}
		}
	}

	// counts the bytes that would be written
	static class CountingSink implements BufferSink
	{
		/**
		 * Adds up the remaining bytes of every buffer passed in, without reading from the buffers.
		 */
		long count = 0;

		public void write(ByteBuffer buff, AbstractHttpMessage toWriteHeader)
			throws java.io.IOException
		{
			count += buff.remaining();
		}

		long getCount()
		{
			return count;
		}
	}

	/**
	 * Copies the content's InputStream to the sink in blocks of the preferred chunk size, or 8196
	 * when that is zero or negative. With a non-negative totalLength it stops after that many
	 * bytes or when the stream ends early. With a negative one it runs to end of stream and frames
	 * each block as a chunk. The listener gets a start event before the first block, a progress
	 * event after each block, and then a completed or failed event. Returning true from a start or
	 * progress event cancels with CancelledTransferException.
	 */
	private static void writeStream(final AbstractHttpMessage message, IHttpContentOut contentOut, BufferSink sink, long totalLength)
		throws IOException
	{
		CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
		boolean chunked = totalLength < 0;
		IListenerTransfer listener = null;
		long transferred = 0;
		try
		{
			int chunkSize = contentOut.getPreferredChunkSize();
			if(chunkSize <= 0)
			{
				chunkSize = 8196; // default chunk size
			}

			listener = contentOut.getListenerTransfer();

			InputStream in = contentOut.createInStream();

			int read = 0;
			// With totalLength 0 the loop body never runs, so the listener gets no start event,
			// only the final completion event.
			while(transferred < totalLength || chunked)
			{
				boolean cancelled = false;
				if(0 == transferred && null != listener)
				{
					if(listener.transferProgress(new EventTransferProgress(totalLength)))
					{
						cancelled |= true;
					}
					else
					{
						cancelled |= false;
					}
					if(cancelled)
					{
						listener.transferProgress(new EventTransferProgress(true, 0L, totalLength));
						throw new CancelledTransferException("Cancelled upload for " + message);
					}
				}
				int sizeToRead = 0;
				if(chunked)
				{
					sizeToRead = chunkSize;
				}
				else
				{
					// A read never asks for more than the bytes still owed: a total of 20000 with
					// chunk size 8196 asks for 8196, 8196, then 3608.
					sizeToRead = (int) Math.min(chunkSize, totalLength - transferred);
				}

				byte[] block = new byte[sizeToRead];

				// The read may return fewer bytes than asked, and only those bytes are framed and
				// counted. A return of -1 ends the loop even before totalLength is reached.
				read = in.read(block);
				if(read == -1)
				{
					break;
				}

				ByteBuffer buff = null;
				if(chunked)
				{

					// For an 8196-byte block the size line is "2004".
					String sizeString = Integer.toHexString(read);
					buff = ByteBuffer.allocate(read + // size of chunk content
							sizeString.length() + // hex chars representation
							2);// CRLF
					buff.setAutoExpand(true);
					buff.putString(sizeString, asciiEncoder);
					buff.put(CRLF);
					buff.put(block, 0, read);
					buff.put(CRLF);
					buff.flip();

				}
				else
				{
					buff = ByteBuffer.wrap(block, 0, read);
				}

				if(HttpContentEncoder.infoLogEnabled)
				{
					logSentChunk("Sent chunk: ", buff.duplicate());
				}
				sink.write(buff, message);

				transferred += read;
				if(null != listener)
				{
					if(listener.transferProgress(new EventTransferProgress(EventTransferProgress.State.InProgress, read, transferred, totalLength)))
					{
						cancelled |= true;
					}
					else
					{
						cancelled |= false;
					}
				}
				// listener is non-null here, because cancelled can only become true inside the
				// branches that check it.
				if(cancelled)
				{
					listener.transferProgress(new EventTransferProgress(true, transferred, totalLength));
					throw new CancelledTransferException("Cancelled upload for " + message);
				}

			}

			// The zero-size chunk "0" CRLF CRLF ends the chunked body. It is written only after a
			// normal end, not after a cancellation or an I/O error.
			if(chunked)
			{
				String sizeString = Integer.toHexString(0);
				ByteBuffer buff = ByteBuffer.allocate(sizeString.length() + // hex chars representation
						2);// CRLF

				buff.setAutoExpand(true);
				buff.putString(sizeString, asciiEncoder);
				buff.put(CRLF);
				buff.put(CRLF);
				buff.flip();

				sink.write(buff, message);
			}

			if(null != listener)
			{
				listener.transferProgress(new EventTransferProgress(false, transferred, totalLength));
			}

		}
		catch(IOException ex)
		{
			// The failure is reported to the listener with the byte count sent so far and then
			// rethrown unchanged.
			if(null != listener)
			{
				listener.transferProgress(new EventTransferProgress(ex, transferred, totalLength));
			}
			throw ex;
		}
		finally
		{
			// The content source is disposed on every exit: success, cancellation and failure.
			contentOut.dispose();
		}

	}

	/**
	 * The flag is checked again so that direct callers also skip the hex dump when info logging is
	 * off.
	 */
	protected final static void logSentChunk(String prefix, ByteBuffer buf)
	{
		if(HttpContentEncoder.infoLogEnabled)
		{
			CommLogger.getLogger().traceInfo("HttpEnc", prefix + buf.getHexDump());
		}
	}
}
