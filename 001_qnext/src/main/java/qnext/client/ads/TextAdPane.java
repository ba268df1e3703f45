package qnext.client.ads;

import com.zalrelix.utility.Toolbox;

import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

import qnext.client.internal.AdvertiseCallback;
import qnext.client.server.ClientContext;

/**
 * The TextAdPane displays advertisements in the form of advertisement pages.
 * 
 */
public class TextAdPane extends JTextPane implements AdvertiseCallback 
{
  //-------------------------------------------------------------------------------
  //                                                                   Constants  //
  //-------------------------------------------------------------------------------
  private final static String CONTENT_PREFIX="content=\"";
  /**
   * The refresh value is parsed as "seconds;url=path". For content="5; url=/ad?id=7" the seconds
   * are "5" and the path is "/ad?id=7".
   */
  private final static String QUOTE="\"";
  private final static String URL_PREFIX="url=";
  
  //-------------------------------------------------------------------------------
  //                                                                      Fields  //
  //-------------------------------------------------------------------------------
  private String pageUrl;

  private ClientContext client;
  
  //-------------------------------------------------------------------------------
  //                                                                 Constructor  //
  //-------------------------------------------------------------------------------
  /**
   *  Construct the text advertisement pane.
   *  
   *  @param client       The client context
   *  @param startupUrl   The destination of the text advertisement panel
   */
  public TextAdPane( final ClientContext client, String startupUrl )
  { // setup the pane
    pageUrl=startupUrl;
    this.client=client;
    setContentType("text/html");
    setMargin(new Insets(0,0,0,0));
    // A JTextPane only fires hyperlink events while it is not editable, so the pane stays
    // read-only.
    setOpaque(false);
    setBorder(null);
    setEditable(false);
    setFocusable(false);
    // add the hyperlink listener
    addHyperlinkListener( new HyperlinkListener()
                          { // respond to hyperlinks
                            public void hyperlinkUpdate( HyperlinkEvent e )
                            { // handle link click
                              // Only clicks open the browser. Hover enter and exit events are
                              // ignored.
                              if (e.getEventType()==HyperlinkEvent.EventType.ACTIVATED)
                                client.nativeLink.activateBrowser(e.getURL().toExternalForm());
                            }
                          } );
    // add the property change listener
    addPropertyChangeListener( new PropertyChangeListener()
                               { // notify on property change
                                 public void propertyChange(PropertyChangeEvent evt)
                                 { // we ignore all property changes except for the page url
                                   // "page" fires after setPage loads a document, so each loaded
                                   // ad page can schedule its successor from its own meta refresh.
                                   if (evt.getPropertyName().equals("page"))
                                     scanMetaRefresh(getText(),0);
                                 }
                               } );
  }
  
  /**
   * Layout is invalidated on every image notification so the pane reflows as ad images arrive. The
   * flags are echoed to stderr.
   */
  public boolean imageUpdate( Image img, int flags, int x, int y, int w, int h )
  {
  	boolean r=super.imageUpdate(img,flags,x,y,w,h);
	  System.err.println(flags);
  	invalidate();
  	return r;
  }
  
  //-------------------------------------------------------------------------------
  //                                                              Advertisement  //
  //-------------------------------------------------------------------------------
  /**
   *  Schedule the given advertisment after the given number of milliseconds.
   *  
   *  @param delay      The number of milliseconds to wait
   *  @param url        The destination URL
   */
  private void scheduleAdvertisment( int delay, final String url )
  { // advertise the given URL
    AbstractAction action=new AbstractAction()
      { // the action to perform after the timer expires
        public void actionPerformed(ActionEvent e)
        { setAdvertisment(url);                
        }
      };
    Timer timer=new Timer(delay,action);
    // One-shot timer. The next page schedules its own refresh when it loads.
    timer.setRepeats(false);
    timer.start();      
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Scan the HTML from the specified position, registering an advertisement 
   *  refresh if found.   
   *  
   *  @param html     The HTML
   *  @param pos      The current scanning position
   */
  private void scanMetaRefresh( final String html, int pos )
  { // find the next page refresh specification
    int startPos=html.indexOf(CONTENT_PREFIX,pos);
    if (startPos<0)
      return;
    // pos and startPos both move past the prefix. Every rescan therefore starts after this match
    // and the recursion always advances.
    pos=startPos+=CONTENT_PREFIX.length();
    int endPos=html.indexOf(QUOTE,pos);
    // An unterminated or empty content value is skipped.
    if (endPos<0||startPos==endPos)
      { scanMetaRefresh(html,pos);
        return;
      }
    String refresh=html.substring(startPos,endPos);
    // find the seconds, is required
    if ((endPos=refresh.indexOf(";"))<0)
      { scanMetaRefresh(html,pos);
        return;
      }
    String seconds=refresh.substring(0,endPos).trim();
    // locate the advertisment
    if ((pos=refresh.toLowerCase().indexOf(URL_PREFIX))<0)
      { scanMetaRefresh(html,startPos);
        return;
      }
    pos+=URL_PREFIX.length();
    // compose and register the new refresh
    HTMLDocument doc=(HTMLDocument)getDocument();
    String url=doc.getBase().getProtocol()+"://"+doc.getBase().getHost()+refresh.substring(pos).trim();
    try
      { // schedule the new push
        // Seconds become milliseconds, so "5" gives 5000. A non-numeric value throws, and scanning
        // resumes after this match. Only the first usable refresh is scheduled.
        scheduleAdvertisment(Integer.parseInt(seconds)*1000,url);
      }
    catch (Exception e)
      { // failed - scann from after this position
        scanMetaRefresh(html,startPos);
        return;
      }
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Display the specified advertisment on the text panel.
   *  
   *  @param advertiseUrl   The advertisement, pass <code>null</code> to show the
   *                        current page
   */
  public void setAdvertisment( String advertiseUrl )
  { // check the url
    // null reloads the current page. It does nothing if no page was ever set.
    if (advertiseUrl==null)
      advertiseUrl=pageUrl;
    if (advertiseUrl==null)
      return;
    // append the uid to the request
    String uid="uid="+client.getUID();
    // The uid is appended only once. It is joined with "&", so the URL is taken to carry a query
    // part already.
    if (advertiseUrl.indexOf(uid)<0)
      advertiseUrl+="&"+uid;
    // display the advertisement
    final String finalUrl=advertiseUrl;
    // pageUrl is assigned before setPage, so it holds the new URL even if loading throws. Errors
    // are printed, not rethrown.
    Toolbox.invokeLater(new Runnable()
      { public void run()
        { // send the address to the pane
          try
          { pageUrl=finalUrl;
            setPage(pageUrl);
          }
          catch (Throwable t)
          { t.printStackTrace();
          }
        }
      });
  }
}
