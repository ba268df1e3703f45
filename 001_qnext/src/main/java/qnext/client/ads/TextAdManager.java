package qnext.client.ads;

import com.zalrelix.utility.BackgroundTask;

import java.util.ArrayList;

import qnext.client.internal.ServerResponse;
import qnext.client.internal.TextAd;
import qnext.client.server.ClientContext;

/**
 *  The TextAdManager retrieves text advertisements from the server, and hands
 *  them out in turn.
 */
public class TextAdManager
{
  //-------------------------------------------------------------------------------
  //                                                                      Fields  //
  //-------------------------------------------------------------------------------
  private ClientContext client;
  private ArrayList ads=null;
  private int index=0;
  
  //-------------------------------------------------------------------------------
  //                                                                 Constructor  //
  //-------------------------------------------------------------------------------
  /**
   *  Construct the TextAdManager object.
   *  
   *  @param client       The client context
   */
  public TextAdManager( ClientContext client )
  {
    this.client=client;
  }
  
  //-------------------------------------------------------------------------------
  //                                                                    Methods  //
  //-------------------------------------------------------------------------------
  /**
   *  Start retrieving text advertisements from the server.
   */
  public void loadTextAds()
  { new BackgroundTask("Text Ad Management", true)
    { public void performTask()
      { // loop trying to get text ad list
        // Retries every 120000 ms (two minutes) until the server answers with code 1. It then
        // stores the list and the task ends. The wait is on this manager's monitor, so a notify on
        // it ends the wait early.
        while (true)
        { // make the query
          ServerResponse resp=client.server.textAdList(client.getUID());
          // if the message succeeded, return the list
          if (resp.getErrorCode()==1)
          { ads=(ArrayList)resp.getServerData();
            return;
          }
          else
            synchronized(TextAdManager.this)
            { try
              { TextAdManager.this.wait(120000L);
              }
              catch (InterruptedException e)
              {}
            }
        }
      }
    }.start();
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Get the next available text advertisement.
   *  
   *  @return             The next advertisement string, an empty string when no
   *                      advertisement
   */
  public String nextAdText()
  { // return a blank string if no ads
    // Until loading succeeds, or when the list is empty, callers get "".
    if (ads==null||ads.size()==0)
      return "";
    // fix the index
    if (index>=ads.size())
      index=0;
    // now make the link
    TextAd ad=(TextAd)ads.get(index++);
    // The ad becomes a bold link whose target is prefixed with "system:browser:".
    return "[b][a=system:browser:"+ad.getUrl()+"]"+ad.getText()+"[/a][/b]";
  }
}
