/*
 * Opens HTTP gateway sessions through an HTTP proxy, one cached entry per caller-supplied key. The
 * first open for a key sends a GET "hello" request and parses the binary reply to learn the server
 * name and address. It then stores both, along with two HTTP clients, in a map. Later opens for
 * the same key skip the handshake. They issue a new HttpGateway on the cached clients, with an
 * index one higher than the last gateway and the same sequence. The map is touched only inside the
 * synchronized openGateway, so concurrent opens are serialized.
 */
package com.zalrelix.eim.service.oscar.gateway;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.content.IHttpContentInSimple;
import com.zalrelix.eim.service.oscar.OscarHelper;
import com.zalrelix.eim.service.oscar.buffer.GatewayBuffer;
import com.zalrelix.eim.util.exception.ByteCodec;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class HttpGatewayRegistry {
	/**
	 * Created lazily by the synchronized getInstance, so at most one registry exists.
	 */
	private static HttpGatewayRegistry instance = null;

	
	public static synchronized HttpGatewayRegistry getInstance() {
		if (null == instance) {
			instance = new HttpGatewayRegistry();
		}
		return instance;
	}
	
	
	private final Map<Object, GatewayEntry> gateways = new HashMap<Object, GatewayEntry>();
	

	/**
	 * Throws IllegalArgumentException for a null or non-HTTP proxy and NullPointerException for a
	 * null key. If any handshake step throws, nothing is stored for the key, so the next call with
	 * that key starts the handshake again.
	 */
	public synchronized HttpGateway openGateway(ProxyEx proxy, Object key) throws HttpGatewayException {
		if (null == proxy || proxy.isHttp() == false) {
			throw new IllegalArgumentException("No valid HTTP proxy specified : "+proxy);
		}
		if (null == key) {
			throw new NullPointerException("No valid HTTP proxy gateway UID specified");
		}
		
		GatewayEntry entry = this.gateways.get(key);
		final int index;
		final int sequence;

		if (null == entry) {
			// Two separate clients are built from the same proxy settings; both are kept in the
			// entry and handed to every gateway opened for this key.
			final IHttpClient requestClient = FactoryHttp.createClient(new PropertiesConnection(null, -1, proxy));
			final IHttpClient pollClient = FactoryHttp.createClient(new PropertiesConnection(null, -1, proxy));

			URL helloUrl = null;
			try {
				helloUrl = new URL(OscarHttpGateway.HELLO_URL);
			} catch (MalformedURLException ex) {
				throw new HttpGatewayException(ex);
			}
			
			IHttpRequestClient helloRequest = FactoryHttp.createRequest("GET", helloUrl);
			OscarHttpGateway.addDefaultHeaders(helloRequest);
			if (OscarHttpGateway.logEnabled) {
				OscarHelper.debug("HTTP Request - Hello : " + helloRequest);
			}
			
			IHttpResponseClient helloResponse;
			try {
				helloResponse = requestClient.execute(helloRequest);
			} catch (ProtocolCodecException ex) {
				throw new HttpGatewayException(ex);
			} catch (IOException ex) {
				throw new HttpGatewayException(ex);
			}
			
			if ((helloResponse == null) || (helloResponse.getStatusCode() !=  HttpURLConnection.HTTP_OK)) {
				if (OscarHttpGateway.logEnabled) {
					OscarHelper.error("HTTP Response - Hello response error : " + helloResponse);
				}
				throw new HttpGatewayException("Hello request received invalid response : " + helloResponse);
			}
			
			if (OscarHttpGateway.logEnabled) {
				OscarHelper.debug("HTTP Response - " + helloResponse);
			}
			
			// The cast assumes the response body is simple in-memory content; any other content
			// type would fail here with ClassCastException.
			byte[] content = ((IHttpContentInSimple) helloResponse.getContentIn()).getAsBytes();
			if ((content == null) || (content.length == 0)) {
				if (OscarHttpGateway.logEnabled) {
					OscarHelper.error("HTTP Response - Hello response has no content");
				}
				throw new HttpGatewayException("Hello response has no content");
			}

			GatewayBuffer buff = GatewayBuffer.wrap(content);
			
			// 31 is the 30 bytes up to the end of the name-length field plus at least one byte of
			// server name.
			if (buff.remaining() < 31) {
				if (OscarHttpGateway.logEnabled) {
					OscarHelper.error("HTTP Response - Hello response content is less than 31 bytes : " + buff);
				}
				throw new HttpGatewayException("Hello response content is less than 31 bytes : " + buff);
			}
			
			// Reply header fields sit at fixed offsets; only the type at offset 4 is checked.
			int seqId = ByteCodec.readShort(buff, 0);
			int dummy = ByteCodec.readShort(buff, 2);
			int flapType = ByteCodec.readShort(buff, 4);

			if (flapType != OscarHttpGateway.TYPE_HELLO_REPLY) {
				if (OscarHttpGateway.logEnabled) {
					OscarHelper.error("HTTP Response - Hello response is invalid, not the \"hello reply\" type : " + flapType);
				}
				throw new HttpGatewayException("Hello response is invalid");
			}
			
			// 16-byte address field, followed by the length-prefixed server name
			GatewayBuffer addrBuff = buff.slice(12, 16);
			// The server-name length is at offset 28 and the name starts at offset 30.
			int serverNameLengthString = ByteCodec.readShort(buff, 28);
			
			// The name must be 1 to 256 bytes and fit in the buffer. For example, length 10 needs
			// at least 40 bytes remaining.
			if ((buff.remaining() < (30+ serverNameLengthString)) || serverNameLengthString == 0 || serverNameLengthString > 256) {
				if (OscarHttpGateway.logEnabled) {
					OscarHelper.error("HTTP Response - Hello response content has 'httpServerLen' invalid : " + serverNameLengthString);
				}
				throw new HttpGatewayException("Hello response has 'httpServerLen' invalid : " + serverNameLengthString);
			}
			
			GatewayBuffer hostBuff = buff.slice(30, serverNameLengthString);
			// All whitespace is stripped from the decoded address text.
			String address = ByteCodec.readString(addrBuff).replaceAll("\\s*", "");
			String serverName = ByteCodec.readServerName(hostBuff);

			// The entry is stored only after every check passes, so a malformed hello reply never
			// leaves a cached entry.
			this.gateways.put(key, (entry = new GatewayEntry(requestClient, pollClient, serverName, address)));
			
			// The first gateway for a key starts at index 1 and sequence 1.
			index = 1;
			sequence = 1;
		} else {
			//reuse the old connection with increased gateway index
			index = entry.currentGateway.getIndex()+1;
			// For example, if the last gateway had index 3 and sequence 9, the new one gets index
			// 4 and keeps sequence 9.
			sequence = entry.currentGateway.getSequence();
		}
		
		final HttpGateway gateway = new HttpGateway(entry.requestClient, entry.pollClient, entry.serverName, entry.address, index, sequence);
		// Recording the newest gateway is what lets the next open for this key derive its index.
		entry.currentGateway = gateway;
		
		if (OscarHttpGateway.logEnabled) {
			OscarHelper.debug("HTTP - Established new HTTP gateway connection : " + gateway);
		}

		return gateway;
	}


	/**
	 * Per-key cached handshake result: the two clients and the parsed server name and address are
	 * fixed, and only the latest gateway changes.
	 */
	private static class GatewayEntry {
		private final IHttpClient requestClient;
		private final IHttpClient pollClient;
		private final String serverName;
		private final String address;
		private HttpGateway currentGateway;

		
		private GatewayEntry(IHttpClient requestClient, IHttpClient pollClient, String serverName, String address) {
			this.requestClient = requestClient;
			this.pollClient = pollClient;
			this.serverName = serverName;
			this.address = address;
		}
	}
}
