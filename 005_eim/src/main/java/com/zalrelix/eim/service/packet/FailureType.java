/*
 * Lists the kinds of failure: login, picture upload, user rejection of a picture, and general.
 */
package com.zalrelix.eim.service.packet;

public enum FailureType {
    FailedLogin,
    FailedPictureUpload,
    General,
    FailedPictureUserReject
}
