/*
 * Collects outgoing ByteBuffers in a FIFO queue and passes them to a subclass's encodeBuffer.
 * mergeBuffers can first collapse two or more queued buffers into one, copying their remaining
 * bytes in queue order and releasing each original. drainToFuture then empties the queue, skips
 * buffers with nothing remaining, and returns the future of the last encoded buffer, or null if
 * none was encoded.
 */
package com.zalrelix.comm.filter.codec.output;

import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.IFutureWrite;
import com.zalrelix.comm.filter.codec.WriteBufferCodec;

import java.util.LinkedList;
import java.util.Queue;

public abstract class AbstractWriteBufferQueue implements WriteBufferCodec {
    private final Queue<ByteBuffer> queue = new LinkedList<ByteBuffer>();

    public Queue<ByteBuffer> getQueue() {
        return queue;
    }

    public void enqueue(ByteBuffer buffer) {
        queue.add(buffer);
    }

    public void mergeBuffers() {
        if (queue.size() < 2) return;
        int len = 0;
        for (ByteBuffer buffer : queue) {
            len += buffer.remaining();
        }
        // Example: queued buffers with 3 and 5 remaining bytes become one 8-byte buffer.
        ByteBuffer merged = ByteBuffer.allocate(len);
        ByteBuffer buffer;
        while (null != (buffer = queue.poll())) {
            merged.put(buffer);
            buffer.release();
        }
        merged.flip();
        queue.offer(merged);
    }

    public IFutureWrite drainToFuture() {
        if (queue.isEmpty())
            return null;
        IFutureWrite future = null;
        ByteBuffer buffer;
        while (null != (buffer = queue.poll())) if (buffer.hasRemaining()) {
            future = encodeBuffer(buffer);
        }
        return future;
    }

    protected abstract IFutureWrite encodeBuffer(ByteBuffer buffer);
}
