/*
 * Plain public-field record naming a zone's jar, name, description and id.
 */
package qnext.client.internal;

public class PublicZoneItem
{
	public String	jarName;

	public String	zoneName;

	public String	zoneDesc;

	public int		zoneID;
}
