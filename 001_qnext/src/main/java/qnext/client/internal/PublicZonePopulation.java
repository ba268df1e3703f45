/*
 * Pairs a zone id with its population count as public fields.
 */
package qnext.client.internal;

public class PublicZonePopulation
{
	public int	population;

	public int	zoneID;
}
