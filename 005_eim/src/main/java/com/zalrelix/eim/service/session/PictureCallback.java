/*
 * Callback for transport events and I/O errors with a fault type.
 */
package com.zalrelix.eim.service.session;

import java.io.IOException;

public interface PictureCallback extends StatusListener {
	void onEvent(TransportException packet);

	void onError(int faultType, IOException ex);
}
