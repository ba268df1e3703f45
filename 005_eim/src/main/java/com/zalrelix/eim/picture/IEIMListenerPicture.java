/*
 * Callback that receives a picture event together with the client involved.
 */
package com.zalrelix.eim.picture;

import com.zalrelix.eim.IClient;

public interface IEIMListenerPicture
{
	void onReceiveEvent(final IClient client, final EIMEventPicture event);

}
