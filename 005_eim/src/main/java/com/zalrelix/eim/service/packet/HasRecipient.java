/*
 * Exposes the recipient uid of any event that implements it.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.UserUid;

public interface HasRecipient {
    UserUid getRecipient();
}
