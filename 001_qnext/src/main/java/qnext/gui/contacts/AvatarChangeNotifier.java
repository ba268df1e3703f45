/*
 * Keeps a set of avatar-change listeners and calls each one when notifyAvatarChanged runs. The
 * list is static, so every instance shares one registration list, and all access to it is
 * synchronized on that list.
 */
package qnext.gui.contacts;

import java.util.ArrayList;

import qnext.client.implement.AvatarChangeListener;

public final class AvatarChangeNotifier 
{
	private static final ArrayList listeners = new ArrayList();

	public AvatarChangeNotifier()
	{
	}

	/**
	 * Returns false when the listener is already registered, so each listener is held once.
	 * Removal likewise returns false for a listener that was never added.
	 */
	public boolean addAvatarChangeListener(AvatarChangeListener listener)
	{
		synchronized(this.listeners)
		{
			if(this.listeners.contains(listener) == false)
			{
				return this.listeners.add(listener);
			}
		}

		return false;
	}

	public boolean removeAvatarChangeListener(AvatarChangeListener listener)
	{
		synchronized(this.listeners)
		{
			if(this.listeners.contains(listener))
			{
				return this.listeners.remove(listener);
			}
		}

		return false;
	}

	public boolean addListener(AvatarChangeListener listener)
	{
		return addAvatarChangeListener(listener);
	}

	public boolean removeListener(AvatarChangeListener listener)
	{
		return removeAvatarChangeListener(listener);
	}

	protected void notifyAvatarChanged()
	{
		AvatarChangeListener[] listeners;

		// The listeners are copied into an array under the lock and called outside it, so a
		// listener may add or remove itself inside avatarChanged without disturbing the loop.
		synchronized(this.listeners)
		{
			listeners = new AvatarChangeListener[this.listeners.size()];
			this.listeners.toArray(listeners);
		}

		for(int i = 0; i < listeners.length; i++)
		{
			listeners[i].avatarChanged();
		}
	}
}
