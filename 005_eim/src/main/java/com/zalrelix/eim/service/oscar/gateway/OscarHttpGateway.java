/*
 * Builds, sends and parses FLAP-framed messages over an HTTP gateway. Login, close and data
 * messages are POSTed to the gateway's post URL through its post client, and polls are GETs
 * through its get client; each comes in a blocking and a callback-driven form. Every outgoing
 * payload is prefixed with a 14-byte header: length, version, type, a zero id and the gateway
 * index. handleResponse checks for HTTP 200 and can walk the response body frame by frame. It
 * passes data frames to a handler and sets the gateway state from login-reply and closed frames.
 * Async calls route through GatewayResponseListener, which delivers at most one outcome per
 * request to the callback.
 */
package com.zalrelix.eim.service.oscar.gateway;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.IHttpResponseListener;
import com.zalrelix.comm.http.content.HttpContentOutSimple;
import com.zalrelix.comm.http.content.IHttpContentInSimple;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.oscar.OscarHelper;
import com.zalrelix.eim.service.oscar.buffer.GatewayBuffer;
import com.zalrelix.eim.util.exception.ByteCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class OscarHttpGateway {
	/**
	 * Read once when the class loads; changing the logger tag later has no effect.
	 */
	static final boolean logEnabled = EIMLogger.getInstance().getTagFlag("OscarLogHttp", false);
	static final boolean logClient = logEnabled && false;
	static final String HELLO_URL = "http://http.proxy.icq.com/hello";
	static final String USER_AGENT = "Mozilla/4.08 [en] (WinNT; U ;Nav)";
	static final int OSCAR_VERSION = 1091;
	/**
	 * Frame types: 2 is checked by the registry's hello handshake, 4 and 7 are acted on in
	 * handleResponse, and 3, 5 and 6 are sent by this class.
	 */
	static final int TYPE_HELLO_REPLY = 2;
	static final int TYPE_LOGIN = 3;
	static final int TYPE_LOGIN_REPLY = 4;
	static final int TYPE_DATA = 5;
	static final int TYPE_CLOSE = 6;
	static final int TYPE_CLOSED = 7;
	

	/**
	 * The login body is a 2-byte host length, the host bytes and a 2-byte port, sent as a type 3
	 * frame. For a host encoding to 3 bytes, the body is 2+3+2 = 7 bytes and the whole frame is 21
	 * bytes.
	 */
	public static void login(HttpGateway gateway, IPropertiesConnection target) throws HttpGatewayException {
		String host = target.getHostName();
		int port = target.getPort();

		if (logEnabled) {
			OscarHelper.debug("HTTP POST Request - Gateway with index " + gateway.getIndex() + " - Login Start...");
		}

		byte[] postData;
		try {
			byte[] hostBytes = ByteCodec.encodeString(host);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ByteCodec.writeShort(baos, hostBytes.length);
			baos.write(hostBytes);
			ByteCodec.writeShort(baos, port);
			postData = baos.toByteArray();
		} catch (IOException ex) {
			throw new HttpGatewayException(ex);
		}

		IHttpResponseClient response = executePost(gateway, postData, TYPE_LOGIN);
		// Content is not parsed here, so only the HTTP status is checked and the gateway state is
		// left unchanged by this call.
		handleResponse(gateway, response, false, null);

		if (logEnabled) {
			OscarHelper.debug("HTTP POST Request - Gateway with index " + gateway.getIndex() + " - Login End");
		}
	}


	public static void close(HttpGateway gateway) throws HttpGatewayException {
		if (logEnabled) {
			OscarHelper.debug("HTTP POST Request - Gateway with index " + gateway.getIndex() + " - Close Start...");
		}
		
		// A null body becomes an empty one, so the close request carries only the 14-byte header
		// with type 6.
		IHttpResponseClient response = executePost(gateway, null, TYPE_CLOSE);
		handleResponse(gateway, response, false, null);
		
		if (logEnabled) {
			OscarHelper.debug("HTTP POST Request - Gateway with index " + gateway.getIndex() + " - Close End");
		}
	}


	/**
	 * Throws if the response is null or not 200. When handleContent is true, it also throws if the
	 * body is empty or holds no complete frame. flapHandler may be null, in which case data frames
	 * are skipped.
	 */
	public static void handleResponse(HttpGateway gateway, IHttpResponseClient response, boolean handleContent, FlapDataHandler flapHandler) throws HttpGatewayException { 
		String cmdId = null;
		
		if (logEnabled && response != null) {
			// The request method is looked up only for log text, so it stays null when logging is
			// off.
			cmdId = response.getRequest().getMethod();
		}
		
		if ((response == null) || (response.getStatusCode() !=  HttpURLConnection.HTTP_OK)) {
			if (logEnabled) {
				OscarHelper.error("HTTP " + cmdId + " Response ErrorCode - " + "Gateway with index " + gateway.getIndex() + (logClient ? " : " + response : ""));
			}
			throw new HttpGatewayException("Request received invalid response : " + response);
		}
		
		if (logEnabled) {
			OscarHelper.debug("HTTP " + cmdId + " Response - " + "Gateway with index " + gateway.getIndex() + (logClient ? " : " + response : ""));
		}
		
		if (handleContent) {
			// Like the hello reply, the body is assumed to be simple in-memory content.
			byte[] content = ((IHttpContentInSimple) response.getContentIn()).getAsBytes();
			if ((content == null) || (content.length == 0)) {
				if (logEnabled) {
					OscarHelper.error("HTTP "+ cmdId + " Response - No content");
				}
				throw new HttpGatewayException("Response has no content");
			}
	
			int count = 0;
			GatewayBuffer buff = GatewayBuffer.wrap(content);
			// Each frame is a 2-byte length followed by that many bytes. Sequence, type, id and
			// gateway index sit at offsets 2, 4, 6 and 10, and the payload starts at offset 14.
			while (buff.remaining() >= 2) {
				int flapLength = ByteCodec.readShort(buff, 0);
	
				// check minimum length, should have header at least
				if (flapLength < 12 || buff.remaining() < (2 + flapLength)) {
					break;
				}
	
				// The length counts the 12 header bytes after the length field. For example, 20
				// means 8 payload bytes at offsets 14 to 21, and the next frame starts at offset
				// 22.
				int dataLength = flapLength - 12;
				
				int seqId = ByteCodec.readShort(buff, 2);
				int flapType = ByteCodec.readShort(buff, 4);
				long flapId = ByteCodec.readUnsignedInt(buff, 6);
				long gatewayIndex = ByteCodec.readUnsignedInt(buff, 10);
	
				if (flapType == TYPE_DATA) {
					if (dataLength > buff.remaining() - 14) {
						dataLength = buff.remaining() - 14;
					}
					GatewayBuffer tempBuff = buff.slice(14, dataLength);
					if (flapHandler != null) {
						// A handler exception is only logged, so the remaining frames are still
						// parsed and this frame still counts.
						try {
							flapHandler.handleData(tempBuff.getBytes());
						} catch (Exception e) {
							if (logEnabled) {
								OscarHelper.error("HTTP " + cmdId + " Response - Gateway with index " + gatewayIndex + " failed handling the FLAP data", e);
							}
						}
					}
				} else if (flapType == TYPE_LOGIN_REPLY) {
					// The first payload byte is a status: 0 sets state 1 (established), and any
					// other value sets state 2.
					byte startVal = buff.getByte(14);
					if (startVal == 0) {
						gateway.setState(1);
						if (logEnabled) {
							OscarHelper.debug("HTTP " + cmdId + " Response - Gateway with index " + gatewayIndex + " established");
						}
					} else {
						gateway.setState(2);
						if (logEnabled) {
							OscarHelper.error("HTTP " + cmdId + " Response - Gateway with index " + gatewayIndex + " failed, error : " + startVal);
						}
					}
				} else if (flapType == TYPE_CLOSED) {
					gateway.setState(3);
					if (logEnabled) {
						OscarHelper.debug("HTTP " + cmdId + " Response - Gateway with index " + gatewayIndex + " closed");
					}
				}
				
				// The buffer advances past this frame's length field plus its flapLength bytes.
				buff = buff.skip(2 + flapLength);
				count++;
			}
			
			// The count includes every frame that passed the length check, whatever its type. It
			// is zero when the very first frame is short or truncated.
			if (count == 0) {
				if (logEnabled) {
					OscarHelper.error("HTTP " + cmdId + " Response - No valid content, no oscar data packet in it");
				}
				throw new HttpGatewayException("Response has no valid content, no valid data in it");
			}
		}
	}
	

	/**
	 * Blocking GET on the gateway's get client; the raw response is returned, and the caller must
	 * pass it to handleResponse.
	 */
	public static IHttpResponseClient executeGet(HttpGateway gateway) throws HttpGatewayException {
		IHttpRequestClient request = createGetRequest(gateway);

		if (logEnabled) {
			OscarHelper.debug("HTTP GET Request - Gateway with index " + gateway.getIndex() + (logClient ? " - " + request : ""));
		}
		
		try {
			return gateway.getGetClient().execute(request);
		} catch (ProtocolCodecException ex) {
			throw new HttpGatewayException(ex);
		} catch (IOException ex) {
			throw new HttpGatewayException(ex);
		}
	}


	/**
	 * Wraps data in a type 5 frame and returns the raw response without checking it.
	 */
	public static IHttpResponseClient sendPost(HttpGateway gateway, byte[] data) throws HttpGatewayException {
		return executePost(gateway, data, TYPE_DATA);
	}


	private static IHttpResponseClient executePost(HttpGateway gateway, byte[] data, int dataType) throws HttpGatewayException {
		IHttpRequestClient request = createPostRequest(gateway, data, dataType);

		if (logEnabled) {
			OscarHelper.debug("HTTP POST Request - Gateway with index " + gateway.getIndex() + " - " +  (logClient ? request : gateway.getSequence()));
		}
		
		try {
			return gateway.getPostClient().execute(request);
		} catch (ProtocolCodecException ex) {
			throw new HttpGatewayException(ex);
		} catch (IOException ex) {
			throw new HttpGatewayException(ex);
		}
	}


	private static IHttpRequestClient createGetRequest(HttpGateway gateway) throws HttpGatewayException {
		try {
			IHttpRequestClient request = FactoryHttp.createRequest("GET", new URL(gateway.getGetUrl()));
			addDefaultHeaders(request);
			return request;
		} catch (MalformedURLException ex) {
			throw new HttpGatewayException(ex);
		}
	}


	private static IHttpRequestClient createPostRequest(HttpGateway gateway, byte[] data, int dataType) throws HttpGatewayException {
		// The frame header carries the gateway index, so a frame built for one gateway is tied to
		// that index.
		byte[] flap = encodeFlap((data != null) ? data : new byte[0], dataType, gateway.getIndex());
		try {
			IHttpRequestClient request = FactoryHttp.createRequest("POST", new URL(gateway.getPostUrl()));
			addDefaultHeaders(request);
			request.setContentOut(new HttpContentOutSimple(flap));
			return request;
		} catch (MalformedURLException ex) {
			throw new HttpGatewayException(ex);
		}
	}


	private static byte[] encodeFlap(byte[] data, int type, int gatewayIndex) throws HttpGatewayException {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			writeFlapHeader(baos, data.length, type, gatewayIndex);
			baos.write(data);
			return baos.toByteArray();
		} catch (IOException ex) {
			throw new HttpGatewayException(ex);
		}
	}


	/**
	 * With 8 data bytes, type 5 and index 2, the header is length 20, version 1091, type 5, id 0
	 * and index 2, which is 14 bytes before the data.
	 */
	private static void writeFlapHeader(OutputStream os, int dataLength, int type, int gatewayIndex) throws IOException {
		ByteCodec.writeShort(os, 12 + dataLength);
		ByteCodec.writeShort(os, OSCAR_VERSION);
		ByteCodec.writeShort(os, type);
		ByteCodec.writeInt(os, 0L);
		ByteCodec.writeInt(os, gatewayIndex);
	}


	/**
	 * The no-cache headers ask the proxy not to serve a stored reply to a poll or post. Package
	 * visibility lets the registry use them on the hello request.
	 */
	static void addDefaultHeaders(IHttpRequestClient request) {
		request.addHeader("User-Agent", USER_AGENT);
		request.addHeader("Cache-Control", "no-cache");
		request.addHeader("Pragma", "no-cache");
	}
	
	
	/**
	 * The finished flag lets only the first of error, content or disconnect reach the callback.
	 * Because the methods are synchronized, events arriving on different threads are handled one
	 * at a time.
	 */
	private static class GatewayResponseListener implements IHttpResponseListener { 
		private final HttpGateway gateway;
		private final boolean parseContent;
		private final GatewayCallback listener; 
		private boolean finished = false;
		
		
		private GatewayResponseListener(HttpGateway gateway, boolean parseContent, GatewayCallback listener) {
			this.gateway = gateway;
			this.parseContent = parseContent;
			this.listener = listener;
		}
		
		
		/**
		 * Nothing is done until the full body arrives.
		 */
		public synchronized void receivedHead(IHttpResponseClient response) {
			//EMPTY
		}
		
		
		public synchronized void error(Throwable ex) {
			if (finished) {
				return;
			}
			this.finished = true;
			
			if (null != this.listener) {
				this.listener.onFailure(new HttpGatewayException(ex));
			}
		}
		
		
		/**
		 * The callback also serves as the FLAP data handler, so data frames reach it before
		 * onSuccess. A parse or status failure goes to onError, while transport failures go to
		 * onFailure.
		 */
		public synchronized void receivedContent(IHttpResponseClient response) { 
			if (finished) {
				return;
			}
			finished = true;
			
			try {
				handleResponse(this.gateway, response, this.parseContent, this.listener);
				if (null != this.listener) {
					this.listener.onSuccess();
				}
			} catch (HttpGatewayException e) {
				if (null != this.listener) {
					this.listener.onError(e);
				}
			}
		}
		
		
		/**
		 * A disconnect that comes first reports a failure to the listener and suppresses all later events.
		 */
		public synchronized void disconnected() { 
			if (finished) {
				return;
			}
			finished = true;
			
			if (null != this.listener) {
				this.listener.onFailure(new HttpGatewayException("Connection closed before the response was complete"));
			}
		}
	}
	
	
	/**
	 * If the request cannot be built, onFailure is called on the caller's thread and nothing is
	 * sent. Otherwise the result arrives later through the listener.
	 */
	public static void sendGetAsync(HttpGateway gateway, boolean readContent, GatewayCallback listener) {
		IHttpRequestClient request;
		try {
			request = createGetRequest(gateway);
		} catch (HttpGatewayException e1) {
			if (null != listener) {
				listener.onFailure(e1);
			}
			if (logEnabled) {
				OscarHelper.debug("HTTP GET Request - Gateway with index " + gateway.getIndex() + " - FAILED prepare request");
			}
			return;
		}

		if (logEnabled) {
			OscarHelper.debug("HTTP GET Request - Gateway with index " + gateway.getIndex() + (logClient ? " - " + request : ""));
		}
		
		gateway.getGetClient().execute(request, new GatewayResponseListener(gateway, readContent, listener));
	}
	
	public static void sendPostAsync(HttpGateway gateway, byte[] data, boolean readContent, GatewayCallback listener) {
		sendPostAsyncWithType(gateway, data, TYPE_DATA, readContent, listener);
	}
	
	
	/**
	 * Shared by the async data post; dataType picks the frame type written into the header.
	 */
	private static void sendPostAsyncWithType(HttpGateway gateway, byte[] data, int dataType, boolean readContent, GatewayCallback listener) {
		IHttpRequestClient request;
		try {
			request = createPostRequest(gateway, data, dataType);
		} catch (HttpGatewayException e1) {
			if (null != listener) {
				listener.onFailure(e1);
			}
			if (logEnabled) {
				OscarHelper.debug("HTTP POST Request - Gateway with index " + gateway.getIndex() + " - FAILED prepare request");
			}
			return;
		}

		if (logEnabled) {
			OscarHelper.debug("HTTP POST Request - Gateway with index " + gateway.getIndex() + " - " +  (logClient ? request : gateway.getSequence()));
		}
		
		gateway.getPostClient().execute(request, new GatewayResponseListener(gateway, readContent, listener));
	}
}
