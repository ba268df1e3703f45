package qnext.client.redirect.connection;

import com.zalrelix.comm.http.IHttpResponseClient;

/** listen for bytes */
public interface DownloadListener {
	
	/** listen */
	public void bytesIn (byte[] buffer, int len );
	
    /** response received */
    public void responseReceived( IHttpResponseClient response);
    
    /** on error */
    public void onError(Throwable error);
}
