package com.zalrelix.eim.service.oscar.client.net.snac.services.details;

import com.zalrelix.eim.service.oscar.client.impl.model.user.detail.UserDetailField;

import java.util.Collections;
import java.util.Map;

/**
 * A change of the own details, sent as one meta command per group of fields (basic, more, work,
 * authorization).
 */
public final class DetailsRequest {
    private final Map<UserDetailField, Object> details;
    private final Object field;
    private final int parts;

    DetailsRequest(final Map<UserDetailField, Object> details, final Object field, final int parts) {
        this.details = Collections.unmodifiableMap(details);
        this.field = field;
        this.parts = parts;
    }

    public Map<UserDetailField, Object> getDetails() {
        return details;
    }

    /** What the caller passed with the change. */
    public Object getField() {
        return field;
    }

    /** How many meta commands carry the change. */
    public int getParts() {
        return parts;
    }

    @Override
    public String toString() {
        return "DetailsRequest: parts=" + parts + ", fields=" + details.keySet();
    }
}
