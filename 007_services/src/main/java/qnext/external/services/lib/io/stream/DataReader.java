package qnext.external.services.lib.io.stream;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads the data that Streamable objects write. mark and reset work when the source supports
 * them, as ByteArraySource does.
 */
public class DataReader extends DataInputStream {
	public DataReader(InputStream source) {
		super(source);
	}
}
