package qnext.external.services.common.xml;

/**
 * How a configuration is stored as XML: the class of the object and the tag of the root element.
 */
public class ConfigParams
{
	private final Class peerClass;
	private final String rootTag;

	public ConfigParams( Class peerClass , String rootTag )
	{
		this.peerClass = peerClass;
		this.rootTag = rootTag;
	}

	/**
	 * Instantiated with its no-argument constructor when a configuration is read.
	 */
	public Class getPeerClass()
	{
		return( peerClass );
	}

	public String getRootTag()
	{
		return( rootTag );
	}
}
