/*
 * Tests the cap on kept chat history and the packaging of a MessageWrapper for a direct link. It
 * also tests NativeSubscriber's server route when the link cannot encipher, HistoryAppend's span
 * style parsing, and ExportText's styling around a link. The last two reach private members by
 * reflection, take objects from Allocate.instance and set only the fields that the code under test
 * reads.
 */
package qnext.peernode.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.Test;

import qnext.Allocate;
import qnext.client.server.ClientContext;
import qnext.peernode.message.base.NativeSubscriber;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.BroadcastNode;
import qnext.services.api.PeerMenuAPI;

/**
 * The kept chat history and the message wrappers it holds.
 */
public class MessageHistoryTest {

  /**
   * Builds an incoming plain message with zero age, no carbon and no sender, used as filler.
   */
  private static MessageWrapper text( String s ) {
    return new MessageWrapper( s, Constants.TYPE_INCOMING, Constants.SUBTYPE_NONE, 0, false, 0, null );
  }

  @Test
  public void historyKeepsTheNewest2000() {
    // Adding 2005 messages drops the oldest five, so index 0 holds m5 and index 1999 holds m2004.
    History history = new History();
    for ( int i = 0; i < 2005; i++ )
      history.add( text( "m" + i ) );
    assertEquals( 2000, history.size() );
    assertEquals( "m5", history.get( 0 ).message );
    assertEquals( "m2004", history.get( 1999 ).message );
  }

  /**
   * A message sent to a directly connected contact arrives with its text, kind and carbon
   * details, stamped back by its age.
   */
  @Test
  public void packageCarriesTheMessageOverADirectLink() throws Exception {
    // The arguments are text, type, subtype, an age of 60000 ms, the carbon flag, carbon UID 42
    // and a null sender.
    MessageWrapper sent = new MessageWrapper( "hi <b>there</b>", Constants.TYPE_OUTGOING, Constants.SUBTYPE_LOCAL_ECHO, 60000, true, 42, null );
    long before = System.currentTimeMillis();
    // Rebuilding from getPackage acts as receipt; the sender does not travel with the package.
    MessageWrapper got = new MessageWrapper( sent.getPackage() );
    assertEquals( "hi <b>there</b>", got.message );
    assertEquals( Constants.TYPE_OUTGOING, got.type );
    assertEquals( Constants.SUBTYPE_LOCAL_ECHO, got.subtype );
    assertEquals( true, got.carbon );
    assertEquals( 42, got.carbonUID );
    assertNull( got.sender );
    // The 5000 ms tolerance below covers the time between reading before and building got.
    long stamped = got.messageTime.getTime();
    // written a minute before it arrived
    assertEquals( before - 60000, stamped, 5000 );

    // A typing notice carries no text, and the null survives the round trip.
    MessageWrapper typing = new MessageWrapper( new MessageWrapper( null, Constants.TYPE_TYPING_ON, 0, 0, false, 0, null ).getPackage() );
    assertNull( typing.message );
    assertEquals( Constants.TYPE_TYPING_ON, typing.type );
  }

  /**
   * A message the direct link fails to encipher goes by the server instead of being lost.
   */
  @Test
  public void messageTheLinkFailsGoesByTheServer() throws Exception {
    CountDownLatch byServer = new CountDownLatch( 1 );
    // With a BroadcastNode built over null, enciphering on the link fails. The test passes only if
    // the third argument, the server route, counts down the latch within 10 seconds.
    NativeSubscriber.encodeAndSendWrapper( text( "hi" ), new BroadcastNode( null ), byServer::countDown );
    assertTrue( byServer.await( 10, TimeUnit.SECONDS ) );
  }

  /**
   * Sets a private field declared on type, which may be a superclass of target's class, as with
   * the api field of DefaultPeerNodeMenu.
   */
  private static void set( Class<?> type, Object target, String name, Object value ) throws Exception {
    Field field = type.getDeclaredField( name );
    field.setAccessible( true );
    field.set( target, value );
  }

  /**
   * A span whose style ends in "; " styles the text; the message is not dropped.
   */
  @Test
  public void spanStyleEndingInSemicolonAndSpaceIsRead() throws Exception {
    TextAttributes style = new TextAttributes( false, false, false, "Tahoma", 10, Color.black );
    // parseStyleSpan is private, so it is looked up by its parameter types and made accessible.
    Method span = HistoryAppend.class.getDeclaredMethod( "parseStyleSpan", TextAttributes.class, String.class, Color.class );
    span.setAccessible( true );
    // The trailing "; " must not stop bold from being applied to style.
    span.invoke( Allocate.instance( HistoryAppend.class ), style, "font-weight:bold; ", Color.black );
    assertTrue( style.bold );
  }

  /**
   * Styled text with a link in it, of one style throughout, is sent with that style in the
   * link and after it too.
   */
  @Test
  public void exportKeepsTheStyleInAndAfterALink() throws Exception {
    // Only the fields export reads are filled in: the node's api, and the center's parent,
    // subscriber, history pane and send pane.
    MessageNode node = Allocate.instance( MessageNode.class );
    set( DefaultPeerNodeMenu.class, node, "api", new PeerMenuAPI( Allocate.instance( ClientContext.class ) ) );
    // The subscriber proxy answers every call with "Qnext", whichever method is invoked.
    InstantMessageCenter center = Allocate.instance( InstantMessageCenter.class );
    set( InstantMessageCenter.class, center, "parent", node );
    set( InstantMessageCenter.class, center, "subscriber",
         Proxy.newProxyInstance( Subscriber.class.getClassLoader(), new Class<?>[] { Subscriber.class }, ( p, m, a ) -> "Qnext" ) );
    JTextPane history = new JTextPane();
    history.addStyle( "error", null );
    set( InstantMessageCenter.class, center, "historyPane", history );
    JTextPane send = new JTextPane( new InstantMessageDocument() );
    SimpleAttributeSet bold = new SimpleAttributeSet();
    StyleConstants.setBold( bold, true );
    // The whole text is bold, so one style runs through the link and after it.
    send.getStyledDocument().insertString( 0, "see www.example.org now", bold );
    set( InstantMessageCenter.class, center, "sendPane", send );

    String sent = new ExportText( center ).export( send.getText(), true, false );
    assertTrue( sent, sent.contains( "<a href=\"http://www.example.org\"><span style=\"font-weight:bold;" ) );
    assertTrue( sent, sent.contains( "www.example.org</span></a><span style=\"font-weight:bold;" ) );
  }

}
