/*
 * Serialises an HttpResponse: status line, headers through writeHeaders, a blank line, then writes
 * that head and waits before streaming the body through writeBody. Only 200 and 404 get a reason
 * phrase; any other code is followed by a single space, e.g. "HTTP/1.1 500 ". Character encoding
 * errors are logged and rethrown.
 */
package com.zalrelix.comm.filter.httpcodec;

import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.filter.codec.WriteBufferCodec;
import com.zalrelix.comm.http.HttpResponse;
import com.zalrelix.comm.util.CommLogger;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Class encodes the outgoing {@link HttpResponse}.
 */
public class HttpResponseEncoder extends AbstractHttpEncoder {
	private static final byte[] CRLF = new byte[] { '\r', '\n' };
	private static boolean enabled = true;

	public HttpResponseEncoder() {
	}

	@Override
	public void encode(ISession session, Object message, WriteBufferCodec out) throws Exception {
		HttpResponse response = (HttpResponse)message;

			ByteBuffer buf = ByteBuffer.allocate(256);

			try {
				buf.setAutoExpand(true);
				// The head text uses the platform default charset.
				CharsetEncoder encoder = Charset.defaultCharset().newEncoder();
				buf.putString("HTTP/1.1 ", encoder);
				buf.putString(String.valueOf(response.getStatusCode()), encoder);
				switch (response.getStatusCode()) {
				case 200:
					buf.putString(" OK", encoder);
					break;
				case 404:
					buf.putString(" Not Found", encoder);
					break;
				default:
					buf.putString(" ", encoder);
					break;
				}

				buf.put(CRLF); // CR LF TO HEADER

				writeHeaders(response, buf, encoder);

				// This empty line ends the header block.
				buf.put(CRLF);
				buf.flip();
				writeAndWait(out, buf, response);
				response.markStartTime();
				writeBody(response, out, encoder);

			} catch (CharacterCodingException ce) {
				CommLogger.getLogger().traceErr("HttpEnc", ce);
				throw ce;
			}

	}
}
