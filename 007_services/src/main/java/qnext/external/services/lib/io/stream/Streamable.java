package qnext.external.services.lib.io.stream;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object that writes itself to a stream and reads itself back from one.
 */
public interface Streamable {
	public void write(DataOutputStream stream) throws IOException;

	public void read(DataReader stream) throws IOException;
}
