/*
 * Uploads a resource body to the redirect's "/json/provide_res_stream" endpoint in a single POST,
 * with the ids carried in the query string and the session cookies sent along. The constructor
 * builds the URL and marks the dialog item as transferring. execute gzips json or plain-text
 * bodies in memory, sets the length headers, posts the stream and reports progress and rate to the
 * dialog. Any exception during execute gives code -3005 and marks the dialog item "error"; success
 * gives code 1 with true as the data.
 */
package qnext.client.redirect.request;

import com.zalrelix.comm.http.Cookie;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import qnext.client.internal.ServerResponse;
import qnext.client.net.HttpClient;
import qnext.client.net.TransferListener;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.resource.ResourceRequestDialog;
import qnext.client.redirect.resource.ResourceItem;
import qnext.client.logging.LogFactory;
import qnext.client.logging.LogCategory;

/**
 * ResourceStreamRequest streams a resource to the redirect, gzip-compressing
 * json and plain text content before it is sent.
 */

public class ResourceStreamRequest implements Executable 
{  
  /**
   * 120 * 1000 = 120000 ms is passed to HttpClient as its timeout.
   */
  private static final int TIMEOUT_MS = 120 * 1000 ;
  /**
   * Chunk size, in bytes, used when reading the body for compression.
   */
  private static final int BUFFER_SIZE = 4096;
  private Logger log = LogFactory.getLogger(LogCategory.REDIRECT);
  
  private InputStream inputStream;
  private String contentType;
  private long rangeLength;
  private long contentLength;   
  private String resourceName;
  private ResourceRequestDialog dialog;
  private ResourceItem resourceItem;
  
  private String requestUrl ="";
    
  private Redirect redirect;
  
  public ResourceStreamRequest(Redirect redirect,
                               URL url,
                               Integer oemid, 
                               Integer uid, 
                               Integer sid,
                               Integer pid,    
                               Integer destinationUserId,
                               String resUuid,
                               String contentType,
                               InputStream inputStream,
                               long rangeLength,
                               long contentLength,
                               String resourceName,
                               ResourceItem resourceItem,
                               ResourceRequestDialog dialog)
  {            
    this.redirect = redirect;
    // Plain concatenation: oemid and destinationUserId call toString and so must be non-null,
    // while a null uid, sid, pid or resUuid appears as the text "null".
    this.requestUrl += url + "/json/provide_res_stream";
    
    this.requestUrl += "?oemId=" + oemid.toString();
    
    this.requestUrl += "&uid=" + uid;
    
    this.requestUrl += "&sid=" + sid;
    
    this.requestUrl += "&pid=" + pid;

    this.requestUrl += "&resUuid=" + resUuid;
    
    this.requestUrl += "&destUid=" + destinationUserId.toString();
    
    this.inputStream = inputStream;
    this.contentType = contentType;
    this.rangeLength = rangeLength;
    this.contentLength = contentLength; 
    this.resourceName = resourceName;
    this.dialog = dialog;
    this.resourceItem = resourceItem;
    
    // The dialog is optional. Every dialog update in this class is guarded by a null check, and
    // resourceItem is only used through the dialog.
    if (dialog != null)
    {
      // The dialog shows the uncompressed contentLength given by the caller, not a measured size.
      dialog.updateResourceItemSize(resourceItem, contentLength);
      dialog.updateResourceItemStatus(resourceItem, "transfering..."); 
    }    
  }
  
 public ServerResponse execute() 
 {   
    // make a connection to the server
    try 
    {
      HttpClient httpConnection = new HttpClient(TIMEOUT_MS);
      
      // Only content types containing "json" or "plain" are compressed. Any other type is streamed
      // as it arrived.
      if (contentType.contains("json")||contentType.contains("plain"))
      {
        //compress the body       
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gos = new GZIPOutputStream(new BufferedOutputStream(baos));
        
        byte[] buffer = new byte[BUFFER_SIZE];
        int len = 0;
  
        // The whole body is read into memory before anything is sent, so memory use grows with the
        // resource size.
        while((len = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1) 
        {
            gos.write(buffer, 0, len);          
        }

        inputStream.close();
        gos.flush();
        // close writes the gzip trailer into baos, so toByteArray must come after it or the
        // archive would be cut short.
        gos.close();
        byte[] compressedOut = baos.toByteArray();
        ByteArrayInputStream bais = new ByteArrayInputStream(compressedOut);
        // Swaps in the compressed bytes, so the POST below sends them instead of the original
        // stream, which is already closed.
        inputStream = new BufferedInputStream(bais);
        
        // there is compression on this resource, and the redirect will need to know
        // the compressed and uncompressed size of the content
        httpConnection.setHeader("Qnext-Desktop-Content-Encoding", "gzip") ;
        // The compressed length is the real byte count, while the content-length header set below
        // still carries the uncompressed size from the caller.
        httpConnection.setHeader("Qnext-Desktop-Compressed-Content-Length", Integer.toString(compressedOut.length));
        
        if (dialog != null)
          dialog.updateResourceItemCompressed(resourceItem, (long) compressedOut.length);
      }
      // the content length is the uncompressed size; the range length is sent beside it
      httpConnection.setHeader("Qnext-Desktop-Content-Length", Long.toString(contentLength));
      // Both lengths are sent exactly as passed in and are not checked against the data.
      httpConnection.setHeader("Qnext-Desktop-Content-Range-Length", Long.toString(rangeLength));

      // send the session cookies along as credentials
      List<Cookie> authCookies = redirect.getCookies();
      // Sends each cookie the redirect holds, so the upload carries the same session as the other
      // redirect requests.
      for (Cookie c : authCookies)
      {
        httpConnection.setCookie(c.getName(), c.getValue());
      }
      
      // do a POST to the server with the content
      HttpClient.Response response = httpConnection.postStream(requestUrl, inputStream, new TransferListener()
      {

        @Override
        public boolean onData(byte[] buf, long count)
        {
          // we are actually *sending* the data, so this listener does nothing.
          return true;
        }

        // onProgress(i) reports the progress in sending content
        @Override
        public boolean onProgress(long amountTransferred)
        {
          // Only the progress callback updates the dialog. Returning true from both callbacks lets
          // the transfer carry on.
          if (dialog != null)
          {            
            dialog.updateResourceItemSent(resourceItem, amountTransferred);
            
            // these are values to track progress and report
            double elapsedTime = System.currentTimeMillis() - resourceItem.getStartTime().getTime();
  
            // now calculate
            if (elapsedTime > 1)
            {
              // Milliseconds become seconds, and bytes become kilobytes of 1000. For example,
              // 500000 bytes after 2000 ms is 500 / 2 = 250, shown as "250 kBps". The elapsedTime
              // > 1 check keeps the division off a zero or near-zero time.
              double elapsedTimeInSeconds = elapsedTime / 1000;
              double rate = amountTransferred/1000.0;
              rate = rate / elapsedTimeInSeconds;
              
              // The cast drops the fraction, so the status shows whole kilobytes per second.
              long rate2 = (long)rate;
              dialog.updateResourceItemStatus(resourceItem, rate2 + " kBps");
            }        
          }
          return true;
        }
        
      });
      /**
       * log how many bytes were transferred and mark the item complete
       */
      if (dialog != null)
      {
        // The byte count comes from the response and is only logged.
        long r = response.getBytesRead();
        log.info("transfered resource " + resourceName + " (" + r + ") bytes");
        
        dialog.updateResourceItemStatus(resourceItem, "complete");
      }     
    } 
    catch (Exception e)
    {
      log.warning("exception sending resource stream: " + e.toString());
      ServerResponse ret = new ServerResponse();
      // Connection, read, compression and post failures all end up here with the same code.
      ret.setErrorCode(-3005);
      if (dialog != null)
        dialog.updateResourceItemStatus(resourceItem, "error");
      return ret;
    }
    ServerResponse ret = new ServerResponse();
    ret.setErrorCode(1);
    ret.setServerData(true);
    return ret;
  }
}
