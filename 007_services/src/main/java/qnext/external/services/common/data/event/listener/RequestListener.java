/*
 * Handler and Listener contract whose onRequest callback receives a Subscription to act on.
 */
package qnext.external.services.common.data.event.listener;

import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.interf.Handler;

public interface RequestListener extends Handler, Listener {
    void onRequest(Subscription subscription);
}
