package qnext.peernode.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The kept chat history and the message wrappers it holds.
 */
public class MessageHistoryTest {

  private static MessageWrapper text( String s ) {
    return new MessageWrapper( s, Constants.TYPE_INCOMING, Constants.SUBTYPE_NONE, 0, false, 0, null );
  }

  @Test
  public void historyKeepsTheNewest2000() {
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
    MessageWrapper sent = new MessageWrapper( "hi <b>there</b>", Constants.TYPE_OUTGOING, Constants.SUBTYPE_LOCAL_ECHO, 60000, true, 42, null );
    long before = System.currentTimeMillis();
    MessageWrapper got = new MessageWrapper( sent.getPackage() );
    assertEquals( "hi <b>there</b>", got.message );
    assertEquals( Constants.TYPE_OUTGOING, got.type );
    assertEquals( Constants.SUBTYPE_LOCAL_ECHO, got.subtype );
    assertEquals( true, got.carbon );
    assertEquals( 42, got.carbonUID );
    assertNull( got.sender );
    long stamped = got.messageTime.getTime();
    // written a minute before it arrived
    assertEquals( before - 60000, stamped, 5000 );

    MessageWrapper typing = new MessageWrapper( new MessageWrapper( null, Constants.TYPE_TYPING_ON, 0, 0, false, 0, null ).getPackage() );
    assertNull( typing.message );
    assertEquals( Constants.TYPE_TYPING_ON, typing.type );
  }

}
