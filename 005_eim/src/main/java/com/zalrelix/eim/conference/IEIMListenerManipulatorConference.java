/*
 * Callback receiving manipulator-level conference events, such as init or system failure, with the
 * sending client.
 */
package com.zalrelix.eim.conference;

import com.zalrelix.eim.IClient;

public interface IEIMListenerManipulatorConference {
    void onReceiveEvent(
            IClient sender, EIMEventManipulatorConference event);
}
