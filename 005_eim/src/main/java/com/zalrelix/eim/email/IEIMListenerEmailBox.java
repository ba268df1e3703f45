/*
 * Callback receiving email box events, typed by base class, with their client.
 */
package com.zalrelix.eim.email;

import com.zalrelix.eim.IClient;

public interface IEIMListenerEmailBox
{
	public abstract void onReceiveEvent(
		final IClient channel, final EIMEventEmailBox event);
}

//EOF
