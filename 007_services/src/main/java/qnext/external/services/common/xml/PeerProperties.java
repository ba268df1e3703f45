package qnext.external.services.common.xml;

/**
 * PeerBinding keeps its serialized XML here: config in value, service in name (read back through
 * getName2) and client in tag.
 */
public interface PeerProperties 
{
	public void setValue( String value );
	public String getValue();
	
	public void setName( String name );
	public String getName2();
	
	public void setTag( String tag );
	public String getTag();
	
	public void setProperty( String name , Object value , boolean persistent );
	public Object getProperty( String name );
}
