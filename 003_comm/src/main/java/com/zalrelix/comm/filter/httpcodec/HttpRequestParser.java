/*
 * Incremental parser for a single HTTP request: request line, headers, then a body framed either
 * as chunks or by Content-Length. parseNext is called again with fresh data until it reports
 * END_MESSAGE, moving state from HEAD_LINE through HEADERS and BODY to DONE. Headers are collected
 * in a list and, after the blank line, turned into an HttpRequest whose URL joins protocol, Host
 * and URI. Each step replaces the content packet, so the caller must read getContent after every
 * result. setRequest keeps only the first request, so one parser serves one message.
 */
package com.zalrelix.comm.filter.httpcodec;

import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.filter.codec.DecoderProtocolException;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.HttpRequest;
import com.zalrelix.comm.http.content.HttpResponsePacketIn;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.comm.util.NameValuePair;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

/**
 * Class parses header and body of HTTP request.
 */
public class HttpRequestParser {

	private static final int UNSET = -1;
	private static final int HEAD_LINE = 0;
	private static final int HEADERS = 1;
	private static final int BODY = 2;
	private static final int CHUNK_END = 3;
	private static final int DONE = 4;

	/**
	 * Starts at HEAD_LINE.
	 */
	private int state = 0;

	private HttpRequest request;
	/**
	 * -1 means no chunk size or Content-Length count has been loaded yet.
	 */
	private int remainingBytes = -1;
	private String method;
	private String requestUri;
	private String protocol;
	private HeaderLineReader lineReader = new HeaderLineReader();
	private final List<NameValuePair> headers = new LinkedList<NameValuePair>();
	private String protocolVersion;
	private HttpResponsePacketIn content;

	private int getRemainingBytes() {
		return remainingBytes;
	}

	private String getMethod() {
		return method;
	}

	private String getProtocol() {
		return protocol;
	}

	private String getRequestUri() {
		return requestUri;
	}

	private void setRemainingBytes(int remainingBytes) {
		this.remainingBytes = remainingBytes;
	}

	private void setMethod(String method) {
		this.method = method;
	}

	private void setRequestUri(String uri) {
		this.requestUri = uri;
	}

	private void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	private void addHeader(NameValuePair header) {
		if (header == null)
			throw new NullPointerException("header");

		headers.add(header);
	}

	private String getHeader(String name) throws NullPointerException {
		if (name == null)
			throw new NullPointerException("name");

		for (NameValuePair header : headers) {
			if (header.getName().equalsIgnoreCase(name))
				return header.getValue();
		}

		return null;
	}

	private void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	HttpRequest getRequest() {
		return request;
	}

	HttpResponsePacketIn getContent() {
		return content;
	}

	/**
	 * Parse next frame of HTTP request (header, or chunk)
	 * @param buf
	 *            buffer with data
	 * @return {@link ParseResult}
	 * @throws Exception
	 *             in case of error parsing data
	 */
	@SuppressWarnings("incomplete-switch")
	ParseResult parseNext(ByteBuffer buf)
			throws Exception
	{
		// HEAD_LINE falls through so the request line and headers can both be parsed in one call
		// when the buffer holds them.
		switch (state) {
			case HEAD_LINE:
				if (!parseRequestLine(buf)) {
					return ParseResult.NEED_MORE_DATA;
				}

				state = HEADERS;
				// fall through

			case HEADERS:
				if (!parseHeaderSection(buf))
					return ParseResult.NEED_MORE_DATA;
				// The head is reported alone; body parsing starts with the next call.
				return ParseResult.HEAD_PARSED;

			case BODY:
				// A message without a body ends at once with an empty packet.
				if (hasBody()) {
					int retCode = parseBody(buf);
					if (retCode == 0) {
						return finishMessage();
					}

					// parseBody returns 0 when the body is done, 1 when a piece is ready and -1
					// when more bytes are needed.
					return retCode == 1
							? ParseResult.NEXT_CHUNK_PARSED
							: ParseResult.NEED_MORE_DATA;
				}

				return finishMessage();
		}

		// Also reached in DONE, so calls after the end keep returning NEED_MORE_DATA.
		return ParseResult.NEED_MORE_DATA;
	}

	private ParseResult finishMessage() {
		// The end of message always carries a zero-length packet, even after body pieces.
		setContent(new HttpResponsePacketIn(request, 0, null));
		state = DONE;
		return ParseResult.END_MESSAGE;
	}

	private boolean readHeaders(ByteBuffer buf) throws Exception {
		String line;

		while (true) {
			// A null line means no complete line yet; headers already read stay in the list for
			// the next call.
			line = lineReader.readLine(buf);

			if (line == null)
				return false;
			if (line.length() == 0)
				break;

			// Lines that parseHeader rejects with null are skipped.
			NameValuePair header = lineReader.parseHeader(line);
			if (header != null)
				addHeader(header);
		}

		return true;
	}

	private boolean parseHeaderSection(ByteBuffer buf) throws Exception {
		boolean ret = readHeaders(buf);

		if (!ret)
			return false;

		setupRequest();

		state = BODY;
		return true;
	}

	private void setupRequest() throws Exception {
		String hostName = getHeader("Host");

		// Host is required because the request URL is built from it.
		if (hostName == null)
			throw new IOException("Can not find Host header in to the resqust ");

		String reqUrl = getProtocol() + "://" + hostName + getRequestUri();
		URL url = new URL(reqUrl);
		HttpRequest request = new HttpRequest(url);
		setRequest(request);

		String stringValue;
		for (NameValuePair header : this.headers) {
			request.addHeader(header);
			String name = header.getName();
			stringValue = header.getValue();

			// Set-Cookie headers are also decoded into cookies against the request URL;
			// undecodable ones are dropped.
			if (name.equalsIgnoreCase("Set-Cookie")) {
				Cookie cookie = Cookie.decode(stringValue, request.getUrl());
				if (cookie != null)
					request.addCookie(cookie);
			}
			// Content-Length is stored as the sequence number, where hasBody and parseBody read
			// it; a non-numeric value throws NumberFormatException.
			if (name.equalsIgnoreCase("Content-Length"))
				request.setSequenceNumber(Integer.parseInt(stringValue));
		}
		request.setMethod(getMethod());
	}

	private void setRequest(HttpRequest request) {
		// A second request is not stored, only logged as a warning.
		if (this.request == null)
			this.request = request;
		else
			CommLogger.getLogger().traceWarn("HttpDec", "Illegal Requset Message");
	}

	private boolean parseRequestLine(ByteBuffer buf)
			throws IOException, DecoderProtocolException
	{
		String line;
		// Measured before reading: with no full line and over 1024 bytes buffered the line is
		// rejected, otherwise the parser waits for more.
		int maxLineLength = buf.remaining();

		line = lineReader.readLine(buf);
		if (null == line) {
			if (maxLineLength > 1024) {
				throw new DecoderProtocolException(
						"Invalid header line (too long without CRLF)");
			} else {
				return false;
			}
		}

		// An empty line before the request line is skipped.
		if (line.length() == 0) {
			// Each recursion consumes one empty line, so several leading blank lines are skipped.
			return parseRequestLine(buf);
		}

		// Parse the line: METHOD URI PROTOCOL/MAJOR.MINOR
		String[] elements = line.split(" ");
		if (elements.length < 3) {
			throw new DecoderProtocolException("Can not parse request line " + line);
		}

		// Method elements[0]
		setMethod(elements[0].toUpperCase());

		// URI elements[1]
		setRequestUri(elements[1].substring(0));

		// Protocol elements[2], PROTOCOL/MAJOR.MINOR
		elements = elements[2].split("/");

		if (elements.length != 2) {
			throw new DecoderProtocolException("Can not parse status line " + line);

		}

		setProtocol(elements[0]);
		setProtocolVersion(elements[1]);

		return true;

	}

	/**
	 * Only POST requests have a body here, and only when chunked or with a Content-Length above
	 * zero.
	 */
	private boolean hasBody() {
		if (getMethod().equals("POST")) {
			if (isChunked() || request.getSequenceNumber() > 0) {
				return true;
			}

		}
		return false;
	}

	private boolean isChunked() {
		String value = getHeader("Transfer-Encoding");
		if (value != null && value.equalsIgnoreCase("chunked")) {
			return true;
		}
		return false;
	}

	private int parseBody(ByteBuffer buf) throws IOException {
		// Chunked path: read the size line once, then wait until the whole chunk and its CRLF are
		// buffered; size 0x1a needs 28 bytes.
		if (isChunked()) {
			if (getRemainingBytes() == -1) {
				String chunkHeader = lineReader.readLine(buf);
				if (chunkHeader == null) {
					return -1;
				}

				int chunkSize = HeaderLineReader.parseChunkSize(chunkHeader);
				if (chunkSize < 0) {
					throw new IOException("Invalid HTTP request - negative chunk size");
				}
				setRemainingBytes(chunkSize);
				// A zero-size chunk marks the end of the body.
				if (getRemainingBytes() == 0) {
					state = CHUNK_END;
					return 0;
				}
			}

			if ((long) getRemainingBytes() + 2 > buf.remaining()) {
				return -1;
			}

			readChunkData(buf, true);
			// Reset so the next call reads a new size line.
			setRemainingBytes(-1);
			return 1;

		} else if (request.getSequenceNumber() > 0) {
			// Length path: the count is loaded on the first call and reduced by each piece; 1000
			// bytes arriving as 600 then 400 give two pieces, and the next call returns 0.
			if (getRemainingBytes() == -1) {
				setRemainingBytes((int) request.getSequenceNumber());
			}

			if (getRemainingBytes() == 0) {
				state = CHUNK_END;
				return 0;
			}

			int bytesInBuffer = buf.remaining();
			if (bytesInBuffer == 0)
				return -1;

			readBodyContent(buf, true);
			setRemainingBytes(getRemainingBytes() - Math.min(bytesInBuffer, getRemainingBytes()));

			return 1;
		}

		// Neither chunked nor a positive length: buffered bytes are discarded.
		readBodyContent(buf, false);
		return -1;
	}

	/**
	 * Allow overriding the default implementation of handling body content.
	 */
	public void readBodyContent(ByteBuffer buf, boolean createContent) {
		// The piece is capped at the remaining count and marked last when it completes the body:
		// 600 buffered with 400 left gives a last piece of 400.
		if (createContent) {
			int pieceLength = Math.min(buf.remaining(),
					getRemainingBytes());
			boolean lastPiece = pieceLength == getRemainingBytes();
			setContent(new HttpResponsePacketIn(request, pieceLength, buf, getRemainingBytes(), lastPiece));
		} else {
			// Reading into a throwaway array advances the buffer past every remaining byte.
			byte empty[] = new byte[buf.remaining()];
			buf.get(empty);
		}
	}

	private void setContent(HttpResponsePacketIn content) {
		this.content = content;
	}

	/**
	 * Creates content from the remaining bytes of the buffer, or discards them.
	 */
	public void readChunkContent(ByteBuffer buf, boolean createContent) {
		// Nothing is created for an empty buffer, so the previous content packet stays.
		if (createContent) {
			if (buf.hasRemaining()) {
				setContent(new HttpResponsePacketIn(request, buf.remaining(), buf));
			}
		} else {
			byte empty[] = new byte[buf.remaining()];
			buf.get(empty);
		}
	}

	private void readChunkData(ByteBuffer buf, boolean createContent) throws IOException {
		int chunkSize = getRemainingBytes();
		// The two bytes right after the chunk data must be CR and LF before anything is consumed.
		if (chunkSize < 0 || (long) chunkSize + 2 > buf.remaining()
				|| buf.get(buf.position() + chunkSize) != '\r'
				|| buf.get(buf.position() + chunkSize + 1) != '\n') {
			throw new IOException("Invalid HTTP response - chunk does not end with CRLF");
		}

		if (createContent) {
			// The packet uses a duplicate so its view starts at the chunk data while the original
			// buffer moves past it.
			setContent(new HttpResponsePacketIn(request, chunkSize, buf.duplicate()));
		}
		// For size 5 and "hello" CRLF, this skips the five data bytes and the two gets consume the
		// CRLF.
		buf.skip(chunkSize);

		buf.get();
		buf.get();
	}

	/**
	 * Results of parseNext: head ready, body piece ready, message complete, or more bytes needed.
	 */
	static enum ParseResult {
		HEAD_PARSED, NEXT_CHUNK_PARSED, END_MESSAGE, NEED_MORE_DATA
	}
}
