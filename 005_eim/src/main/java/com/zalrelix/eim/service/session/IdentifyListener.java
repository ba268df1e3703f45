/*
 * Callback for identification events, given either a runnable or an identify packet.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.eim.model.IEIMIdentify;

public interface IdentifyListener {

    void onIdentify(IdentifiedRunnable runnable);

    void onIdentify(final IEIMIdentify packet);
}
