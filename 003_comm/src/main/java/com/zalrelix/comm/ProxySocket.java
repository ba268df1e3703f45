/*
 * Socket that reaches its target through a SOCKS proxy. connect opens the wrapped plain socket to
 * the proxy's host and port. negotiateProxy then exchanges SOCKS messages over it until the
 * negotiator reports success, after which the stream leads to the requested endpoint. Every other
 * method forwards to the wrapped socket, except getInetAddress and getPort, which report the
 * target once negotiation has begun. A connect that fails with an IOException closes the wrapped
 * socket before rethrowing.
 */
package com.zalrelix.comm;

import com.zalrelix.comm.handler.negotiate.socks.SocksProtocolNegotiator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

final class ProxySocket extends Socket
	{

	private final Socket socket; // simple delegate
	private final ProxyEx proxy;

	private InetSocketAddress remoteAddress;

	/**
	 * Rejects a null or non-SOCKS proxy up front; the wrapped socket is created unconnected.
	 */
	ProxySocket(ProxyEx proxy) throws SocketException
		{
		if (null == proxy)
			{
			throw new NullPointerException("proxyEx");
			}
		if (!proxy.isSocks())
			{
			throw new IllegalArgumentException("Proxy must be socks: " + proxy);
			}
		this.proxy = proxy;
		this.socket = new Socket();
		}

	private void negotiateProxy(final SocketAddress endpoint) throws IOException
		{
		if (endpoint instanceof InetSocketAddress)
			{
			// Set before negotiation, so getInetAddress and getPort switch to the target even if
			// negotiation later fails.
			remoteAddress = (InetSocketAddress) endpoint;
			PropertiesConnection handler = new PropertiesConnection(remoteAddress.getHostName(),
			    remoteAddress.getPort(), proxy);
			SocksProtocolNegotiator socks = new SocksProtocolNegotiator(handler);
			// The first request is sent unprompted; each later one answers what the proxy sent
			// back.
			ByteArrayOutputStream response = socks.startNegotiation();
			socket.getOutputStream().write(response.toByteArray());

			// For the handshake, the read timeout is replaced by the connect timeout FactorySocket
			// derives from the handler, and the previous value is restored afterwards.
			final int soTimeout = socket.getSoTimeout();
			final int timeOut = FactorySocket.getValidConnectTimeout(handler.getTimeOutMs());
			socket.setSoTimeout(timeOut);
			while (socks.getState() != SocksProtocolNegotiator.SocksNegotiationState.eNegotiateOk)
				{
				// negotiate reads the proxy's reply from the stream; a null result means nothing
				// is sent back this round.
				response = socks.negotiate(socket.getInputStream());
				if (null != response)
					{
					socket.getOutputStream().write(response.toByteArray());
					}
				}

			socket.setSoTimeout(soTimeout);
			}
		else
			{
			// Only InetSocketAddress endpoints carry the host name and port the negotiator needs.
			throw new IllegalArgumentException("Parameter endpoint must be instanceof InetSocketAddress " + endpoint);
			}
		}

	public void bind(SocketAddress nAddr) throws IOException
		{
		socket.bind(nAddr);
		}

	public synchronized void close() throws IOException
		{
		socket.close();
		}

	public void connect(SocketAddress remoteEndpoint) throws IOException
		{
		try
			{
			// The caller's endpoint is the target; the socket itself always connects to the proxy
			// address.
			InetSocketAddress endpoint = new InetSocketAddress(proxy.getHostProxy(), proxy.getPortProxy());
			socket.connect(endpoint);
			negotiateProxy(remoteEndpoint);
			}
		catch (IOException ex)
			{
			// Closing the streams can fail when the proxy connection never opened; that is ignored
			// and the socket is closed anyway.
			try
				{
				socket.getInputStream().close();
				socket.getOutputStream().close();
				}
			catch (IOException ignored)
				{
				// streams unavailable; the socket is closed below
				}
			socket.close();
			throw ex;
			}
		}

	public void connect(SocketAddress endpoint, int timeout) throws IOException
		{
		try
			{
			// Same as connect(endpoint), but the timeout bounds only the TCP connect to the proxy,
			// not the SOCKS handshake.
			InetSocketAddress proxyEndpoint = new InetSocketAddress(proxy.getHostProxy(), proxy.getPortProxy());
			socket.connect(proxyEndpoint, timeout);
			negotiateProxy(endpoint);
			}
		catch (IOException ex)
			{
			socket.close();
			throw ex;
			}
		}

	/**
	 * Returns null, because the wrapped socket was created with new Socket() rather than from a
	 * channel.
	 */
	public SocketChannel getChannel()
		{
		return socket.getChannel();
		}

	public InetAddress getInetAddress()
		{
		// once negotiated, report the target endpoint instead of the proxy
		return (null == remoteAddress) ? socket.getInetAddress() : remoteAddress.getAddress();
		}

	public int getPort()
		{
		// once negotiated, report the target endpoint instead of the proxy
		return (null == remoteAddress) ? socket.getPort() : remoteAddress.getPort();
		}

	public InputStream getInputStream() throws IOException
		{
		return socket.getInputStream();
		}

	public boolean getKeepAlive() throws SocketException
		{
		return socket.getKeepAlive();
		}

	public InetAddress getLocalAddress()
		{
		return socket.getLocalAddress();
		}

	public int getLocalPort()
		{
		return socket.getLocalPort();
		}

	public SocketAddress getLocalSocketAddress()
		{
		return socket.getLocalSocketAddress();
		}

	public boolean getOOBInline() throws SocketException
		{
		return socket.getOOBInline();
		}

	public OutputStream getOutputStream() throws IOException
		{
		return socket.getOutputStream();
		}

	public synchronized int getReceiveBufferSize() throws SocketException
		{
		return socket.getReceiveBufferSize();
		}

	/**
	 * Unlike getInetAddress, this still returns the proxy's address after negotiation.
	 */
	public SocketAddress getRemoteSocketAddress()
		{
		return socket.getRemoteSocketAddress();
		}

	public boolean getReuseAddress() throws SocketException
		{
		return socket.getReuseAddress();
		}

	public synchronized int getSendBufferSize() throws SocketException
		{
		return socket.getSendBufferSize();
		}

	public int getSoLinger() throws SocketException
		{
		return socket.getSoLinger();
		}

	public synchronized int getSoTimeout() throws SocketException
		{
		return socket.getSoTimeout();
		}

	public boolean getTcpNoDelay() throws SocketException
		{
		return socket.getTcpNoDelay();
		}

	public int getTrafficClass() throws SocketException
		{
		return socket.getTrafficClass();
		}

	public boolean isBound()
		{
		return socket.isBound();
		}

	public boolean isClosed()
		{
		return socket.isClosed();
		}

	public boolean isConnected()
		{
		return socket.isConnected();
		}

	public boolean isInputShutdown()
		{
		return socket.isInputShutdown();
		}

	public boolean isOutputShutdown()
		{
		return socket.isOutputShutdown();
		}

	public void sendUrgentData(int nValue) throws IOException
		{
		socket.sendUrgentData(nValue);
		}

	public void setKeepAlive(boolean nOn) throws SocketException
		{
		socket.setKeepAlive(nOn);
		}

	public void setOOBInline(boolean nOn) throws SocketException
		{
		socket.setOOBInline(nOn);
		}

	public void setPerformancePreferences(int nConnectionTime, int nLatency, int nBandwidth)
		{
		socket.setPerformancePreferences(nConnectionTime, nLatency, nBandwidth);
		}

	public synchronized void setReceiveBufferSize(int nSize) throws SocketException
		{
		socket.setReceiveBufferSize(nSize);
		}

	public void setReuseAddress(boolean nOn) throws SocketException
		{
		socket.setReuseAddress(nOn);
		}

	public synchronized void setSendBufferSize(int nSize) throws SocketException
		{
		socket.setSendBufferSize(nSize);
		}

	public void setSoLinger(boolean nOn, int nTimeout) throws SocketException
		{
		socket.setSoLinger(nOn, nTimeout);
		}

	public synchronized void setSoTimeout(int nTimeout) throws SocketException
		{
		socket.setSoTimeout(nTimeout);
		}

	public void setTcpNoDelay(boolean nOn) throws SocketException
		{
		socket.setTcpNoDelay(nOn);
		}

	public void setTrafficClass(int nValue) throws SocketException
		{
		socket.setTrafficClass(nValue);
		}

	public void shutdownInput() throws IOException
		{
		socket.shutdownInput();

		}

	public void shutdownOutput() throws IOException
		{
		socket.shutdownOutput();

		}

	}
