/*
 * Binds up to three values, configuration, client and service, to a peer object. Each value is
 * converted to and from a string through the abstract serialize and deserialize methods. Each
 * value has its own format, and a null format turns off loading and storing of that value. load
 * and save choose which values to move by testing the peer's runtime type, so the strings read and
 * written depend on whether the peer is a client, service, configuration or live zone extension.
 */
package qnext.external.services.common.xml;

import java.io.PrintStream;

import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.services.DefaultLiveZoneExtension;

public abstract class PeerBinding 
{
	private ConfigParams configFormat;
	private ConfigParams clientFormat;
	private ConfigParams serviceFormat;
	private PeerProperties peer;
	private Object configValue;
	private Object clientValue;
	private Object serviceValue;
	
	protected PrintStream logStream;
	
	/**
	 * A client binding has no service format, so its service value is never loaded or stored.
	 */
	public PeerBinding( PeerClient client , ConfigParams configFormat, ConfigParams clientFormat )
	{
		this( (Object) client );
		this.configFormat = configFormat;
		this.clientFormat = clientFormat;
	}

	public PeerBinding( PeerService service , ConfigParams configFormat, ConfigParams serviceFormat )
	{
		this( (Object) service );
		this.configFormat = configFormat;
		this.serviceFormat = serviceFormat;
	}

	/**
	 * Assigns the same fields as the service constructor: a configuration peer gets config and
	 * service formats but no client format.
	 */
	public PeerBinding( PeerConfiguration config , ConfigParams configFormat, ConfigParams serviceFormat )
	{		
		this( (Object) config );
		this.configFormat = configFormat;
		this.serviceFormat = serviceFormat;
	}
	
	public PeerBinding( DefaultLiveZoneExtension config , ConfigParams configFormat )
	{
		this( (Object) config );
		this.configFormat = configFormat;
	}
	
	/**
	 * Every public constructor ends here; the cast throws ClassCastException if the peer does not
	 * implement PeerProperties.
	 */
	private PeerBinding( Object peer )
	{
		this.peer = (PeerProperties) peer;
	}
	
	protected Object getPeer()
	{
		return( peer );
	}
	
	protected abstract String serialize( Object source , ConfigParams format );
	protected abstract Object deserialize( String source , ConfigParams format );

	protected void storeServiceValue() 
	{
		if( null == serviceFormat )
		{
			return;
		}
		String xml = serialize( serviceValue , serviceFormat );
		// Only configuration peers receive the service string; for any other peer the value is
		// serialized and then discarded.
		if( peer instanceof PeerConfiguration )
		{
			peer.setServerData( xml );
		}
	}

	private void loadServiceValue() 
	{
		if( null == serviceFormat )
		{
			return;
		}
		String xml = null;
		Object value = null;
		// For any other peer xml stays null, and deserialize is still called with null.
		if( ( peer instanceof PeerConfiguration ) || ( peer instanceof PeerService ) )
		{
			xml = peer.getServerData();
		}
		
		value = deserialize( xml , serviceFormat );
		serviceValue = value;
	}

	public Object getServiceValue()
	{
		return( serviceValue );
	}
	
	public void setServiceValue( Object value )
	{
		serviceValue = value;
	}

	protected void storeClientValue() 
	{
		if( null == clientFormat )
		{
			return;
		}
		String xml = serialize( clientValue , clientFormat );
		// Only client peers receive the client string, through rejectSet.
		if( peer instanceof PeerClient )
		{
			peer.rejectSet( xml );
		}
	}

	private void loadClientValue() 
	{
		if( null == clientFormat )
		{
			return;
		}
		String xml = null;
		Object value = null;
		if( peer instanceof PeerClient )
		{
			xml = peer.rejectGet();
		}

		value = deserialize( xml , clientFormat );
		clientValue = value;
	}

	public Object getClientValue()
	{
		return( clientValue );
	}

	public void setClientValue( Object value )
	{
		clientValue = value;
	}

	protected void storeConfigValue() 
	{
		if( null == configFormat )
		{
			return;
		}
		String xml = serialize( configValue , configFormat );
		// Configuration and live zone extension peers take the config string; client and service
		// peers do not.
		if( ( peer instanceof PeerConfiguration ) || ( peer instanceof DefaultLiveZoneExtension ) )
		{
			peer.setValue( xml );
		}
	}

	private void loadConfigValue() 
	{
		if( null == configFormat )
		{
			return;
		}
		String xml = null;
		Object value = null;
		// All four peer types supply the config string, so the config value can be loaded from any
		// of them.
		if( ( peer instanceof PeerClient ) ||
			( peer instanceof PeerConfiguration ) ||
			( peer instanceof PeerService ) ||
			( peer instanceof DefaultLiveZoneExtension ) )
		{
			xml = peer.getValue();
		}
		
		value = deserialize( xml , configFormat );
		configValue = value;
	}

	public Object getConfigValue()
	{
		return( configValue );
	}

	public void setConfigValue( Object value )
	{
		configValue = value;
	}

	/**
	 * The photo share's names of the values: its DRM settings are the configuration value, its
	 * album configuration the service value, its viewer settings the client value.
	 */
	public Object getDrmSettings()
	{
		return getConfigValue();
	}

	public void setDrmSettings( Object value )
	{
		setConfigValue( value );
	}

	public Object getAlbumConfiguration()
	{
		return getServiceValue();
	}

	public void setAlbumConfiguration( Object value )
	{
		setServiceValue( value );
	}

	public Object getViewerSettings()
	{
		return getClientValue();
	}

	public void setViewerSettings( Object value )
	{
		setClientValue( value );
	}
	
	/**
	 * Client peers load the config and client values. Configuration and service peers load the
	 * service value and then config. Live zone extensions load config only, and a peer of any
	 * other type loads nothing.
	 */
	public void load()
	{
		if( peer instanceof PeerClient )
		{
			loadConfigValue();
			loadClientValue();
		}
		else if( ( peer instanceof PeerConfiguration ) ||
				 ( peer instanceof PeerService ) )
		{
			loadServiceValue();
			loadConfigValue();
		}
		else if( peer instanceof DefaultLiveZoneExtension ) 
		{
			loadConfigValue();
		}
	}

	/**
	 * Service peers and peers of other types save nothing here; client peers save only the client
	 * value, although they also load config.
	 */
	public void save()
	{
		if( peer instanceof PeerClient )
		{
			storeClientValue();
		}
		else if( peer instanceof PeerConfiguration )
		{
			storeServiceValue();
			storeConfigValue();
		}
		else if( peer instanceof DefaultLiveZoneExtension ) 
		{
			storeConfigValue();
		}
	}
}
