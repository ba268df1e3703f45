/*
 * Builds and runs the chat window for one contact: a read-only history pane, a styled pane for
 * writing, a status line and a share bar driven by IZoneManager. Typed text is turned into markup
 * by ExportText and checked against the subscriber's length limit. It is then sent through the
 * Subscriber and echoed through postMessage, which records it in History and has HistoryAppend
 * render it. A History the parent saved for this contact is reused and replayed at construction.
 * Closing the window cancels the share zone, removes the window from its parent and closes any
 * open log file.
 */
package qnext.peernode.message;

import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceToggleIcon;
import com.zalrelix.skin.Skin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import qnext.peernode.message.external.IZoneManager;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * The chat window of one contact: the history pane above, the pane the user writes in below,
 * a status line (typing notes, the contact's note) and the share bar (music, photos, files)
 * that IZoneManager opens into. Text goes out through the contact's Subscriber; HistoryAppend
 * writes entries into the history pane and ExportText turns the written text into the markup
 * that is sent.
 */
public class InstantMessageCenter extends JFrame {

  private static final long serialVersionUID = 1L;

  /**
   * Font color meaning "the pane's own color"; it is never written out as a color.
   */
  public static final Color automaticColor = new Color( 1, 1, 1 );

  /**
   * These are timer ticks of the nudge shake, 30 ms apart: ticks 1 to 11 move the window and tick
   * 12 puts it back, about 360 ms in all.
   */
  private static final int SHAKE_STEPS = 12;

  private final MessageNode     parent;
  private final PeerNodeWrapper node;
  private final Subscriber      subscriber;

  private final JTextPane historyPane = new JTextPane();
  private final JTextPane sendPane    = new JTextPane( new InstantMessageDocument() );
  private final JLabel    statusLine  = new JLabel( " " );

  private final ArrayList<HistoryObject> historyList = new ArrayList<HistoryObject>();
  private final History   history;
  private int             historyStatusCount = 0;

  private final HistoryAppend appender;
  private final ExportText    exporter;
  private final IZoneManager  zoneManager;
  /**
   * Null until getLogger first runs; closed when the window closes.
   */
  private ChatLog             logger = null;
  /**
   * This is the typing state last sent to the contact, so sendTyping goes out only when that state
   * changes.
   */
  private boolean             typingSent = false;

  public InstantMessageCenter( MessageNode parent, PeerNodeWrapper node, Subscriber subscriber ) {
    this.parent     = parent;
    this.node       = node;
    this.subscriber = subscriber;
    appender = new HistoryAppend( this );
    exporter = new ExportText( this );

    setTitle( subscriber.getTitle( node.getUID() ) );
    setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
    // Styles are registered before the saved history is replayed at the end of the constructor, so
    // the names exist when entries are written.
    initializeStyles();
    historyPane.setEditable( false );
    sendPane.setLogicalStyle( sendPane.addStyle( "send", null ) );

    JButton send = new JButton( parent.getPeerMenuAPI().skin.getSkin().findStringTableEntry( "im.send" ) );
    send.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e ) { sendTyped(); }
    } );
    JButton nudge = new JButton( parent.getPeerMenuAPI().skin.getSkin().findStringTableEntry( "im.nudge" ) );
    nudge.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e ) { sendNudge(); }
    } );
    nudge.setVisible( subscriber.hasNudge( node.getUID() ) );
    // the text attributes that the export sends, by the editor kit's actions
    sendPane.getInputMap().put( KeyStroke.getKeyStroke( "control B" ), "font-bold" );
    sendPane.getInputMap().put( KeyStroke.getKeyStroke( "control I" ), "font-italic" );
    sendPane.getInputMap().put( KeyStroke.getKeyStroke( "control U" ), "font-underline" );
    // the contact's options that its subscriber keeps: the time of each entry, the log file
    final JCheckBoxMenuItem showTime = new JCheckBoxMenuItem( parent.getPeerMenuAPI().skin.getSkin().findStringTableEntry( "im.option.time" ), subscriber.getTimeDisplay( node.getUID() ) );
    final JCheckBoxMenuItem keepLog  = new JCheckBoxMenuItem( parent.getPeerMenuAPI().skin.getSkin().findStringTableEntry( "im.option.log" ), subscriber.getLogging( node.getUID() ) );
    // Either box writes both options back and then saves the whole configuration, so the stored
    // options match both boxes after each change.
    ActionListener options = new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        InstantMessageCenter.this.subscriber.setTimeDisplay( InstantMessageCenter.this.node.getUID(), showTime.isSelected() );
        InstantMessageCenter.this.subscriber.setLogging( InstantMessageCenter.this.node.getUID(), keepLog.isSelected() );
        getPeerMenuAPI().writeConfiguration();
      }
    };
    showTime.addActionListener( options );
    keepLog.addActionListener( options );
    JPopupMenu menu = new JPopupMenu();
    menu.add( showTime );
    menu.add( keepLog );
    historyPane.setComponentPopupMenu( menu );
    sendPane.addKeyListener( new KeyAdapter() {
      public void keyPressed( KeyEvent e ) {
        // Enter sends only when the contact's send-on-enter option is set, and consume keeps the
        // line break out of the pane; Shift+Enter is passed on to the pane.
        if ( e.getKeyCode() == KeyEvent.VK_ENTER && !e.isShiftDown() && InstantMessageCenter.this.subscriber.getSendOnEnter( InstantMessageCenter.this.node.getUID() ) ) {
          e.consume();
          sendTyped();
        }
      }
      // Checking after each key release makes the typing note follow the pane: it turns on with
      // the first character and off when the pane is emptied again.
      public void keyReleased( KeyEvent e ) { updateTypingSent(); }
    } );

    InstancePanel shares = parent.getPeerMenuAPI().skin.getUtility().createTemplatePanel();
    zoneManager = new IZoneManager( parent, this, shares );
    InstanceToggleIcon music  = createShareIcon( "IM.Share.Music" ),
                       photos = createShareIcon( "IM.Share.Photos" ),
                       files  = createShareIcon( "IM.Share.Files" );
    zoneManager.init( music, photos, files );
    JPanel shareBar = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
    shareBar.add( music );
    shareBar.add( photos );
    shareBar.add( files );

    JPanel bottom = new JPanel( new BorderLayout() );
    bottom.add( new JScrollPane( sendPane ), BorderLayout.CENTER );
    JPanel buttons = new JPanel( new java.awt.GridLayout( 0, 1 ) );
    buttons.add( send );
    buttons.add( nudge );
    bottom.add( buttons, BorderLayout.EAST );
    bottom.add( statusLine, BorderLayout.SOUTH );
    JPanel top = new JPanel( new BorderLayout() );
    top.add( shareBar, BorderLayout.NORTH );
    top.add( new JScrollPane( historyPane ), BorderLayout.CENTER );
    top.add( shares, BorderLayout.SOUTH );
    JSplitPane split = new JSplitPane( JSplitPane.VERTICAL_SPLIT, top, bottom );
    // 80% of any extra height goes to the history half.
    split.setResizeWeight( 0.8 );
    getContentPane().add( split, BorderLayout.CENTER );
    setSize( 420, 380 );

    addWindowListener( new WindowAdapter() {
      public void windowClosed( WindowEvent e ) { closed(); }
    } );
    // the last closed window's history goes on in this one, so it keeps the earlier entries too
    History saved = parent.getSavedHistory( node.getUID() );
    history = saved != null ? saved : new History();
    if ( saved != null )
      appender.restoreHistory( saved, null );
    // Sets the title again and fills the status line with the contact's note.
    updateStatus();
  }

  private InstanceToggleIcon createShareIcon( String template ) {
    return new InstanceToggleIcon( null, parent.getPeerMenuAPI().skin.getSkin().findTemplate( template ), null, null );
  }

  /**
   * Every style but "base" derives from base (sans serif, 12 pt, black) and changes only its
   * color, bold or italic.
   */
  private void initializeStyles() {
    Style base = historyPane.addStyle( "base", null );
    StyleConstants.setFontFamily( base, Font.SANS_SERIF );
    StyleConstants.setFontSize( base, 12 );
    StyleConstants.setForeground( base, Color.black );
    StyleConstants.setForeground( historyPane.addStyle( "message_in", base ), new Color( 0, 0, 160 ) );
    StyleConstants.setForeground( historyPane.addStyle( "message_out", base ), Color.black );
    Style status = historyPane.addStyle( "status", base );
    StyleConstants.setForeground( status, Color.gray );
    StyleConstants.setItalic( status, true );
    StyleConstants.setForeground( historyPane.addStyle( "notify_message", base ), new Color( 96, 96, 96 ) );
    Style url = historyPane.addStyle( "url", base );
    StyleConstants.setForeground( url, Color.blue );
    StyleConstants.setUnderline( url, true );
    Style time = historyPane.addStyle( "time", base );
    StyleConstants.setForeground( time, Color.darkGray );
    StyleConstants.setBold( time, true );
    StyleConstants.setForeground( historyPane.addStyle( "error", base ), new Color( 160, 0, 0 ) );
  }

  /*---- access ----*/

  public MessageNode getMenuParent()           { return parent; }

  public PeerMenuAPI getPeerMenuAPI()          { return parent.getPeerMenuAPI(); }

  public PeerNodeWrapper getNode()             { return node; }

  public JTextPane getHistoryTextPane()        { return historyPane; }

  public JTextPane getSendTextPane()           { return sendPane; }

  public ArrayList<HistoryObject> getHistoryList() { return historyList; }

  public History getHistory()                  { return history; }

  public int getHistoryStatusCount()           { return historyStatusCount; }

  public void setHistoryStatusCount( int count ) { historyStatusCount = count; }

  public String getProtocolName()              { return subscriber.getProtocolName(); }

  public boolean getTimeDisplay()              { return subscriber.getTimeDisplay( node.getUID() ); }

  public boolean getLog()                      { return subscriber.getLogging( node.getUID() ); }

  protected IZoneManager getZoneManager()      { return zoneManager; }

  /**
   * The contact's conversation log file, opened on first use.
   */
  public synchronized ChatLog getLogger() {
    // The file name is the contact's unique identifier with each character outside letters, digits
    // and @ . _ - turned into an underscore, so "a b/c" becomes "a_b_c.log" in the account's logs
    // folder. Being synchronized, two threads can't create two ChatLogs.
    if ( logger == null )
      logger = new ChatLog( new File( new File( getPeerMenuAPI().getAccountPath(), "logs" ),
                                      subscriber.getUniqueIdentifier( node.getUID() ).replaceAll( "[^A-Za-z0-9@._-]", "_" ) + ".log" ) );
    return logger;
  }

  /*---- history pane ----*/

  public Style createNamedTextStyle( String name, TextAttributes att ) {
    Style style = historyPane.addStyle( name, null );
    // Bold, italic and underline are always set from att; face, size and color only when given, so
    // a size of 0 leaves the size unset.
    StyleConstants.setBold( style, att.bold );
    StyleConstants.setItalic( style, att.italic );
    StyleConstants.setUnderline( style, att.underline );
    if ( att.face != null ) StyleConstants.setFontFamily( style, att.face );
    if ( att.size > 0 )     StyleConstants.setFontSize( style, att.size );
    if ( att.color != null ) StyleConstants.setForeground( style, att.color );
    return style;
  }

  public void writeToTextPane( JTextPane pane, String text, Style style ) {
    try {
      Document doc = pane.getDocument();
      // Text is always appended at the end of the document.
      doc.insertString( doc.getLength(), text, style );
    }
    catch ( BadLocationException e ) {
      e.printStackTrace();
    }
  }

  public void writeToTextPane( JTextPane pane, String text, String style ) {
    // A name the pane doesn't know gives a null style, and the text goes in with no attributes.
    writeToTextPane( pane, text, pane.getStyle( style ) );
  }

  /**
   * True when the pane is empty or its text ends with a line feed.
   */
  public boolean isLineFeedTerminated( JTextPane pane ) {
    Document doc = pane.getDocument();
    try {
      // getText is reached only when the length is above zero, so an empty pane never reads at
      // index -1.
      return doc.getLength() == 0 || doc.getText( doc.getLength() - 1, 1 ).equals( "\n" );
    }
    catch ( BadLocationException e ) {
      return true;
    }
  }

  public void showHistoryEnd() {
    // Moving the caret to the end brings the newest entry into view.
    historyPane.setCaretPosition( historyPane.getDocument().getLength() );
  }

  /*---- messages ----*/

  /**
   * Marks the web addresses of plain text as links ("<a href=...>"), escaping the rest.
   */
  public String detectURLs( String message ) {
    Matcher m = InstantMessageDocument.LINK.matcher( message );
    StringBuffer result = new StringBuffer();
    int last = 0;
    while ( m.find() ) {
      String url = message.substring( m.start(), m.end() );
      result.append( message, last, m.start() );
      result.append( "<a href=\"" ).append( url.toLowerCase().startsWith( "www." ) ? "http://" + url : url ).append( "\">" )
            .append( url ).append( "</a>" );
      last = m.end();
    }
    // This is the tail after the last match, or the whole message when nothing matched.
    result.append( message.substring( last ) );
    return result.toString();
  }

  /**
   * Adds a message to the history pane and the kept history.
   */
  public void postMessage( MessageWrapper wrapper ) {
    // A message without a time gets one before it is recorded, so History and the pane get the
    // same time.
    if ( wrapper.messageTime == null )
      MessageWrapperAPI.setMessageTime( wrapper );
    history.add( wrapper );
    appender.append( wrapper, true, false );
  }

  /**
   * Sends text through the contact's subscriber; with history set it is also shown as sent.
   * Text longer than the subscriber's limit is refused with a note in the history.
   */
  public void sendText( String message, boolean history, long age, boolean carbon, int carbonUID ) {
    // Null or empty text sends nothing and posts no note.
    if ( message == null || message.length() == 0 )
      return;
    // The limit is compared with the length of the final text: with a limit of 400, a
    // 401-character message isn't sent and an error note is posted instead.
    if ( message.length() > subscriber.getLimit( node.getUID() ) ) {
      postMessage( new MessageWrapper( getPeerMenuAPI().skin.getSkin().findStringTableEntry( "im.error.length" ),
                                       Constants.TYPE_NOTIFICATION, Constants.NOTIFICATION_SUBTYPE_INFO, 0, false, 0, null ) );
      return;
    }
    // The echo comes after sendMessage, so if that call throws, nothing is shown as sent.
    subscriber.sendMessage( node.getUID(), message, age, carbon, carbonUID );
    if ( history )
      postMessage( new MessageWrapper( message, Constants.TYPE_OUTGOING, Constants.SUBTYPE_LOCAL_ECHO, age, carbon, carbonUID, null ) );
  }

  /**
   * Sends what the user wrote, with its styles when the network takes styled text.
   */
  protected void sendTyped() {
    String text = sendPane.getText();
    if ( text.trim().length() == 0 )
      return;
    String message = exporter.export( text, subscriber.hasRichText( node.getUID() ), parent.getEmoticons() );
    // When the exported markup is over the limit, sendText is called only to post the length note;
    // the pane keeps its text so the user can shorten it, and the typing state stays as it was.
    if ( message != null && message.length() > subscriber.getLimit( node.getUID() ) ) {
      sendText( message, true, 0, false, 0 );
      return;
    }
    // setText fires no key release, so the typing-off note is sent here by hand.
    sendPane.setText( "" );
    if ( typingSent ) {
      typingSent = false;
      subscriber.sendTyping( node.getUID(), false );
    }
    sendText( message, true, 0, false, 0 );
  }

  private void updateTypingSent() {
    // Any text in the pane counts as typing, even whitespace.
    boolean typing = sendPane.getDocument().getLength() > 0;
    if ( typing != typingSent ) {
      typingSent = typing;
      subscriber.sendTyping( node.getUID(), typing );
    }
  }

  /*---- status ----*/

  public void setTyping( boolean typing ) {
    // %1 in the skin's typing text is replaced by the contact's name; when typing stops, the
    // contact's note is shown again.
    statusLine.setText( typing ? com.zalrelix.utility.Toolbox.replaceAll( getPeerMenuAPI().skin.getSkin().findStringTableEntry( "im.typing" ), "%1", node.getName() )
                               : statusText() );
  }

  private String statusText() {
    String note = subscriber.getStatusMessage( node.getUID() );
    return note != null ? note : " ";
  }

  /**
   * Follows a change of the contact: title and status line.
   */
  public void updateStatus() {
    setTitle( subscriber.getTitle( node.getUID() ) );
    statusLine.setText( statusText() );
  }

  /** Sends the contact a nudge, noted as sent. */
  protected void sendNudge() {
    subscriber.sendNudge( node.getUID() );
    // The local user's own nudge is noted and shakes this window too.
    nudge( true );
  }

  /**
   * Notes the nudge in the history and shakes the window; sent marks the local user's own.
   */
  public void nudge( boolean sent ) {
    String key = sent ? "im.nudge.sent" : "im.nudge.received";
    postMessage( new MessageWrapper( com.zalrelix.utility.Toolbox.replaceAll( getPeerMenuAPI().skin.getSkin().findStringTableEntry( key ), "%1", node.getName() ),
                                     Constants.TYPE_NOTIFICATION, Constants.NOTIFICATION_SUBTYPE_INFO, 0, false, 0, null ) );
    // A hidden window only gets the history note, with no shake.
    if ( !isVisible() )
      return;
    // origin is taken once, so each tick moves from the same place: tick 1 at x-6, tick 2 at x+6,
    // up to tick 11 at x-6, and tick 12 restores origin and stops the timer.
    final Point origin = getLocation();
    final Timer timer = new Timer( 30, null );
    timer.addActionListener( new ActionListener() {
      int step = 0;
      public void actionPerformed( ActionEvent e ) {
        if ( ++step >= SHAKE_STEPS ) {
          setLocation( origin );
          timer.stop();
          return;
        }
        setLocation( origin.x + ( step % 2 == 0 ? 6 : -6 ), origin.y );
      }
    } );
    timer.start();
  }

  private void closed() {
    Skin.validateThread();
    // The share zone is cancelled before the window leaves its parent; the log file is closed only
    // if one was opened.
    zoneManager.parse( "cancel" );
    parent.removeCenter( this );
    if ( logger != null )
      logger.close();
  }

  /**
   * The conversation log of one contact: one line per entry, appended to a text file.
   */
  public static final class ChatLog {

    private final File file;
    /**
     * This is opened on the first append, in append mode, and set back to null by close, so a
     * later append opens the file again.
     */
    private Writer out = null;

    public ChatLog( File file ) {
      this.file = file;
    }

    /**
     * Writes "[time] text" with the markup removed; a file that can't be written is reported
     * once and logging stops.
     */
    public synchronized void append( MessageWrapper wrapper ) {
      if ( wrapper.message == null )
        return;
      try {
        if ( out == null ) {
          // Creates the logs folder the first time a contact is logged.
          file.getParentFile().mkdirs();
          out = new OutputStreamWriter( new FileOutputStream( file, true ), "UTF-8" );
        }
        Date time = wrapper.messageTime != null ? wrapper.messageTime : new Date();
        // Tags are stripped first and xmlDecode runs after, so text that only looks like markup
        // once decoded stays in the line.
        String text = com.zalrelix.sax.Utility.xmlDecode( wrapper.message.replaceAll( "<[^>]*>", "" ) ).trim();
        // Each line starts with the short date and time, then "< " for incoming, "> " for outgoing
        // and "* " for anything else, such as notes.
        out.write( "[" + DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT ).format( time ) + "] "
                   + ( MessageWrapperAPI.isIncoming( wrapper ) ? "< " : MessageWrapperAPI.isOutgoing( wrapper ) ? "> " : "* " )
                   + text + System.getProperty( "line.separator" ) );
        // Each entry is flushed at once, so the file holds every line written even if close never
        // runs.
        out.flush();
      }
      catch ( Exception e ) {
        e.printStackTrace();
      }
    }

    public synchronized void close() {
      try {
        if ( out != null )
          out.close();
      }
      catch ( Exception e ) {
        e.printStackTrace();
      }
      // Set back to null even when close throws, so the next append opens a new writer.
      out = null;
    }
  }

}   // end of class InstantMessageCenter
