/*
 * Accumulating decoder base. Bytes a subclass leaves unread are kept in a session attribute and
 * joined in front of the next received bytes. decode calls doDecode repeatedly, then either stores
 * what remains or clears the attribute, even when doDecode throws.
 */
package com.zalrelix.comm.filter.codec;

import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.ISession;

/**
 * Decoder that keeps the bytes not decoded yet in the session and adds the next received bytes
 * to them. doDecode is called while it returns true and bytes remain; it returns false when it
 * needs more bytes.
 */
public abstract class DecoderProtocolCumulative implements DecoderProtocol {
    /**
     * The identity hash gives each decoder instance its own key, so two such decoders on one
     * session keep separate leftovers.
     */
    private final String bufferKey = ISession.PERS_SESSION_PREFIX + getClass().getName() + ".buffer." + System.identityHashCode(this);

    public void decode(ISession session, ByteBuffer in, DecoderProtocolOutput out) throws Exception {
        ByteBuffer kept = (ByteBuffer) session.getAttribute(bufferKey);
        ByteBuffer buf;
        if (null != kept) {
            // Example: 3 kept bytes and 5 new ones give an 8-byte buffer, flipped so reading
            // starts at the kept bytes.
            buf = ByteBuffer.allocate(kept.remaining() + in.remaining());
            buf.put(kept);
            buf.put(in);
            buf.flip();
        } else {
            buf = in;
        }
        try {
            for (;;) {
                int oldPos = buf.position();
                boolean decoded = doDecode(session, buf, out);
                if (!decoded) {
                    break;
                }
                // A true result that consumed nothing would loop forever, so it is rejected.
                if (buf.position() == oldPos) {
                    throw new IllegalStateException("doDecode() can't return true when buffer is not consumed.");
                }
                if (!buf.hasRemaining()) {
                    break;
                }
            }
        } finally {
            // Remaining bytes are moved into a buffer of exactly their size before being stored;
            // with nothing left, the attribute is removed.
            if (buf.hasRemaining()) {
                ByteBuffer rest = ByteBuffer.allocate(buf.remaining());
                rest.put(buf);
                rest.flip();
                session.setAttribute(bufferKey, rest);
            } else {
                session.removeAttribute(bufferKey);
            }
        }
    }

    protected abstract boolean doDecode(ISession session, ByteBuffer in, DecoderProtocolOutput out) throws Exception;

    public void finishDecode(ISession session, DecoderProtocolOutput out) throws Exception {
    }

    public void dispose(ISession session) throws Exception {
        session.removeAttribute(bufferKey);
    }
}
