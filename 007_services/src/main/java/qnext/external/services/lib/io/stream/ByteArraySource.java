package qnext.external.services.lib.io.stream;

import java.io.ByteArrayInputStream;

/**
 * Stream over a byte array; supports mark and reset.
 */
public class ByteArraySource extends ByteArrayInputStream {
	public ByteArraySource(byte[] buffer) {
		super(buffer);
	}
}
