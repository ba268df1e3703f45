package qnext.client.redirect.connection;

import java.io.IOException;
import java.io.OutputStream;

/** short-hand for notifying listener */
public class ListenerOutputStream extends OutputStream {
	
	/** download listener */
	DownloadListener listener = null;
  
  /** buffer */
  byte[] buffer = new byte[4096];
	
  /** construct */
	public ListenerOutputStream( DownloadListener listener ) {
		this.listener = listener;
	}
	
	/** cannot handle single byte; do nothing */
	@Override
	public void write(int i) throws IOException {}
	
	/** handle array */
	@Override
	public void write ( byte[] src, int offset, int length ) throws IOException
  {
    // Grows the buffer to the next multiple of 1024 above length; 5000 bytes gives 5120. At offset
    // 0 the source array is passed on without copying.
    if (buffer.length < length)
        buffer = new byte[( ( length / 1024 ) + 1 ) * 1024];

    // copy from one buffer to another.
    if (offset != 0) {

        // copy from offset
        System.arraycopy(src, offset, buffer, 0, length);

        if (listener != null)
            listener.bytesIn(buffer, length);
    }

    else if (listener != null) {
        listener.bytesIn ( src, length );
    }
  }
	
}
