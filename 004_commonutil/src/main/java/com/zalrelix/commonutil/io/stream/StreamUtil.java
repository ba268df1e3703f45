/*
 * Closes streams and sockets without propagating failures, and copies one byte stream into
 * another. A close failure is logged as a warning that names the instance. This lets the helpers
 * run in cleanup code without masking an earlier exception.
 */
package com.zalrelix.commonutil.io.stream;

import com.zalrelix.commonutil.dev.ILogger;
import com.zalrelix.commonutil.dev.CommonUtilLog;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class StreamUtil {
	private static final ILogger LOGGER = CommonUtilLog.getLogger();

	private static final String TAG = "Stream";

	private static final int DEFAULT_BUFFER_SIZE = 4096;

	/**
	 * A null argument is ignored. The two socket overloads behave the same way.
	 */
	public static final void close(Closeable stream) {
		if (null != stream) {
			try {
				stream.close();
			} catch (IOException exception) {
				LOGGER.traceWarn(TAG, ("Instance cannot be closed: " + stream), exception);
			}
		}
	}

	public static final void close(Socket socket) {
		if (null != socket) {
			try {
				socket.close();
			} catch (IOException exception) {
				LOGGER.traceWarn(TAG, ("Socket cannot be closed: " + socket), exception);
			}
		}
	}

	public static final void close(ServerSocket socket) {
		if (null != socket) {
			try {
				socket.close();
			} catch (IOException exception) {
				LOGGER.traceWarn(TAG, ("Socket cannot be closed: " + socket), exception);
			}
		}
	}

	public static long copyStream(InputStream input, OutputStream output) throws IOException {
		return copyStream(input, output, -1);
	}

	public static long copyStream(InputStream input, OutputStream output, int bufferSize) throws IOException {
		if (null == input) {
			throw new NullPointerException("input");
		}

		if (null == output) {
			throw new NullPointerException("output");
		}

		// A zero or negative size, including the -1 passed by the two-argument overload, falls
		// back to 4096 bytes.
		if (bufferSize <= 0) {
			bufferSize = DEFAULT_BUFFER_SIZE;
		}

		final byte[] buffer = new byte[bufferSize];
		int toRead = 0;
		long toReturn = 0;

		// Loops until read returns -1 and returns the byte total. For example, 10,000 bytes read
		// in full 4096-byte chunks arrive as 4096, 4096 and 1808. Neither stream is flushed or
		// closed.
		while (-1 != (toRead = input.read(buffer))) {
			output.write(buffer, 0, toRead);
			toReturn += toRead;
		}

		return toReturn;
	}
}
