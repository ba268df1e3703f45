package qnext.client.zone;

import java.awt.Rectangle;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import qnext.client.user.Zone;
import qnext.client.user.ZoneInstance;

/**
 * Reads the description of a contact's zone (the XML ZoneParser.buildZoneXml writes) into the
 * zone that stands for it: name, hash, web flag, description and the service instances with
 * their layout. A description that is not well formed, lacks the name or uid, names another zone
 * or has a service without a name is rejected and the zone is left as it was.
 */
public class ZoneXmlValidator
{
    public boolean validate( String aXml, Zone aZone )
    {
        if ( aXml == null || aZone == null )
            return false;
        Element root;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences( false );
            factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler( null );
            Document document = builder.parse( new InputSource( new StringReader( aXml ) ) );
            root = document.getDocumentElement();
        }
        catch ( Exception e )
        {
            return false;
        }
        if ( !"zone".equals( root.getTagName() ) )
            return false;
        String name = text( root, "name" );
        int uid;
        int web;
        try
        {
            uid = Integer.parseInt( text( root, "uid" ).trim() );
            web = Integer.parseInt( text( root, "web" ).trim() );
        }
        catch ( Exception e )
        {
            return false;
        }
        if ( name == null || ( aZone.getUID() > 0 && aZone.getUID() != uid ) )
            return false;

        Element services = child( root, "services" );
        NodeList list = ( services == null ) ? null : services.getChildNodes();
        java.util.List instances = new java.util.ArrayList();
        for ( int i = 0; list != null && i < list.getLength(); i++ )
        {
            Node node = list.item( i );
            if ( !( node instanceof Element ) || !"service".equals( ( (Element) node ).getTagName() ) )
                continue;
            ZoneInstance instance = readService( (Element) node, aZone, instances.size() + 1 );
            if ( instance == null )
                return false;
            instances.add( instance );
        }

        aZone.setUID( uid );
        aZone.setName( name );
        String hash = text( root, "hash" );
        if ( hash != null )
            aZone.setHash( hash );
        aZone.setShareMode( web != 0 );
        String description = text( root, "description" );
        aZone.getDescription().setDescription( description == null ? "" : description );
        aZone.clearInstances();
        for ( int i = 0; i < instances.size(); i++ )
            aZone.addInstance( (ZoneInstance) instances.get( i ) );
        return true;
    }

    private ZoneInstance readService( Element aService, Zone aZone, int aNumber )
    {
        String name = text( aService, "name" );
        if ( name == null || name.length() == 0 )
            return null;
        // the instance is numbered by its place in the zone: the number keys its stored data (the
        // viewer's settings), which are found again when the zone is opened again
        ZoneInstance instance = new ZoneInstance( aZone.getClientContext(), aZone, aNumber );
        instance.setServiceName( name );
        String data = text( aService, "data" );
        if ( data != null )
            instance.setLaunchData( data );
        Element client = child( aService, "client" );
        if ( client != null )
        {
            // the viewer runs the service's client: the instance goes by the client's name
            if ( text( client, "name" ) != null )
                instance.setServiceName( text( client, "name" ) );
            instance.setServiceVersion( text( client, "version" ) );
        }
        Element synopsis = child( aService, "synopsis" );
        if ( synopsis != null )
            instance.setServiceClass( text( synopsis, "client" ) );
        try
        {
            Element anchor = child( aService, "anchor" );
            if ( anchor != null )
            {
                Rectangle bounds = new Rectangle( number( anchor, "x" ), number( anchor, "y" ),
                    number( anchor, "w" ), number( anchor, "h" ) );
                ZoneInstance.normalizeBounds( bounds );
                instance.setBounds( bounds );
            }
            instance.setWidth( number( aService, "width" ) );
            instance.setHeight( number( aService, "height" ) );
        }
        catch ( NumberFormatException e )
        {
            return null;
        }
        return instance;
    }

    private static int number( Element aParent, String aTag )
    {
        String value = text( aParent, aTag );
        return ( value == null ) ? 0 : Integer.parseInt( value.trim() );
    }

    private static Element child( Element aParent, String aTag )
    {
        NodeList list = aParent.getChildNodes();
        for ( int i = 0; i < list.getLength(); i++ )
        {
            Node node = list.item( i );
            if ( node instanceof Element && aTag.equals( ( (Element) node ).getTagName() ) )
                return (Element) node;
        }
        return null;
    }

    /** The text of the direct child of that tag, or null when there is none */
    private static String text( Element aParent, String aTag )
    {
        Element element = child( aParent, aTag );
        return ( element == null ) ? null : element.getTextContent();
    }
}
