/*
 * Sends a change of the account's screen-name format through the SNAC processor and reports the
 * outcome to the registered listeners. changeFormat builds the request and registers a request
 * listener: a matching reply goes to handleReply, and a timeout reports failure with the format
 * that was asked for. Listeners sit in a copy-on-write list, so adding or removing one while an
 * outcome is being fired does not disturb that loop.
 */
package com.zalrelix.eim.service.oscar.client.net.snac.services.account;

import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.snac.factory.Request;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;
import com.zalrelix.eim.service.snac.factory.SnacRequestSentEvent;
import com.zalrelix.eim.service.snac.factory.SnacRequestTimeoutEvent;
import com.zalrelix.eim.service.snac.factory.SnacResponseEvent;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The admin service on its own connection: it changes the format of the account's screen name.
 * The reply (subtype 0x0005) holds a permissions word, a TLV count and the TLVs: 0x0001 the new
 * format, 0x0008 an error code when the change was refused.
 */
public final class AccountModService {
    public static final int REPLY = 0x0005;
    public static final int TLV_ERROR_CODE = 0x0008;

    private final SnacProcessor processor;
    private final CopyOnWriteArrayList<AccountModListener> listeners = new CopyOnWriteArrayList<AccountModListener>();

    public AccountModService(final SnacProcessor processor) {
        if (null == processor) {
            throw new NullPointerException("processor");
        }
        this.processor = processor;
    }

    public SnacProcessor getProcessor() {
        return processor;
    }

    public void addListener(final AccountModListener listener) {
        // A listener already registered is not added again, so it hears each outcome once.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(final AccountModListener listener) {
        listeners.remove(listener);
    }

    /** Asks for the new format; the listeners hear whether the server took it. */
    public void changeFormat(final String format) {
        final AccountModRequest request = new AccountModRequest(format);
        processor.sendRequest(new Request(request, new Request.Listener() {
            public void onSent(final SnacRequestSentEvent event) {
            }

            public void onResponse(final SnacResponseEvent event) {
                handleReply(request, event.getSnacPacket());
            }

            public void onTimeout(final SnacRequestTimeoutEvent event) {
                fire(request, format, false);
            }
        }));
    }

    private void handleReply(final AccountModRequest request, final SnacPacket packet) {
        // A packet of any other family or subtype is dropped, and no listener hears anything for
        // this request.
        if (AccountModRequest.FAMILY != packet.getFamily() || REPLY != packet.getSubtype()) {
            return;
        }
        final ByteBlock data = packet.getData();
        String format = request.getFormat();
        boolean refused = false;
        // Parsing starts at offset 4, past the permissions word and the TLV count at offset 2. A
        // body shorter than 4 bytes gives a count of 0, which reports success with the requested
        // format.
        int pos = 4;
        final int count = data.getLength() >= 4 ? readShort(data, 2) : 0;
        // Example: a 10-byte body with count 1 and a TLV of type 0x0001, length 2. The header at 4
        // fits, pos becomes 8, and 8 + 2 <= 10, so the two bytes become the format.
        for (int i = 0; i < count && pos + 4 <= data.getLength(); i++) {
            final int type = readShort(data, pos);
            final int length = readShort(data, pos + 2);
            pos += 4;
            // A truncated TLV value stops parsing, and the TLVs read before it still count.
            if (pos + length > data.getLength()) {
                break;
            }
            if (AccountModRequest.TLV_SCREEN_NAME_FORMAT == type) {
                format = new String(data.subBlock(pos, length).toByteArray(), StandardCharsets.US_ASCII);
            } else if (TLV_ERROR_CODE == type) {
                // The error code's value is not read; the TLV being present is enough to mark the
                // change refused.
                refused = true;
            }
            pos += length;
        }
        fire(request, format, !refused);
    }

    private void fire(final AccountModRequest request, final String format, final boolean success) {
        for (final AccountModListener listener : listeners) {
            listener.onFormatChanged(request, format, success);
        }
    }

    private static int readShort(final ByteBlock data, final int offset) {
        // Big-endian unsigned 16-bit read, so the bytes 0x01 0x02 give 258.
        return ((data.get(offset) & 0xff) << 8) | (data.get(offset + 1) & 0xff);
    }
}
