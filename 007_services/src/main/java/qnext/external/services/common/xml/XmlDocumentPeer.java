/*
 * Implements PeerBinding's string conversion as XML documents whose root tag comes from the
 * ConfigParams format. Values are written and read through XmlPersistable. On load, a fresh
 * instance of the format's peer class receives the parsed data.
 */
package qnext.external.services.common.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.xml.dom.serial.XmlPersistable;
import qnext.external.services.lib.xml.dom.serial.XmlUtil;
import qnext.services.DefaultLiveZoneExtension;

public class XmlDocumentPeer extends PeerBinding 
{
	public XmlDocumentPeer( PeerClient client , ConfigParams configFormat, ConfigParams clientFormat )
	{
		super( client, configFormat , clientFormat );
	}

	public XmlDocumentPeer( PeerService service , ConfigParams configFormat, ConfigParams serviceFormat )
	{
		super( service, configFormat , serviceFormat );
	}

	public XmlDocumentPeer( PeerConfiguration configuration, ConfigParams configFormat, ConfigParams serviceFormat )
	{		
		super( configuration , configFormat , serviceFormat );
	}
	
	public XmlDocumentPeer( DefaultLiveZoneExtension config, ConfigParams configFormat )
	{
		super( config , configFormat );
	}
  
	@Override
	public String serialize( Object value , ConfigParams format )
	{
		// The value must implement XmlPersistable, or the cast below throws ClassCastException. It
		// writes its content into a new root element, and that element's owner document is then
		// turned into the string.
		Element root = XmlUtil.createDocumentRoot( format.getRootTag() );
		((XmlPersistable)value).writeTo( root );
		Document document = root.getOwnerDocument();
	    return( XmlUtil.toXmlString(document) );
	}

	@Override
  protected Object deserialize(String source , ConfigParams format )
  {
    Object result = null;
    try
    {
      // A fresh object is created first; if that fails, the stack trace is printed and null is
      // returned.
      result = format.getPeerClass().newInstance();
    }
    catch (Exception exc)
    {
      exc.printStackTrace();
      return( null );
    }

    // A null or empty string gives null rather than an empty instance.
    if ( ( null != source ) && ( source.length() > 0 ) )
    {
      Document inputDocument = XmlUtil.parseDocument( source );
      if ( inputDocument != null )
      {
        Element rootElem = inputDocument.getDocumentElement();
        // With root tag "settings", a document whose root is "settings" is read into the result;
        // one whose root is "config" logs a warning and gives null.
        if ( format.getRootTag().equals( rootElem.getNodeName() ) )
        {
          ((XmlPersistable)result).readFrom( rootElem );
        }
        else
        {
          DebugLog.logMessage( "Invalid root tag " + rootElem.getNodeName() + " expects " + format.getRootTag(), DebugLog.LogLevel.WARNING , false );
          result = null;
        }
      }
      else
        result = null;
    }
    else
    {
      return( null );
    }
    return( result );
  }
}
