/*
 * Sends a request that is answered by several reply packets and follows it until its last reply.
 * Each send registers its own packet listener on the processor before the request goes out, so no
 * reply arrives before something listens. The request itself decides which packets are its replies
 * and which one is the last.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging;

import com.zalrelix.eim.model.event.Command;
import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.oscar.protocol.snac.RequestListener;
import com.zalrelix.eim.service.oscar.protocol.snac.ResponseEvent;
import com.zalrelix.eim.service.oscar.protocol.snac.ResponseRequest;
import com.zalrelix.eim.service.snac.factory.Request;
import com.zalrelix.eim.service.snac.factory.SnacPacketEvent;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;

/**
 * Sends requests whose replies are read as events and hands each to the request's listener,
 * until the last; then the request's follow-up (such as an acknowledgement) goes out.
 */
public final class RequestSender {
    private final SnacProcessor processor;
    private final long ownUin;

    public RequestSender(final SnacProcessor processor, final long ownUin) {
        if (null == processor) {
            throw new NullPointerException("processor");
        }
        this.processor = processor;
        this.ownUin = ownUin;
    }

    public void send(final ResponseRequest request, final RequestListener listener) {
        // The request is given the account's UIN before it is sent.
        request.setOwnUin(ownUin);
        processor.addPacketListener(new SnacProcessor.PacketListener() {
            public void onSnacPacket(final SnacPacketEvent event) {
                final Command response = request.readResponse(event.getSnacPacket());
                // A packet the request does not read as its reply is ignored, and the listener
                // stays for the next one.
                if (null == response) {
                    return;
                }
                // On the last reply the listener removes itself, and the follow-up goes out before
                // the listener receives that last reply.
                if (request.isLast(response)) {
                    processor.removePacketListener(this);
                    final SnacCommand followUp = request.createFollowUp();
                    if (null != followUp) {
                        processor.sendRequest(new Request(followUp, null));
                    }
                }
                listener.handleResponse(new ResponseEvent(request, response));
            }
        });
        processor.sendRequest(new Request(request, null));
    }
}
