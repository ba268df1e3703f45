/*
 * Serializes an outgoing packet as an HTTP request. HttpRequestWriter produces buffers and hands
 * each one to the sink below, which writes it through the codec with writeAndWait and then marks
 * the request's start time.
 */
package com.zalrelix.comm.filter.httpcodec;

import com.zalrelix.comm.IPacketOut;
import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.filter.codec.WriteBufferCodec;
import com.zalrelix.comm.http.AbstractHttpMessage;
import com.zalrelix.comm.http.HttpRequestWriter;
import com.zalrelix.comm.http.HttpContentEncoder.BufferSink;
import com.zalrelix.comm.http.HttpContentEncoder.TransferException;

import java.io.IOException;

final class HttpRequestEncoder extends AbstractHttpEncoder
{

	@Override
	public void encode(final ISession session, Object message, final WriteBufferCodec codec) throws Exception
	{
		IPacketOut packetOut=(IPacketOut)message;
		HttpRequestWriter.writeOutgoing(packetOut,
		        new BufferSink()
		        {
			        @Override
                    public void write(ByteBuffer buffer, AbstractHttpMessage request) throws IOException
					{
						// Each buffer is refused once the session is closing or disconnected, so
						// the writer stops with a TransferException instead of writing to a dead
						// connection.
						if (session.isClosing() || !session.isConnected())
						{
							throw new TransferException();
						}
						writeAndWait(codec, buffer, request);
						request.markStartTime();
			        }
		        });
	}
}
