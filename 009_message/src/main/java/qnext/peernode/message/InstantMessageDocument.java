package qnext.peernode.message;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.DefaultStyledDocument;

/**
 * The document of a chat window's send pane. It finds the web addresses in its text so the
 * export can send them as links.
 */
public class InstantMessageDocument extends DefaultStyledDocument {

  private static final long serialVersionUID = 1L;

  /**
   * The line end of the text that JTextComponent.getText gives for this document: the
   * platform's, while the document itself holds one '\n' per line.
   */
  public static final String terminator = System.getProperty( "line.separator" );

  /**
   * Addresses starting with a scheme (http, https, ftp) or with "www.", up to the next space or
   * angle bracket.
   */
  protected static final Pattern LINK = Pattern.compile( "(?i)\\b(?:(?:https?|ftp)://|www\\.)[^\\s<>\"]+" );

  /**
   * Start and length of each address in the text, in order.
   */
  public ArrayList<int[]> getLinks( String text ) {
    ArrayList<int[]> links = new ArrayList<int[]>();
    Matcher m = LINK.matcher( text );
    while ( m.find() ) {
      int end = m.end();
      // a sentence's closing punctuation is not part of the address
      while ( end > m.start() && ".,;:!?)".indexOf( text.charAt( end - 1 ) ) >= 0 )
        end--;
      links.add( new int[] { m.start(), end - m.start() } );
    }
    return links;
  }

}   // end of class InstantMessageDocument
