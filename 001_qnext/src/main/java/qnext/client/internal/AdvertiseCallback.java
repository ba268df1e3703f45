/*
 * Callback that receives advertisement text as a single string.
 */
package qnext.client.internal;

public interface AdvertiseCallback
{
	void setAdvertisment( String textLines );
}
