/*
 * Sits in a filter chain as a codec. Received ByteBuffers go through the decoder and reach the
 * next filter as decoded messages. Written messages go through the encoder and leave as encoded
 * buffers, followed by an empty marker that carries the message and the caller's future. A message
 * that is already a ByteBuffer passes either way untouched. At session close the decoder may emit
 * one last message before both codecs drop their per-session state.
 */
package com.zalrelix.comm.filter.codec;

import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.FilterAdapter;
import com.zalrelix.comm.common.IFutureWrite;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.common.support.DefaultFuture;
import com.zalrelix.comm.filter.codec.output.AbstractWriteBufferQueue;
import com.zalrelix.comm.filter.codec.output.BufferedDecoderOutput;

/**
 * Filter that decodes received bytes into messages with its decoder and encodes written
 * messages into bytes with its encoder. The handler is told of a written message once all its
 * bytes are written; the encoded buffers themselves are not reported.
 */
public class CodecProtocol extends FilterAdapter {
    private final EncoderProtocol encoder;
    private final DecoderProtocol decoder;

    /**
     * Any exception from the factory becomes an IllegalArgumentException that names the factory,
     * so a broken factory fails when the filter is built.
     */
    public CodecProtocol(ProtocolCodecFactory factory) {
        if (null == factory) {
            throw new NullPointerException("factory");
        }
        try {
            this.encoder = factory.getEncoderProtocol();
            this.decoder = factory.getDecoderProtocol();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot get codec of " + factory, e);
        }
    }

    public CodecProtocol(EncoderProtocol encoder, DecoderProtocol decoder) {
        if (null == encoder) {
            throw new NullPointerException("encoder");
        }
        if (null == decoder) {
            throw new NullPointerException("decoder");
        }
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public EncoderProtocol getEncoder() {
        return encoder;
    }

    public DecoderProtocol getDecoder() {
        return decoder;
    }

    /**
     * Decoded messages collect in the buffered output, which is flushed in the finally block, so
     * messages decoded before a failure still reach the next filter. A DecoderProtocolException
     * passes on unchanged; any other exception is wrapped in one.
     */
    @Override
    public void messageReceived(MessageSink nextFilter, ISession session, Object message) throws Exception {
        if (!(message instanceof ByteBuffer)) {
            nextFilter.messageReceived(session, message);
            return;
        }
        BufferedDecoderOutput out = new BufferedDecoderOutput(session, nextFilter);
        try {
            decoder.decode(session, (ByteBuffer) message, out);
        } catch (DecoderProtocolException e) {
            throw e;
        } catch (Exception e) {
            throw new DecoderProtocolException(e.getMessage(), e);
        } finally {
            out.flush();
        }
    }

    /**
     * Encoded pieces are dropped so the handler sees only whole messages. The marker is unwrapped
     * so the next filter gets the message the caller wrote.
     */
    @Override
    public void messageSent(MessageSink nextFilter, ISession session, Object message) throws Exception {
        if (message instanceof EncodedBuffer) {
            return;
        }
        if (message instanceof MessageBuffer) {
            nextFilter.messageSent(session, ((MessageBuffer) message).message);
            return;
        }
        nextFilter.messageSent(session, message);
    }

    /**
     * Encoding runs in the caller's thread. The caller's future goes only to the marker written
     * after the encoded buffers; if encode throws, no marker is written.
     */
    @Override
    public void filterWrite(final MessageSink nextFilter, final ISession session, WriteRequest writeRequest) throws Exception {
        Object message = writeRequest.getMessage();
        if (message instanceof ByteBuffer) {
            nextFilter.filterWrite(session, writeRequest);
            return;
        }
        EncoderOutput out = new EncoderOutput(nextFilter, session);
        try {
            encoder.encode(session, message, out);
        } catch (EncoderProtocolException e) {
            throw e;
        } catch (Exception e) {
            throw new EncoderProtocolException("Cannot encode " + message, e);
        }
        // an empty buffer carrying the message: once it is written, the whole message is
        nextFilter.filterWrite(session, new WriteRequest(new MessageBuffer(message), writeRequest.getFuture()));
    }

    /**
     * The finally block flushes any message from finishDecode and disposes both codecs before the
     * close goes on, even when finishDecode throws.
     */
    @Override
    public void sessionClosed(MessageSink nextFilter, ISession session) throws Exception {
        BufferedDecoderOutput out = new BufferedDecoderOutput(session, nextFilter);
        try {
            decoder.finishDecode(session, out);
        } finally {
            out.flush();
            decoder.dispose(session);
            encoder.dispose(session);
            nextFilter.sessionClosed(session);
        }
    }

    /**
     * Passes each encoded buffer on as soon as it is written.
     */
    private static final class EncoderOutput extends AbstractWriteBufferQueue {
        private final MessageSink nextFilter;
        private final ISession session;
        /**
         * Future of the latest drained buffer; stays null until one is drained, and getWriteFuture
         * returns it.
         */
        private IFutureWrite lastFuture;

        EncoderOutput(MessageSink nextFilter, ISession session) {
            this.nextFilter = nextFilter;
            this.session = session;
        }

        /**
         * drainToFuture runs after every enqueue, so buffers are not held until encoding ends. A
         * null result keeps the earlier future.
         */
        public void write(ByteBuffer buffer) {
            enqueue(buffer);
            IFutureWrite f = drainToFuture();
            if (null != f) {
                lastFuture = f;
            }
        }

        public IFutureWrite getWriteFuture() {
            return lastFuture;
        }

        /**
         * The EncodedBuffer wrapper lets messageSent recognise and drop the piece; each piece gets
         * its own DefaultFuture for the session.
         */
        @Override
        protected IFutureWrite encodeBuffer(ByteBuffer buffer) {
            DefaultFuture future = new DefaultFuture(session);
            nextFilter.filterWrite(session, new WriteRequest(new EncodedBuffer(buffer), future));
            return future;
        }
    }

    /**
     * Bytes of an encoded message.
     */
    private static final class EncodedBuffer extends ByteBuffer {
        EncodedBuffer(ByteBuffer buffer) {
            super(buffer.buf());
        }
    }

    /**
     * Empty buffer that stands for a whole encoded message.
     */
    private static final class MessageBuffer extends ByteBuffer {
        /**
         * The caller's message; messageSent hands it on in place of this empty buffer.
         */
        final Object message;

        MessageBuffer(Object message) {
            super(java.nio.ByteBuffer.allocate(0));
            this.message = message;
        }

        @Override
        public String toString() {
            return String.valueOf(message);
        }
    }
}
