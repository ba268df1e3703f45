/*
 * Callback receiving each conference event together with the client that sent it.
 */
package com.zalrelix.eim.conference;

import com.zalrelix.eim.IClient;

public interface IEIMListenerConference {
    void onReceiveEvent(IClient sender, EIMEventConference event);
}
