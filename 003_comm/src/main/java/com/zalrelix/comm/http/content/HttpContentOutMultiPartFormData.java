/*
 * Builds a multipart/form-data request body from a list of parts and serves it as one input
 * stream. The constructor checks the parts, picks or generates a boundary, and precomputes the
 * total length together with each part's byte range. createInStream opens every part's own stream
 * and returns a reader that writes, for each part, a header block, the part data and a CRLF, then
 * the closing boundary. The reader keeps its progress in the outer currentPart and state fields,
 * so only one stream should be read at a time. A wrapping listener maps overall progress back onto
 * the part being sent.
 */
package com.zalrelix.comm.http.content;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.commonutil.data.base.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class HttpContentOutMultiPartFormData implements IHttpContentOut, IHttpTransferType {

    /**
     * Alphabet of 64 characters from which generated boundaries are drawn.
     */
    private static final char[] boundaryChars = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final String headerSeparator = ": ";
    private static final String crlf = "\r\n";
    private static final String boundaryPrefix = "--";

    /**
     * One encoder is shared by all instances, and the builder methods are synchronized because a
     * CharsetEncoder keeps state between uses.
     */
    protected static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
    private static final int unsetIndex = -1;
    private final String contentType;
    final List<HttpContentOutPart> parts;
    private final String boundary;
    /**
     * Index of the part being written: -1 until createInStream, then rising up to the number of
     * parts.
     */
    private int currentPart;
    private long contentLength;
    private final IListenerTransfer listenerTransfer;
    /**
     * Current step of the stream's state machine; set to CREATED whenever a stream is made.
     */
    private PartState state;
    /**
     * One range per part, in the same order, filled by computeContentLength and read by the
     * progress listener.
     */
    private final PartRange[] ranges;


    /**
     * Rejects a null list or any null element before doing any work, and replaces a null boundary
     * with a random one. The listener is always wrapped, even when null, so per-part listeners
     * still receive progress.
     */
    public HttpContentOutMultiPartFormData(String boundary,
                                           IListenerTransfer listenerTransfer,
                                           List<HttpContentOutPart> parts) {
        if (parts == null) {
            throw new NullPointerException("Null Parts");
        }
        for (HttpContentOutPart part : parts) {
            if (part == null) {
                throw new NullPointerException("Null Part");
            }
        }
        if (boundary == null) {
            boundary = generateBoundary();
        }
        this.contentType = buildContentType(boundary, null);
        this.parts = parts;
        this.boundary = boundary;
        this.currentPart = unsetIndex;
        this.ranges = new PartRange[parts.size()];
        // Fails with IllegalArgumentException if any part has a negative content length, such as a
        // chunked file.
        this.contentLength = computeContentLength(parts, ranges, boundary);
        this.listenerTransfer = new ProgressListener(listenerTransfer);

    }


    public HttpContentOutMultiPartFormData(String boundary, List<HttpContentOutPart> parts) {
        this(boundary, null, parts);
    }

    public HttpContentOutMultiPartFormData(String boundary, HttpContentOutPart... parts) {
        this(boundary, Arrays.asList(parts));
    }

    public HttpContentOutMultiPartFormData(String boundary, IListenerTransfer listener, HttpContentOutPart... parts) {
        this(boundary, listener, Arrays.asList(parts));
    }

    /**
     * The constructor passes a null charset, so the result holds only the type and the boundary.
     */
    private String buildContentType(String boundary, Charset headerCharset) {
        StringBuilder sb = new StringBuilder();
        sb.append("multipart/form-data; boundary=");
        sb.append(boundary);
        if (headerCharset != null) {
            sb.append("; charset=");
            sb.append(headerCharset.name());
        }
        return sb.toString();
    }

    /**
     * Draws each character at random from the boundary alphabet.
     */
    private String generateBoundary() {
        StringBuilder buffer = new StringBuilder();
        Random rand = new Random();
        int count = rand.nextInt(11) + 30; // a random size from 30 to 40
        for (int i = 0; i < count; i++) {
            buffer.append(boundaryChars[rand.nextInt(boundaryChars.length)]);
        }
        return buffer.toString();
    }

    /**
     * Read-only view over the same list given to the constructor.
     */
    public final Iterable<HttpContentOutPart> getParts() {
        return Collections.unmodifiableList(parts);
    }

    /**
     * Restarts at the first part. Every part's stream is opened at once in the MultiPartStream
     * constructor, which also resets the state to CREATED.
     */
    public InputStream createInStream() throws IOException {
        currentPart = 0;
        return new MultiPartStream(parts);
    }

    public String getBoundary() {
        return boundary;
    }

    /**
     * Sums the header, data and trailing CRLF of each part plus the closing boundary, and records
     * each part's byte range.
     * Example: a 120-byte header and 50 bytes of data give the range 0/120/170, and the next part
     * starts at 172. Encoding failures become IllegalArgumentException.
     */
    private static long computeContentLength(List parts, PartRange[] ranges, String boundary) {
        // cl is the running total, and f1, f2 and f3 hold the current part's header, data and
        // trailing CRLF sizes.
        long cl = 0;
        long f1 = 0;
        long f2 = 0;
        long f3 = 0;
        int index = 0;
        for (HttpContentOutPart part : (List<HttpContentOutPart>) parts) {
            if (part.getContentLength() < 0) {
                throw new IllegalArgumentException("No content length for=" + part);
            }

            try {
                f1 = buildPartHeader(part, boundary).remaining();
                f2 = part.getContentLength();
                f3 = buildCrlf().remaining();

                // The range stores the part start, the offset where its data begins and the offset
                // where its data ends; the trailing CRLF lies outside the range.
                ranges[index++] = new PartRange(cl, cl + f1, cl + f1 + f2);
                cl += f1 + f2 + f3;
            } catch (CharacterCodingException e) {
                throw new IllegalArgumentException("Can not calculate content length for=" + part, e);
            }
        }
        try {
            // The closing boundary adds the boundary length plus 6 bytes, for example 36 bytes
            // with a 30-character boundary.
            cl += buildClosingBoundary(boundary).remaining();
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("Can not calculate content length", e);
        }
        return cl;
    }

    public long getContentLength() {
        return this.contentLength;
    }

    /**
     * Parses the stored content type, passing text/plain as the fallback.
     */
    public MimeType getMimeType() {
        return MimeType.parse(contentType, MimeType.MT_TEXT_PLAIN);
    }

    public HttpTransferEncoding getTransferEncoding() {
        throw new UnsupportedOperationException("Not Implement");
    }

    public HttpDisposition getDisposition() {
        throw new UnsupportedOperationException("Not Implement");
    }

    public IListenerTransfer getListenerTransfer() {
        return listenerTransfer;
    }

    /**
     * Clamps the index into the list. Before streaming, -1 gives part 0; after the last part, when
     * currentPart equals the size (for example 3 of 3), it gives part 2.
     */
    public int getPreferredChunkSize() {
        HttpContentOutPart part = this.parts.get(Math.max(0, Math.min(this.currentPart, (this.parts.size() - 1))));
        return part.getPreferredChunkSize();
    }

    /**
     * Passes dispose on to every part in list order.
     */
    public void dispose() throws IOException {
        for (HttpContentOutPart part : parts) {
            part.dispose();
        }
    }

    /**
     * Writes the boundary line, the optional Content-Disposition and Content-Type lines, the
     * Content-Transfer-Encoding line and a blank line into a 65536-byte buffer. Sizing and
     * streaming both call it, so the computed length matches the bytes sent.
     */
    private static synchronized ByteBuffer buildPartHeader(HttpContentOutPart part, String boundary) throws CharacterCodingException {
        ByteBuffer partHeaderBuffer = ByteBuffer.allocate(65536);
        //"--"
        partHeaderBuffer.putString(boundaryPrefix, asciiEncoder);
        //<BOUNDARY>
        partHeaderBuffer.putString(boundary, asciiEncoder);
        //"\r\n"
        partHeaderBuffer.putString(crlf, asciiEncoder);

        // A header line is written only when the part provides its value, so a part with neither
        // value gets just the transfer encoding line.
        if (part.getDisposition() != null) {
            //"Content-Disposition"
            partHeaderBuffer.putString("Content-Disposition", asciiEncoder);
            //": "
            partHeaderBuffer.putString(headerSeparator, asciiEncoder);
            partHeaderBuffer.putString(part.getDisposition().toString(), asciiEncoder);
            //"\r\n"
            partHeaderBuffer.putString(crlf, asciiEncoder);
        }

        if (part.getMimeType() != null) {
            //"Content-Type"
            partHeaderBuffer.putString("Content-Type", asciiEncoder);
            //": "
            partHeaderBuffer.putString(headerSeparator, asciiEncoder);
            partHeaderBuffer.putString(part.getMimeType().toString(), asciiEncoder);
            //"\r\n"
            partHeaderBuffer.putString(crlf, asciiEncoder);
        }
        //"Content-Transfer-Encoding"
        partHeaderBuffer.putString("Content-Transfer-Encoding", asciiEncoder);
        //": "
        partHeaderBuffer.putString(headerSeparator, asciiEncoder);
        partHeaderBuffer.putString(part.getTransferEncoding().getValue(), asciiEncoder);
        //"\r\n"
        partHeaderBuffer.putString(crlf, asciiEncoder);
        // The second CRLF forms the blank line that ends the part's headers.
        partHeaderBuffer.putString(crlf, asciiEncoder);
        // Flipping switches the buffer to reading, so remaining() equals the number of bytes
        // written.
        partHeaderBuffer.flip();
        return partHeaderBuffer;
    }

    /**
     * Always two bytes, added after each part's data.
     */
    private static synchronized ByteBuffer buildCrlf() throws CharacterCodingException {
        ByteBuffer partHeaderBuffer = ByteBuffer.allocate(256);
        //"\r\n"
        partHeaderBuffer.putString(crlf, asciiEncoder);
        partHeaderBuffer.flip();
        return partHeaderBuffer;
    }

    /**
     * Produces the terminating line, in which the boundary is followed by an extra --.
     */
    private static synchronized ByteBuffer buildClosingBoundary(String boundary) throws CharacterCodingException {
        ByteBuffer partHeaderBuffer = ByteBuffer.allocate(256);
        //"--"
        partHeaderBuffer.putString(boundaryPrefix, asciiEncoder);
        //"--boundary--"
        partHeaderBuffer.putString(boundary, asciiEncoder);
        partHeaderBuffer.putString(boundaryPrefix, asciiEncoder);
        partHeaderBuffer.putString(crlf, asciiEncoder);
        partHeaderBuffer.flip();
        return partHeaderBuffer;
    }

    /**
     * Byte offsets of one part inside the whole body. The middle value is the offset where the
     * part's data begins, start plus the header length, and it is stored in dataEnd.
     */
    private static class PartRange {
        private final long start;
        private final long dataEnd;
        private final long end;

        public PartRange(long start, long dataStart, long end) {
            this.end = end;
            this.dataEnd = dataStart;
            this.start = start;
        }

        /**
         * Both ends are inclusive, so a count equal to end still maps to this part, while a count
         * on the CRLF between parts may match no range.
         */
        public boolean contains(long position) {
            return position >= start && position <= end;
        }

        /**
         * Maps an overall position to the data bytes sent for this part. With range 0/100/140,
         * position 60 gives 0, position 125 gives 25, and position 140 or later gives 40.
         */
        public long getPartOffset(long position) {
            if (position < dataEnd && position >= start) {
                return 0;
            }
            if (position >= dataEnd && position < end) {
                return position - dataEnd;
            }
            return end - dataEnd;
        }
    }

    /**
     * Input stream over the whole body that steps through PartState values. Between calls it keeps
     * a partly copied header, CRLF or closing boundary in pendingBuffer.
     */
    private class MultiPartStream extends InputStream {
        private final List<InputStream> partStreams;
        private ByteBuffer pendingBuffer;

        /**
         * Opens each part's stream right away, so a failure on any part stops creation before
         * reading begins.
         */
        MultiPartStream(List<HttpContentOutPart> allParts) throws IOException {
            partStreams = new ArrayList<InputStream>(allParts.size());
            for (HttpContentOutPart part : allParts) {
                partStreams.add(part.createInStream());
            }
            state = PartState.CREATED;
        }

        /**
         * Each call serves at most one segment, so it can return fewer bytes than len. For
         * example, a 120-byte header read with len 50 comes back as 50, 50 and 20 over three
         * calls.
         */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            switch (state) {
                case CREATED: {
                    if (pendingBuffer == null) {
                        pendingBuffer = buildPartHeader(parts.get(currentPart), getBoundary());
                    }
                    int rem = pendingBuffer.remaining();
                    int size = Math.min(rem, len);
                    pendingBuffer.get(b, off, size);
                    if (pendingBuffer.remaining() == 0) {
                        state = PartState.WRITTEN_PART_HEAD;
                        pendingBuffer = null;
                        return size;
                    } else {
                        // rem minus what is left equals the number of bytes just copied.
                        return rem - pendingBuffer.remaining();
                    }
                }
                case WRITTEN_PART_HEAD:
                case WRITTEN_PART_DATA: {
                    //write data
                    InputStream inStream = partStreams.get(currentPart);
                    final int read = inStream.read(b, off, len);
                    // When this part's data ends, control falls through to the CRLF case within
                    // the same call, so no zero-length read is returned.
                    if (read == -1) {
                        //data is finished
                        state = PartState.WRITTEN_PART_DATA_FINISH;
                    } else {
                        //data in pending
                        state = PartState.WRITTEN_PART_DATA;
                        return read;
                    }
                }
                case WRITTEN_PART_DATA_FINISH: {
                    if (pendingBuffer == null) {
                        pendingBuffer = buildCrlf();
                    }
                    final int rem = pendingBuffer.remaining();
                    final int size = Math.min(rem, len);
                    pendingBuffer.get(b, off, size);
                    if (pendingBuffer.remaining() == 0) {
                        //crlf is finished, advance to next part
                        currentPart++;
                        state = PartState.WRITTEN_PART_FOOTER;
                        pendingBuffer = null;
                        return size;
                    } else {
                        //more crlf is pending
                        return rem - pendingBuffer.remaining();
                    }
                }
                case WRITTEN_PART_FOOTER: {
                    // With two parts, currentPart becomes 1 after the first part, so the next
                    // header follows. It becomes 2 after the second part, and 2 + 1 > 2 selects
                    // the closing boundary.
                    if (currentPart + 1 > partStreams.size()) {
                        //current was the last part
                        // write boundary
                        // write crlf
                        if (pendingBuffer == null) {
                            pendingBuffer = buildClosingBoundary(getBoundary());
                        }
                        final int rem = pendingBuffer.remaining();
                        final int size = Math.min(rem, len);
                        pendingBuffer.get(b, off, size);
                        if (pendingBuffer.remaining() == 0) {
                            //Footer & crlf is finished
                            state = PartState.FINISH;
                            pendingBuffer = null;
                            return size;
                        } else {
                            //More footer is pending
                            return rem - pendingBuffer.remaining();
                        }
                    } else {
                        // Writes the next part's header, then moves straight on to its data.
                        if (pendingBuffer == null) {
                            pendingBuffer = buildPartHeader(parts.get(currentPart), getBoundary());
                        }
                        int rem = pendingBuffer.remaining();
                        int size = Math.min(rem, len);
                        pendingBuffer.get(b, off, size);
                        if (pendingBuffer.remaining() == 0) {
                            state = PartState.WRITTEN_PART_HEAD;
                            pendingBuffer = null;
                            return size;
                        } else {
                            return rem - pendingBuffer.remaining();
                        }
                    }
                }
                // End of stream is reported on this call and every later one.
                case FINISH:
                    return -1;
                default:
                    throw new IllegalStateException("Unhandled Stream state");
            }
        }

        @Override
        public int read() throws IOException {
            // Single-byte reads go through the array version. The mask returns values from 0 to
            // 255, so a byte of -1 comes back as 255 rather than signalling end of stream.
            byte[] single = new byte[1];
            int res = read(single, 0, 1);
            if (res == -1) {
                return -1;
            } else {
                return single[0] & 0xFF;
            }
        }
    }

    /**
     * Passes each event to the caller's listener, if there is one. It then restates the event in
     * part-relative terms for the listener of the part whose range holds the overall byte count.
     */
    private class ProgressListener implements IListenerTransfer {
        private final IListenerTransfer delegate;

        private ProgressListener(IListenerTransfer delegate) {
            this.delegate = delegate;
        }

        public boolean transferProgress(EventTransferProgress eventTransferProgress) {
            boolean consumed = false;
            if (delegate != null) {
                consumed = delegate.transferProgress(eventTransferProgress);
            }

            // Overall bytes sent so far, used to find the part; a count on a CRLF between parts
            // finds none and reaches only the caller's listener.
            long countTotal = eventTransferProgress.getCountTotal();

            int index = 0;
            HttpContentOutPart part = null;
            for (; index < ranges.length; index++) {
                if (ranges[index].contains(countTotal)) {
                    part = parts.get(index);
                    break;
                }
            }
            // Parts without their own listener get no events.
            if (part != null && part.getListenerTransfer() != null) {
                switch (eventTransferProgress.getState()) {

                    // Cancellation is forwarded with the part's data offset and length.
                    case Cancelling:
                    case Cancelled:
                        consumed = part.getListenerTransfer().transferProgress(new EventTransferProgress(true, ranges[index].getPartOffset(countTotal), part.getContentLength())) || consumed;
                        break;
                    case InProgress:
                        if (consumed) {
                            System.err.println(consumed);
                        }
                        // Data start, data in progress and data end each get their own event form.
                        // Counts inside the header match none of these and are not forwarded.
                        if (countTotal == ranges[index].dataEnd) {
                            consumed = part.getListenerTransfer().transferProgress(new EventTransferProgress(part.getContentLength())) || consumed;
                        } else if (countTotal > ranges[index].dataEnd && countTotal < ranges[index].end) {
                            consumed = part.getListenerTransfer().transferProgress(new EventTransferProgress(eventTransferProgress.getCountIter(), ranges[index].getPartOffset(countTotal), part.getContentLength())) || consumed;
                        } else if (countTotal == ranges[index].end) {
                            consumed = part.getListenerTransfer().transferProgress(new EventTransferProgress(false, ranges[index].getPartOffset(countTotal), part.getContentLength())) || consumed;
                        }
                        break;
                    // Failures carry the original cause along with the part offset.
                    case Failed:
                        consumed = part.getListenerTransfer().transferProgress(new EventTransferProgress(eventTransferProgress.getCause(), ranges[index].getPartOffset(countTotal), part.getContentLength())) || consumed;
                        break;
                    default:
                        break;
                }
            }

            // True if either the caller's listener or the part's listener consumed the event.
            return consumed;
        }
    }

    /**
     * Order of steps for each part: header, data, CRLF, then either the next part's header or the
     * closing boundary and FINISH.
     */
    enum PartState {
        CREATED, WRITTEN_PART_HEAD, WRITTEN_PART_DATA, WRITTEN_PART_DATA_FINISH, WRITTEN_PART_FOOTER, FINISH
    }
}
