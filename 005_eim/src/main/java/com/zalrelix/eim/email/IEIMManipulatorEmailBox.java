package com.zalrelix.eim.email;

/**
 * Registers listeners for email box events from every client. Both methods declare
 * NullPointerException, so a null listener may be rejected.
 */
public interface IEIMManipulatorEmailBox
{
	/**
	 * Adds a listener for any event regarding any client.
	 *
	 * @param listener the listener of email box events
	 * @see #removeListener(IEIMListenerEmailBox)
	 */
	public abstract void addListener(final IEIMListenerEmailBox listener)
		throws NullPointerException;

	/**
	 * Removes a listener for any event regarding any client.
	 *
	 * @param listener the existing listener of email box events
	 * @see #addListener(IEIMListenerEmailBox)
	 */
	public abstract void removeListener(final IEIMListenerEmailBox listener)
		throws NullPointerException;
}

//EOF
