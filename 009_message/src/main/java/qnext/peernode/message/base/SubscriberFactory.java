package qnext.peernode.message.base;

import com.zalrelix.utility.BitStream;

/**
 * Helpers shared by the message subscribers.
 */
public final class SubscriberFactory
{
	private SubscriberFactory()
		{
		}

	/**
	 * Reads back an object that Toolbox.objectToBytes wrote; null for null or unreadable data.
	 */
	public static Object bytesToObject(byte[] data)
		{
		if (data==null)
			return(null);
		try
			{
			return(BitStream.bytesToObject(data));
			}
		catch (Exception e)
			{
			e.printStackTrace();
			return(null);
			}
		}
}
