package qnext.client.internal;

/**
 * Fields are set once in the constructor and have no setters, so instances do not change.
 */
public class ClientEventInstantMessage
{
	private long	time;

	private String	message;

	private boolean	carbon;

	private int		carbonUid;


	/**
	 * 
	 * @param message - the message
	 * @param time - Time in millis of the message
	 * @param carbon - Carbon copy message
	 * @param carbonUid - Uid if carbon message
	 */
	public ClientEventInstantMessage(String message, long time, boolean carbon, int carbonUid)
	{
		this.message = message;
		this.time = time;
		this.carbon = carbon;
		this.carbonUid = carbonUid;
	}


	public long getTime()
	{
		return this.time;
	}

	public String getMsg()
	{
		return this.message;
	}

	public boolean isCarbon()
	{
		return this.carbon;
	}

	public int getCarbonUID()
	{
		return this.carbonUid;
	}
}
