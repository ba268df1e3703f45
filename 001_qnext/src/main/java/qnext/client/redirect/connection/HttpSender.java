package qnext.client.redirect.connection;

import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.IHttpResponseListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/** interface for sending requests to the servers */
public interface HttpSender 
{	
	/** send POST */
	IHttpResponseClient post( URL url, byte[] payload, BodyType bodyType ) throws IOException;

	/** send POST from data input stream */
    IHttpResponseClient postStream(URL url, InputStream requestStream, Long length, BodyType bodyType, List headers,
        IListenerTransfer transferListener, IHttpResponseListener observer,
        String mimeType) throws IOException;

	/** send GET */
	IHttpResponseClient get( URL url ) throws IOException;	
}
