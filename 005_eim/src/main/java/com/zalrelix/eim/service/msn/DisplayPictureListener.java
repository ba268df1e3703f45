/*
 * A callback that delivers a friend's picture bytes with a result code and the attachment object
 * passed through.
 */
package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.model.UidUser;

public interface DisplayPictureListener {
    public enum PictureResult {
        GOOD,
        FILE_ACCESS_ERROR,
        PROTOCOL_ERROR,
        UNKNOWN
    }

    void onPictureReceived(ServiceListener session, UidUser friend, PictureResult result, byte[] bytes, Object attachment);
}
