package qnext.peernode.message;

import com.zalrelix.sax.Utility;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import qnext.peernode.message.external.ProtocolDescription;

/**
 * Reads the instant message node's configuration (see ConfigParams): the node's settings, the
 * options of each contact and the external accounts. Also reads and writes the options of one
 * contact on their own, as node data.
 */
public class DataParser {

  /**
   * Options of one contact: whether its conversations are logged and time stamps shown.
   */
  public static class Parameters implements Serializable {
    private static final long serialVersionUID = 1L;
    public boolean log  = true;
    public boolean time = false;
  }

  private final Map<String, String>           settings = new HashMap<String, String>();
  private final Map<Integer, Parameters>      nodes    = new HashMap<Integer, Parameters>();
  private final List<ProtocolDescription>     accounts = new ArrayList<ProtocolDescription>();

  /**
   * Parses a configuration; null, empty or unreadable data gives an empty result.
   */
  public DataParser( String data ) {
    Element root = parse( data );
    if ( root == null )
      return;
    NodeList children = root.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ ) {
      if ( !( children.item( i ) instanceof Element ) )
        continue;
      Element e = (Element)children.item( i );
      String name = e.getTagName();
      if ( name.equals( ConfigParams.tokenNames[ConfigParams.NODE] ) ) {
        String uid = getText( e, ConfigParams.UID );
        try {
          if ( uid != null )
            nodes.put( Integer.valueOf( uid.trim() ), readParameters( e ) );
        }
        catch ( NumberFormatException ex ) {
          ex.printStackTrace();
        }
      }
      else if ( name.equals( ConfigParams.tokenNames[ConfigParams.EXTERNAL] ) ) {
        NodeList clients = e.getElementsByTagName( ConfigParams.tokenNames[ConfigParams.CLIENT] );
        for ( int j = 0; j < clients.getLength(); j++ ) {
          ProtocolDescription d = readAccount( (Element)clients.item( j ) );
          if ( d != null )
            accounts.add( d );
        }
      }
      else
        settings.put( name, e.getTextContent() );
    }
  }

  /**
   * A setting of the node (a token of ConfigParams), or null when the data has none.
   */
  public String getSetting( int token ) {
    return settings.get( ConfigParams.tokenNames[token] );
  }

  public boolean getSetting( int token, boolean def ) {
    String value = getSetting( token );
    return value == null ? def : Boolean.valueOf( value.trim() ).booleanValue();
  }

  public Map<Integer, Parameters> getNodes() {
    return nodes;
  }

  /**
   * The accounts in the order written; their passwords are in the stored form.
   */
  public List<ProtocolDescription> getAccounts() {
    return accounts;
  }

  /**
   * Reads the options of one contact from its node data; missing options keep their defaults.
   */
  public static Parameters parseParameters( String data ) {
    Element root = parse( data );
    return root == null ? new Parameters() : readParameters( root );
  }

  public static String writeParameters( Parameters params ) {
    return writeElement( ConfigParams.LOG, Boolean.toString( params.log ) )
         + writeElement( ConfigParams.TIME, Boolean.toString( params.time ) );
  }

  public static String writeElement( int token, String value ) {
    return "<" + ConfigParams.tokenNames[token] + ">" + Utility.xmlEncode( value ) + "</" + ConfigParams.tokenNames[token] + ">";
  }

  private static Parameters readParameters( Element e ) {
    Parameters params = new Parameters();
    String log  = getText( e, ConfigParams.LOG ),
           time = getText( e, ConfigParams.TIME );
    if ( log != null )  params.log  = Boolean.valueOf( log.trim() ).booleanValue();
    if ( time != null ) params.time = Boolean.valueOf( time.trim() ).booleanValue();
    return params;
  }

  /**
   * An account lacking protocol or user name is skipped.
   */
  private static ProtocolDescription readAccount( Element e ) {
    try {
      String protocol = getText( e, ConfigParams.PROTOCOL ),
             username = getText( e, ConfigParams.USERNAME );
      if ( protocol == null || username == null )
        return null;
      String subtype  = getText( e, ConfigParams.SUBTYPE ),
             password = getText( e, ConfigParams.PASSWORD );
      ProtocolDescription d = new ProtocolDescription( Integer.parseInt( protocol.trim() ),
                                                       subtype == null ? 0 : Integer.parseInt( subtype.trim() ),
                                                       username,
                                                       password == null ? "" : password,
                                                       Boolean.valueOf( getText( e, ConfigParams.AUTOCONNECT ) ).booleanValue(),
                                                       Boolean.valueOf( getText( e, ConfigParams.RECONNECT ) ).booleanValue() );
      String value;
      if ( ( value = getText( e, ConfigParams.LASTSTATE ) ) != null )        d.lastState = Integer.parseInt( value.trim() );
      if ( ( value = getText( e, ConfigParams.LASTSTATEMESSAGE ) ) != null ) d.lastStateMessage = value;
      if ( ( value = getText( e, ConfigParams.AVATARCHECKSUM ) ) != null )   d.avatarChecksum = value;
      if ( ( value = getText( e, ConfigParams.SERVER ) ) != null )           d.server = value;
      if ( ( value = getText( e, ConfigParams.PORT ) ) != null )             d.port = Integer.parseInt( value.trim() );
      if ( ( value = getText( e, ConfigParams.RESOURCE ) ) != null )         d.resource = value;
      if ( ( value = getText( e, ConfigParams.USESECURE ) ) != null )        d.useSecure = Boolean.valueOf( value.trim() ).booleanValue();
      if ( ( value = getText( e, ConfigParams.REQUIRESECURE ) ) != null )    d.requireSecure = Boolean.valueOf( value.trim() ).booleanValue();
      if ( ( value = getText( e, ConfigParams.USEXMPP ) ) != null )          d.useXMPP = Boolean.valueOf( value.trim() ).booleanValue();
      return d;
    }
    catch ( NumberFormatException ex ) {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Text of the first child element of that token, or null.
   */
  private static String getText( Element e, int token ) {
    NodeList list = e.getChildNodes();
    for ( int i = 0; i < list.getLength(); i++ ) {
      Node n = list.item( i );
      if ( n instanceof Element && ( (Element)n ).getTagName().equals( ConfigParams.tokenNames[token] ) )
        return n.getTextContent();
    }
    return null;
  }

  /**
   * The data is a run of elements; the root element of ConfigParams is put around it unless the
   * data is already one.
   */
  private static Element parse( String data ) {
    if ( data == null || data.trim().length() == 0 )
      return null;
    String root = ConfigParams.tokenNames[ConfigParams.ROOT];
    String xml = data.trim().startsWith( "<" + root + ">" ) ? data : "<" + root + ">" + data + "</" + root + ">";
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                   .parse( new InputSource( new StringReader( xml ) ) ).getDocumentElement();
    }
    catch ( Exception ex ) {
      ex.printStackTrace();
      return null;
    }
  }

}   // end of class DataParser
