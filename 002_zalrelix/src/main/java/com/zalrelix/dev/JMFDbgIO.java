/*
 * Tees a stream into a dump file: each byte read from the wrapped input or written to the wrapped
 * output is also written to the file, which is opened when the wrapper is created. A file that
 * cannot be opened surfaces as IllegalStateException. Write and close errors on the dump file are
 * logged as warnings and swallowed, so they never reach the real stream's caller. Closing a
 * wrapper closes the wrapped stream first and then the dump file, even if the first close throws.
 */
package com.zalrelix.dev;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class JMFDbgIO {
	private JMFDbgIO() {
	}

	public static final InputStream createStreamDump(InputStream is, File fileDump)
			throws IllegalStateException {
		return new JMFInputStreamDump(is, fileDump);
	}

	public static final OutputStream createStreamDump(OutputStream os, File fileDump)
			throws IllegalStateException {
		return new JMFOutputStreamDump(os, fileDump);
	}

	/**
	 * Turns the checked FileNotFoundException into IllegalStateException, which is why both
	 * factories declare it.
	 */
	private static final FileOutputStreamDump createFOS(File file) {
		try {
			return new FileOutputStreamDump(file);
		} catch (FileNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	// ****************************************************
	private final static class FileOutputStreamDump extends FileOutputStream {
		private final static boolean toTRACE_IO_ERR = true;

		public FileOutputStreamDump(File file) throws FileNotFoundException {
			super(file);
		}

		@Override
		public synchronized void write(int b)
		{
			try {
				super.write(b);
			} catch (IOException e) {
				if (toTRACE_IO_ERR)
					traceErr(e);
			}
		}

		@Override
		public synchronized void write(byte b[], int off, int len)
		{
			try {
				super.write(b, off, len);
			} catch (IOException e) {
				if (toTRACE_IO_ERR)
					traceErr(e);
			}
		}

		@Override
		public synchronized void close()
		{
			try {
				super.close();
			} catch (IOException e) {
				if (toTRACE_IO_ERR)
					traceErr(e);
			}
		}

		private void traceErr(Exception e) {
			JMFLogger.getLogger().traceWarn(JMFLogger.Loc.GLOBAL, e.toString());
		}
	}

	// ****************************************************
	private static final class JMFInputStreamDump extends FilterInputStream {
		private final FileOutputStreamDump fos;

		public JMFInputStreamDump(InputStream is, File file) {
			super(is);
			fos = createFOS(file);
		}

		@Override
		public int read() throws IOException
		{
			int b = super.read(); // get one byte from the 'in' stream
			// Only non-negative results are data; -1 marks the end of the stream and is not
			// copied.
			if (b >= 0)
				fos.write(b); // write one byte to the file
			return b;
		}

		@Override
		public int read(byte b[], int off, int len) throws IOException
		{
			int count = super.read(b, off, len);
			// count is -1 at end of stream and can be 0 when len is 0; only the bytes actually
			// read are copied.
			if (count > 0)
				fos.write(b, off, count); // write the bytes to the file
			return count;
		}

		@Override
		public void close() throws IOException
		{
			try {
				super.close();
			} finally {
				fos.close();
			}
		}

	}

	// ****************************************************
	private static final class JMFOutputStreamDump extends FilterOutputStream {
		private final FileOutputStreamDump fos;

		public JMFOutputStreamDump(OutputStream os, File fileDump) {
			super(os);
			this.fos = createFOS(fileDump);
		}

		/**
		 * Only the single-byte write is overridden: FilterOutputStream routes array writes through
		 * write(int), so they reach the dump file too, one byte at a time.
		 */
		@Override
		public void write(int b) throws IOException {
			super.write(b);
			fos.write(b);
		}

		@Override
		public void close() throws IOException {
			try {
				super.close();
			} finally {
				fos.close();
			}
		}
	}

}
