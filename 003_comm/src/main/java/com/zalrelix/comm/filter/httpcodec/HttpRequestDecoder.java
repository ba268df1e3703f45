/*
 * Turns incoming bytes into an HTTP request object followed by its body pieces. One
 * HttpRequestParser is kept per session in a session attribute, so a request split over several
 * reads resumes where parsing stopped. Each call loops over parseNext, emitting the head, each
 * body piece, and finally the end packet. At the end the parser is dropped so the next request
 * starts fresh.
 */
package com.zalrelix.comm.filter.httpcodec;

import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.filter.codec.DecoderProtocolCumulative;
import com.zalrelix.comm.filter.codec.DecoderProtocolOutput;
import com.zalrelix.comm.http.CancelledTransferException;
import com.zalrelix.comm.http.content.HttpResponsePacketIn;

public class HttpRequestDecoder
		extends DecoderProtocolCumulative{
	private static final String DECODER_ATTRIBUTE = "Session.Current.Request.Decoder";

	@Override
	protected boolean doDecode(ISession session, ByteBuffer in,
			DecoderProtocolOutput out)
			throws Exception
	{
		return decodeMessages(session, in, out);
	}

	/**
	 * Decode received messages
	 * @throws Exception
	 *             in case of error during parsing the request
	 */
	private boolean decodeMessages(ISession session, ByteBuffer in, DecoderProtocolOutput out)
			throws Exception
	{
		// Reusing the stored parser keeps request line, headers and body offsets from earlier
		// reads.
		HttpRequestParser parser = (HttpRequestParser) session.getAttribute(DECODER_ATTRIBUTE);
		HttpRequestParser.ParseResult ret;

		if (parser == null) {
			parser = new HttpRequestParser();
			session.setAttribute(DECODER_ATTRIBUTE, parser);
		}

		do {
			ret = parser.parseNext(in);

			// Checked after every parse step, so a request cancelled mid-body stops decoding at
			// once.
			if (parser.getRequest() != null && parser.getRequest().isCancelled()) {
				throw new CancelledTransferException();
			}

			switch (ret) {
				case HEAD_PARSED:
					out.write(parser.getRequest());
					out.flush();
					continue;

				case NEXT_CHUNK_PARSED:
					writeContent(parser.getContent(), out);
					continue;

				case END_MESSAGE:
					writeContent(parser.getContent(), out);
					// Removing the parser ends this request; the next bytes on the session start a
					// new request line.
					session.removeAttribute(DECODER_ATTRIBUTE);
					return true;

				default:
					// NEED_MORE_DATA: nothing more can be parsed from this buffer, so false is
					// returned to wait for more bytes.
					return false;
			}
		} while (true);
	}

	private void writeContent(HttpResponsePacketIn content, DecoderProtocolOutput out) {
		out.write(content);
		out.flush();
	}
}
