package qnext.peernode.message;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import qnext.services.api.SkinAPI;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Writes message wrappers into the history pane with their styles, and records each entry's pane
 * offsets in the history list.
 */
public class HistoryAppend {

  private final InstantMessageCenter parent;
  private boolean sessionStarted = false;
  private SkinAPI skinAPI = null;

  // TODO expose the compact settings as user option
  private boolean compact=true;

  /**
   * True when the last entry written was a header with message text rather than a status or
   * notification. This decides whether the next header needs a leading newline.
   */
  private boolean lastEntryIsUserText = false;

  protected HistoryAppend(InstantMessageCenter parent) {
    this.parent = parent;
    skinAPI = parent.getPeerMenuAPI().skin;

  }



  /**
   * Runs once per instance, before the first entry. sessionStarted is set before the nested
   * append, which calls back here; setting it later would recurse without end.
   */
  private void initializeSessionStart( boolean restoringHistory ) {
    if(sessionStarted) return;
    synchronized(parent) {
      sessionStarted = true;
      DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.SHORT );
      String date = dateFormat.format( Calendar.getInstance().getTime() );
      // The leading newline is added only to separate the notice from existing history.
      String msg  = parent.getHistoryList().size() > 0 ? "\n" : "";
      msg += "<i>"
          +  skinAPI.getSkin().findStringTableEntry("im.session.started")
          +  date + "</i>";

      MessageWrapper sessionStartedNotification = new MessageWrapper(
              msg,
              Constants.TYPE_STATUS,
              Constants.SUBTYPE_NONE,
              0,
              false,
              0,
              null );

      // Emoticons are not converted in the notice.
      append (sessionStartedNotification, false, restoringHistory);
    }
  }


  /**
   * Replays savedHistory, or historyArray when savedHistory is null; items of historyArray must be
   * HistoryObject. sessionStarted is held true during the replay so no session notice lands among
   * the restored entries, and its earlier value is put back afterwards.
   */
  protected void restoreHistory( History savedHistory, ArrayList historyArray ) {

    try {
      parent.setCursor( parent.getPeerMenuAPI().getCursorWait() );

      boolean previousSessionStarted = sessionStarted;

      sessionStarted = true;

      // Pane, list and status count are cleared together because each HistoryObject holds offsets
      // into the pane text, and append adds every replayed entry to the list again.
      parent.getHistoryTextPane().setText( "" );
      parent.getHistoryList().clear();
      parent.setHistoryStatusCount(0);

      if ( savedHistory != null )
        for ( int i = 0; i < savedHistory.size(); i++ )
          append (
              savedHistory.get( i ),
              parent.getMenuParent().getEmoticons(),
              true
          );
      else if ( historyArray != null )
        for ( int i = 0; i < historyArray.size(); i++ )

          append (
              ( (HistoryObject)historyArray.get( i ) ).wrapper,
              parent.getMenuParent().getEmoticons(),
              true
          );

      // append skips scrolling while restoring, so scrolling is done once here.
      parent.showHistoryEnd();

      sessionStarted = previousSessionStarted;
    }
    finally {
      parent.setCursor( parent.getPeerMenuAPI().getCursorNormal() );
    }

  }   // end of restoreHistory()

  //-----------------------------------------------------------------
  //
  // Method: get2DigitHex
  // Description: this method returns the provided number
  //              as a two digit hex
  // Parameters: the number
  // Returns: the hex as a string
  //
  //-----------------------------------------------------------------
  protected static String get2DigitHex( int v ) {
    // Meant for 0 to 255: 5 gives "05" and 171 gives "ab". Larger values give more than two
    // digits.
    String s = Integer.toHexString( v );
    return ( s.length() == 2 ) ? s : "0" + s;
  }

  //-----------------------------------------------------------------
  //
  // Method: convertToHTMLColor
  // Description: this method will look for font color codes
  //              that are given as RGB, and will convert
  //              those codes to the HTML enocding of hex triples
  // Parameters: the color string
  // Returns: the color string
  //
  //-----------------------------------------------------------------
  private String convertToHTMLColor( String s ) {
    // "rgb(57, 255, 0)" becomes "#39ff00"; any other string is returned unchanged. Fewer than
    // three parts or a non-number throws, and parseFontColor catches it.
    String result = s;

    // rgb (rr, gg, bb)

    if ( result.toLowerCase().startsWith( "rgb" ) ) {

      result = result.substring( 3 ).trim();

      if ( result.startsWith( "(" ) && result.endsWith( ")" ) ) {

        result = result.substring( 1, result.length() - 1 );

        StringTokenizer st = new StringTokenizer( result, ",", false );

        int r = Integer.parseInt( st.nextToken().trim() );
        int g = Integer.parseInt( st.nextToken().trim() );
        int b = Integer.parseInt( st.nextToken().trim() );

        result = "#" + get2DigitHex( r ) + get2DigitHex( g ) + get2DigitHex( b );

      }   // end of rr, gg, bb
    }   // end of rgb

    return result;

  }   // end of convertToHTMLColor()

  private void parseFontColor( TextAttributes style, String s, Color baseColor ) {
    try {
      s = convertToHTMLColor( s );

      // Expects "#rrggbb". A short form such as "#39F" throws, is caught, and leaves the color as
      // it was.
      int r = Integer.parseInt( s.substring( 1, 3 ), 16 );
      int g = Integer.parseInt( s.substring( 3, 5 ), 16 );
      int b = Integer.parseInt( s.substring( 5, 7 ), 16 );
      Color c = new Color( r, g, b );
      // The automatic color maps to the base color of the pane style.
      if ( c.equals( InstantMessageCenter.automaticColor ) ) {
        style.color = baseColor;
      }
      else {
        style.color = c;
      }
    }
    catch ( Exception ex ) {
      ex.printStackTrace();
    }
  }   // end of parseFontColor()

  private void parseFontSize( TextAttributes style, String s ) {
    try {

      // "11pt" gives 11. "11px" fails to parse and keeps the previous size.
      if ( s.toLowerCase().endsWith( "pt" ) )
        s = s.substring( 0, s.length() - 2 );
      style.size = Integer.parseInt( s );
    }
    catch ( Exception ex ) {
      ex.printStackTrace();
    }
  }   // end of parseFontSize()

  private void parseStyleFontCode( TextAttributes style, String s, Color baseColor ) {

    // HTML style font code
    // font-family: tahoma, verdana, arial, sans-serif; font-size:11px;margin:0px; height:16px;color:#39F

    if ( s.trim().length() == 0 )
      return;

    StringTokenizer stFontCodes = new StringTokenizer( s, ":", false );

    // A non-blank code without ':' makes the next call throw NoSuchElementException, which is not caught
    // here. A value containing ':' is cut off at it.
    String tag   = stFontCodes.nextToken();  // what property ?

    String value = stFontCodes.nextToken().trim();

    // The property name is compared untrimmed, so a name preceded by a space after ';' matches
    // none of these. Values other than bold, italic and underline leave the flag as it was.
    if ( tag.equalsIgnoreCase( "font-family" ) )
      style.face = value;
    else if ( tag.equalsIgnoreCase( "font-size" ) )
      parseFontSize( style,  value );
    else if ( tag.equalsIgnoreCase( "color" ) )
      parseFontColor( style, value, baseColor );
    else if ( tag.equalsIgnoreCase( "font-weight" ) )
      if ( value.equalsIgnoreCase( "bold" ) )
        style.bold = true;
      else  // we don't support anything but bold at this time
        ;
    else if ( tag.equalsIgnoreCase( "font-style" ) )
      if ( value.equalsIgnoreCase( "italic" ) )
        style.italic = true;
      else  // suppoting only italic at this given time
        ;
    else if ( tag.equalsIgnoreCase( "text-decoration" ) )
      if ( value.equalsIgnoreCase( "underline" ) )
        style.underline = true;
      else  // suppoting only underline at this given time
        ;

  }   // end of parseStyleFontCode()

  private void parseStyleSpan( TextAttributes style, String s, Color baseColor ) {

    // style codes are separated by ';', process each one

    StringTokenizer styleCodes = new StringTokenizer( s, ";", false );

    while ( styleCodes.hasMoreTokens() )
      parseStyleFontCode( style, styleCodes.nextToken(), baseColor );

  }   // end of parseStyleSpan()

  /**
   * "face='Arial'" gives tag face and value Arial. The surrounding quotes are removed by position,
   * which assumes a matching pair. A code without '=' throws.
   */
  private void parseSingleFontCode( TextAttributes style, String s, Color baseColor ) {
    StringTokenizer st = new StringTokenizer( s, "=", false );
    String tag  = st.nextToken();
    String value = st.nextToken();

    // strip the beginning and ending '' or ""
    if ( value.startsWith( "'" ) || value.startsWith( "\"" ) )
      value = value.substring( 1, value.length() - 1 );

    if ( tag.equalsIgnoreCase( "style" ) )
      parseStyleSpan( style, value, baseColor );
    else if ( tag.equalsIgnoreCase( "face" ) )
      style.face = value;
    else if ( tag.equalsIgnoreCase( "size" ) )
      parseFontSize( style,  value );
    else if ( tag.equalsIgnoreCase( "color" ) )
      parseFontColor( style, value, baseColor );

  }   // end of parseSingleFontCode()

  // returns either null or a string that needs processing still
  private String parseFontCode( TextAttributes style, String s, Color baseColor ) {
    // Splits off the first code, which ends at a space outside quotes or at the last character.
    // Returns the rest with its leading space, or null when nothing is left. For face='Times New'
    // size=3, the first call handles face='Times New' and returns " size=3". Single and double
    // quotes toggle the same flag.
    boolean inQuotes = false;
    for ( int i = 0; i < s.length(); i++ ) {
      if ( s.charAt( i ) == '\'' || s.charAt( i ) == '\"' )
        inQuotes = !inQuotes;
      if ( ( s.charAt( i ) == ' ' && !inQuotes ) || i == s.length() - 1 ) {
        String subString = s.substring( 0, i + 1 ).trim();
        parseSingleFontCode( style, subString, baseColor );
        return ( i == s.length() - 1 ) ? null : s.substring( i );
      }
    }
    return null;
  }

  // process the font change
  private void processFontChange( TextAttributes style, String stag, Color baseColor ) {
    // An empty string returns null at once, so a bare <span> changes nothing.
    String currentToken = stag;
    while ( currentToken != null )
      currentToken = parseFontCode( style, currentToken.trim(), baseColor );
  }   // end of processFontChange()

  /**
   * These tags are dropped without output.
   */
  private boolean ignoreToken( String tag ) {
    return ( tag.equalsIgnoreCase( "html"  ) ||
             tag.equalsIgnoreCase( "/html" ) ||
             tag.equalsIgnoreCase( "body"  ) ||
             tag.equalsIgnoreCase( "/body" ) );
  }   // end of ignoreToken()

  /**
   * private int processStatus( MessageWrapper wrapper )
   * This method controls that status messages and notification messages appear in the chat
   * buffer with newlines and such set up correctly.
   * Access is private only called by append(..) within this class
   *
   * @param wrapper, the wrapper object containing the text to append
   * @return and integer which contains the number of additional characters inserted
   */
  private int processStatus( MessageWrapper wrapper ){
    // extra chars is to hold the additional number of characters being inserted

    // if a new one tries to get added with leading breaks, just strip them off.
    int extraChars = 0;
    // The wrapper's message is changed in place, so the stored entry keeps the added newlines. The
    // returned count moves the entry's start past them; two added newlines shift start by two.
    while(wrapper.message.startsWith("\n"))
      wrapper.message = wrapper.message.substring(1);
    // if there is some history already there, then chances are we should have a newline character
    if ( parent.getHistoryList().size() > 0 ) {
      // if compact mode is set, and there was no newline at the end of the last history entry
      // insert it now.
      if ( compact && !parent.isLineFeedTerminated(parent.getHistoryTextPane())){
        // In compact mode headers end with a space rather than a newline, so an entry may still
        // lack one.
        wrapper.message = "\n"+wrapper.message;
        extraChars++;
      }
      wrapper.message = "\n"+wrapper.message;
      extraChars++;
    }
    // since this could be a status message, then clear the flag that the last entry is
    // user entered text so that everything is insure to work correctly.
    lastEntryIsUserText = false;
    return extraChars;
  }


  protected void append( MessageWrapper wrapper, boolean updateEmoticons, boolean restoringHistory) {

    // sanity checks

    if ( wrapper == null )
      return;

    PeerNodeWrapper node = parent.getNode();

    if ( node == null )
      return;


    // reset after clearing
    if(parent.getHistoryList().size()==0)
      lastEntryIsUserText = false;

    // Also calls append for the session notice, so it must run before this entry is written.
    initializeSessionStart(restoringHistory);

    // Status and notification messages get an empty tag and a null prefix, which is replaced
    // below.
    String tag = ( MessageWrapperAPI.isIncoming( wrapper )   ? node.getName()
               :   MessageWrapperAPI.isOutgoing( wrapper )   ? parent.getPeerMenuAPI().getClientName()
                                                 : ""   );

    String prefix = ( MessageWrapperAPI.isIncoming( wrapper ) ? "message_in"
                  :   MessageWrapperAPI.isOutgoing( wrapper ) ? "message_out" : null );

    // write the time and tag

    // not done for status and notification messages
    if((!MessageWrapperAPI.isStatus(wrapper)) && (!MessageWrapperAPI.isNotification(wrapper))){
      String header = "";
      // With time display, %1 is the message time; for carbon entries %2 is carbonUID and %3 the
      // tag, otherwise %2 is the tag. Without time display, %1 is the tag. The header gets a
      // leading newline only after a status or notification entry. In compact mode it gets a
      // trailing space, which keeps the text on the header line.
      if(parent.getTimeDisplay()){
        if(wrapper.carbon){
          header = Toolbox.replaceAll(skinAPI.getSkin().findStringTableEntry("im.CarbonFormat"), "%1", MessageWrapperAPI.getMessageTime(wrapper));
          header = Toolbox.replaceAll(header, "%2", Integer.toString(wrapper.carbonUID));
          header = Toolbox.replaceAll(header, "%3", tag);
        } else {
          header = Toolbox.replaceAll(skinAPI.getSkin().findStringTableEntry("im.TimeFormat"), "%1", MessageWrapperAPI.getMessageTime(wrapper));
          header = Toolbox.replaceAll(header, "%2", tag);
        }
      } else {
        header = Toolbox.replaceAll(skinAPI.getSkin().findStringTableEntry("im.Format"), "%1", tag);
      }
      // if the last TextPane entry was user entered text, then we should newline. if it was not
      // then we can skip the newline so lines are not skipped if not appropriate

      header = (lastEntryIsUserText?"":"\n")+header+(compact ? " " : "\n");

      parent.writeToTextPane( parent.getHistoryTextPane(), header, "time" );

      // now update the tracking state
      lastEntryIsUserText = true;
    }


    TextAttributes base, current;
    // Taken after the header is written, so the recorded range excludes the header.
    int start=parent.getHistoryTextPane().getDocument().getLength();

    if ( MessageWrapperAPI.isStatus( wrapper ) ) {
      prefix = "status";

      start+=processStatus(wrapper);

    }
    else if(MessageWrapperAPI.isNotification(wrapper)){
      prefix = "notify_message";

      start+=processStatus(wrapper);

    }


    Style active,
          base_style = parent.getHistoryTextPane().getStyle( prefix ),
          url_style  = parent.getHistoryTextPane().getStyle( "url" );

    active = base_style;

    // Emoticon conversion scans from here, the start of this entry's text.
    int tstart = parent.getHistoryTextPane().getDocument().getLength();

    // added a .replaceAll to regular expressions in string to explicitly remove carriage returns
    // these will throw off the character positions when trying to match up the start
    // of links for an export.
    //
    // style setup

    wrapper.message = wrapper.message.replaceAll("\r", "");

    // base comes from the style for the message kind. current follows the tags and returns to base
    // on closing tags.
    base = new TextAttributes( false,
                               false,
                               false,
                               StyleConstants.getFontFamily( active ),
                               StyleConstants.getFontSize( active ),
                               StyleConstants.getForeground( active ) );

    current = new TextAttributes( base );

    if ( wrapper.message.indexOf( "<" ) >= 0 ) {
      boolean inURL = false;
      // Because delimiters are returned, "hi <b>x</b>" yields hi, <, b, >, x, <, /b, >.
      StringTokenizer st = new StringTokenizer( wrapper.message, "<>", true );
      while ( st.hasMoreTokens() ) {

        String token = st.nextToken();  // get next token from document

        // if the token is a '<' then there should be an associated tag
        // to process.. the closing angle brackets are being returned

        if ( token.equals( "<" ) && st.hasMoreTokens() ) {  // indeed we have a '<'

          boolean nonstyle = false; // used to track whether we have a non style tag

          String stag = st.nextToken().trim();

          if ( ignoreToken( stag ) )
            ;

          else
            if ( stag.toLowerCase().startsWith( "span" ) )
              processFontChange( current, stag.substring( 4 ).trim(), base.color );

            else
              if ( stag.equalsIgnoreCase( "/span" ) ) {
                // All attributes return to base, so a nested span does not restore the outer one.
                current.face = base.face;
                current.color = base.color;
                current.size = base.size;
                current.italic = base.italic;
                current.bold = base.bold;
                current.underline = base.underline;
              }

              else
                if ( stag.toLowerCase().startsWith( "font" ) )
                  processFontChange( current, stag.substring( 4 ).trim(), base.color );

                else
                  if ( stag.equalsIgnoreCase( "/font" ) ) {
                    // Only face, color and size are reset; bold, italic and underline set inside
                    // the font stay.
                    current.face = base.face;
                    current.color = base.color;
                    current.size = base.size;
                  }

                  else
                    if ( stag.equalsIgnoreCase( "i" ) )
                      current.italic = true;

                    else
                      if ( stag.equalsIgnoreCase( "/i" ) )
                        current.italic = false;

                      else
                        if ( stag.equalsIgnoreCase( "b" ) )
                          current.bold = true;

                        else
                          if ( stag.equalsIgnoreCase( "/b" ) )
                            current.bold = false;

                          else
                            if ( stag.equalsIgnoreCase( "u" ) )
                              current.underline = true;

                            else
                              if ( stag.equalsIgnoreCase( "/u" ) )
                                current.underline = false;

                              else
                                if ( stag.equals( "l" ) || stag.toLowerCase().startsWith( "a href" ) )
                                  inURL = true;

                                else
                                  if ( stag.equals( "/l" ) || stag.equals( "/a" ) )
                                    inURL = false;

                                  else
                                    if ( stag.equalsIgnoreCase( "br" ) )
                                      parent.writeToTextPane( parent.getHistoryTextPane(), "\n", active );

                                    else // we've encountered some non-ignored, non-style tag
                                      // skip the closing '>', rebuild the tag as plain
                                      // text and drop through to the code that writes tokens
                                    {
                                      // Any other tag is written as literal text with its
                                      // brackets. A '<' with nothing after it is also written as
                                      // is.
                                      if ( st.hasMoreTokens() )
                                        st.nextToken();
                                      token = "<" + stag + ">";
                                      nonstyle = true;
                                    }
          if ( !nonstyle ) {  // this was a style tag, skip its closing '>'
            if ( st.hasMoreTokens() )
              st.nextToken();
            continue;
          }
        }
        if ( inURL ) {
          // need to style as a url
          TextAttributes atatt = new TextAttributes( current );
          atatt.underline = true;
          atatt.color = StyleConstants.getForeground( url_style );
          active = parent.createNamedTextStyle( "dynamic", atatt );
        }
        else
          active = parent.createNamedTextStyle( "dynamic", current );

        // Tokens are decoded after splitting, so encoded angle brackets in the text show up as
        // characters and are never read as tags.
        parent.writeToTextPane( parent.getHistoryTextPane(), Utility.xmlDecode( token ), active );

        // Status messages are not converted; notifications are.
        if ( !MessageWrapperAPI.isStatus( wrapper ) && updateEmoticons
             && parent.getMenuParent().getEmoticons() )

          parent.getPeerMenuAPI()
                .getEmoticonManager()

                .convertTextToEmoticons( parent.getProtocolName(),
                                                 parent.getHistoryTextPane(),
                                                 tstart );

      }
    }

    else {

      active = parent.createNamedTextStyle( "dynamic", current );

      parent.writeToTextPane( parent.getHistoryTextPane(), Utility.xmlDecode( wrapper.message ), active );
      if ( !MessageWrapperAPI.isStatus( wrapper ) && updateEmoticons
           && parent.getMenuParent().getEmoticons() )

        parent.getPeerMenuAPI().getEmoticonManager()
              .convertTextToEmoticons (
                  parent.getProtocolName(),
                  parent.getHistoryTextPane(),
                  tstart
              );
    }

    // append the line break always
    parent.writeToTextPane( parent.getHistoryTextPane(), "\n", active );

    // end includes the trailing newline.
    int     end     = parent.getHistoryTextPane().getDocument().getLength();

    parent.getHistoryList().add( new HistoryObject( wrapper, start, end ) );

    if ( MessageWrapperAPI.isStatus( wrapper ) )
      parent.setHistoryStatusCount(parent.getHistoryStatusCount() + 1);

    // scroll to bottom of history if necessary
    if(!restoringHistory)
      parent.showHistoryEnd();

    // Replayed entries are not logged again.
    if ( parent.getLog() && (! parent.getMenuParent().getLogBlock()) && (!restoringHistory) )
      parent.getLogger().append( wrapper );

  }   // end of append()

}   // end of class HistoryAppend
