/*
 * Callback contract with one no-argument notification that an avatar has changed.
 */
package qnext.client.implement;

public interface AvatarChangeListener
{
	void avatarChanged();
}
