package qnext.external.services.common.xml;

/**
 * PeerBinding keeps its serialized XML here: config in value, service in server data and client in
 * the tag (which configuration and server services reject).
 */
public interface PeerProperties 
{
	public void setValue( String value );
	public String getValue();
	
	public void setServerData( String value );
	public String getServerData();
	
	public void rejectSet( String value );
	public String rejectGet();
	
	public void setInstanceData( String name , Object value , boolean persistent );
	public Object getInstanceData( String name );
}
