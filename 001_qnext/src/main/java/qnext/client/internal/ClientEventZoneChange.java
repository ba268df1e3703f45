/*
 * Carries an array of ClientEventZone entries with a target uid; the array is stored and returned
 * as given, not copied.
 */
package qnext.client.internal;

public class ClientEventZoneChange
{
	private ClientEventZone zones[];

	private int				targetUid;

	public ClientEventZoneChange(ClientEventZone zones[], int targetUid)
	{
		this.zones = zones;
		this.targetUid = targetUid;
	}

	public ClientEventZone[] getZones()
	{
		return this.zones;
	}

	public int getTargetUid()
	{
		return this.targetUid;
	}
}
