/*
 * Carries one encoded chat message to the conference's participants and needs a non-empty
 * participant set and a non-null message.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.model.StatusMessage;

import java.util.Set;

public final class ConferenceSendRequest extends ConferenceRequest {
    private final StatusMessage message;

    public ConferenceSendRequest(ConferenceUid conferenceUid, ConferenceAttributes properties, Set listParticipants, StatusMessage message) {
        super(conferenceUid, properties, listParticipants);
        // These checks run after the superclass constructor, so the superclass first receives
        // whatever list was passed.
        if (null == listParticipants || listParticipants.size() <= 0) throw new IllegalArgumentException("Invalid list");
        if (null == message) throw new NullPointerException("message");
        this.message = message;
    }

    public StatusMessage getMessage() { return this.message; }

    @Override
    public final String toString() {
        // The leading arrow marks it in traces as an outgoing request.
        return "<- Conference Message: "
                + " message=" + this.message
                + ", " + super.toString()
                ;
    }
}
