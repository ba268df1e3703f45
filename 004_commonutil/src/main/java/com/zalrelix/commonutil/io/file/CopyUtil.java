/*
 * Copies character data between readers, writers and byte streams. Every overload funnels into the
 * Reader-to-Writer loop, wrapping a byte stream in a reader or writer that uses the named
 * encoding, or the platform default when the encoding is null. No argument is closed.
 */
package com.zalrelix.commonutil.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

class CopyUtil {
	private static final int BUFFER_SIZE = 64 * 1024;

	public static void copy(InputStream input, Writer output) throws IOException {
		copy(new InputStreamReader(input), output);
	}

	public static void copy(InputStream input, Writer output, String encoding) throws IOException {
		if (null == encoding) {
			copy(input, output);
		} else {
			copy(new InputStreamReader(input, encoding), output);
		}
	}

	/**
	 * The count is in characters, not bytes: 100,000 chars arrive in reads of at most 65,536 each
	 * and the method returns 100000.
	 */
	public static long copy(Reader reader, Writer writer) throws IOException {
		char[] buffer = new char[BUFFER_SIZE];
		long count = 0;
		for (int n = 0; -1 != (n = reader.read(buffer));) {
			writer.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	public static void copy(Reader reader, OutputStream output) throws IOException {
		OutputStreamWriter writer = new OutputStreamWriter(output);
		copy(reader, writer);
		// The flush pushes bytes still buffered inside the OutputStreamWriter out to the stream,
		// which stays open.
		writer.flush();
	}

	public static void copy(Reader reader, OutputStream output, String encoding) throws IOException {
		if (null == encoding) {
			copy(reader, output);
		} else {
			OutputStreamWriter writer = new OutputStreamWriter(output, encoding);
			copy(reader, writer);
			writer.flush();
		}
	}
}
