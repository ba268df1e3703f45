package com.zalrelix.comm.filter.codec.output;

import com.zalrelix.comm.common.IFilter;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.common.support.BufferingSession;
import com.zalrelix.comm.filter.codec.DecoderProtocolOutput;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link DecoderProtocolOutput} that stores decoding results.
 * <p>
 * This class is not really a <em>stream</em> but a buffer: written messages are
 * kept until {@link #flush()} hands them on to the sink.
 * </p>
 */
public class BufferedDecoderOutput implements DecoderProtocolOutput {
    /**
     * Messages written by the decoder wait here, in write order, until flush() hands them to this
     * sink.
     */
    private final IFilter.MessageSink sink;
    private final List<Object> pending = new ArrayList<Object>();
    private final ISession session;

    public BufferedDecoderOutput(ISession session, IFilter.MessageSink sink) {
        this.sink = sink;
        this.session = session;
    }

    /**
     * The message is only queued, never delivered here; a buffering session also gets its own
     * buffer flushed after each add.
     */
    public void write(Object message) {
        pending.add(message);
        if (session instanceof BufferingSession) {
            ((BufferingSession) session).flushBuffer();
        }
    }

    /**
     * Delivers the oldest message first and empties the queue; does nothing when no message is
     * pending.
     */
    public void flush() {
        while (!pending.isEmpty()) {
            Object message = pending.remove(0);
            sink.deliver(session, message);
        }
    }
}
