/*
 * Callback receiving each contact list event, of any subtype, with the client that sent it.
 */
package com.zalrelix.eim.contactlist;

import com.zalrelix.eim.IClient;

public interface IEIMListenerContactList {
    void onReceiveEvent(IClient sender, EIMEventContactList event);
}
