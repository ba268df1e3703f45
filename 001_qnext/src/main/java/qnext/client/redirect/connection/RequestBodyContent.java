/*
 * Supplies an HTTP request body by reading a caller's input stream; the declared length and
 * transfer observer go to the base class, and dispose closes the stream.
 */
package qnext.client.redirect.connection;

import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.http.content.HttpContentBase;
import com.zalrelix.comm.http.content.IHttpContentOut;

import java.io.IOException;
import java.io.InputStream;

/**
 * binds input stream as content-out
 */
public class RequestBodyContent extends HttpContentBase 
	implements IHttpContentOut
{
	private static final int BUFFER_SIZE = 32768;
	
	// stream to return
	InputStream stream = null;
	
	long length = -1;
	
	/** construct **/
	public RequestBodyContent( InputStream inputStream, long length, IListenerTransfer observer )
	{
		super ( observer, BUFFER_SIZE );
		this.stream = inputStream;
		this.length = length;
	}

    public InputStream createInStream() throws IOException
    {
    	// Returns the same stream each call, so its bytes can be read only once.
    	return stream;
    }

	@Override
	public long getContentLength() {
		return length;
	}

	@Override
	// close stream
	public void dispose() throws IOException {
		// RequestExecutor also closes this stream in its finally block.
		stream.close();
	}
}
