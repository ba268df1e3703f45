package qnext.client.redirect.connection;

import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.IHttpResponseListener;
import com.zalrelix.comm.http.content.HttpContentBase;
import com.zalrelix.comm.http.content.IHttpContentIn;

import java.io.IOException;
import java.io.OutputStream;

/**
 * implementation that binds a dynamic output stream so you do not have
 * to know the content length ahead of time.
 */
public class ResponseBodyReceiver extends HttpContentBase 
	implements IHttpContentIn, IHttpResponseListener
{
	/** response body */
	private ListenerOutputStream body;
	
	/** listener */
	private DownloadListener listener;
	
	/** response code */
	private int statusCode;

	/** construct * */
	public ResponseBodyReceiver( DownloadListener listener )
	{
		// Passes -1 as the base content length, with no transfer observer.
		this ( null, -1, listener );
	}
	
	/** construct * */
	public ResponseBodyReceiver( IListenerTransfer listener, DownloadListener downloader )
	{
		this ( listener, -1, downloader ); 
	}
	
	/** construct with fixed content length */
	public ResponseBodyReceiver( IListenerTransfer observer,
                                        int contentLength, DownloadListener listener  )
	{
		// pass through
		super( observer, contentLength );
		
		// observer
		this.listener = listener;
	}
	
	// dispose
	public void dispose() throws IOException {
	}
	
	/** update downloader listener that new data has arrived. */
	public OutputStream createOutStream( long size ) throws IOException
	{
		// pass data to the listener only for a successful response
		if ( statusCode == 200 ) {
			// statusCode is set in receivedHead, so only a 200 response reaches the listener;
			// other bodies are read and dropped.
			return new ListenerOutputStream( listener );
		}
			
		else {
			// discard output stream
			return new ListenerOutputStream( null );
		}
	}

	@Override
	public void disconnected() {}

	@Override
	public void receivedContent(IHttpResponseClient response) {}

	/**
	 * Stores the status before notifying, so createOutStream can choose where the body goes.
	 */
	@Override
	public void receivedHead(IHttpResponseClient response) {
		
		// remember response code
		statusCode = response.getStatusCode();
		
		// notify listener
		listener.responseReceived( response );
		
	}

	/**
	 * Forwarded so the downloader can rethrow the error after execute returns.
	 */
	@Override
	public void error(Throwable error) {
	  
	  // notify
	  listener.onError(error);
	}
	
	
}
