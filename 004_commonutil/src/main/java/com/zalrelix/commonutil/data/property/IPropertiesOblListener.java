package com.zalrelix.commonutil.data.property;

/**
 * Listener for properties update event.
 **/
public interface IPropertiesOblListener<K>
{
	/** properties update event callback. */
	public void propertiesUpdated( EventUpdateProp<K> ev );

}
