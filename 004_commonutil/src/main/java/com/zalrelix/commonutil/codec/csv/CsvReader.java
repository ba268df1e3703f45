/*
 * Parses CSV whose first record is a header into per-row maps keyed by header names, either pushed
 * to a caller's listener or gathered into an ICsvData. All public overloads wrap their input in a
 * CsvLineReader and end in readLines. readLines reads the header, then data records until the
 * input runs out, and finally signals the end. Once reading starts, the reader is closed when it
 * finishes or fails, and that includes the caller's Reader.
 */
package com.zalrelix.commonutil.codec.csv;

import com.zalrelix.commonutil.dev.CommonUtilLog;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CsvReader {
	private static final boolean TRACE_ON = true;
	private static final boolean TRACE_OFF = false;
	
	public static final char DEFAULT_DELIMITER = ',';
	
	public static ICsvData read(Reader reader) throws IOException {
		return readData(new CsvLineReader(reader, DEFAULT_DELIMITER));
	}

	public static ICsvData read(Reader reader, char delim) throws IOException {
		return readData(new CsvLineReader(reader, delim));
	}
	
	public static void read(Reader reader, ICsvReaderListener listener) throws IOException {
		readLines(new CsvLineReader(reader, DEFAULT_DELIMITER), listener);
	}

	public static void read(Reader reader, char delim, ICsvReaderListener listener) throws IOException {
		readLines(new CsvLineReader(reader, delim), listener);
	}

	public static ICsvData read(String str) throws IOException {
		return read(new StringReader(str));
	}

	public static ICsvData read(String str, char delim) throws IOException {
		return read(new StringReader(str), delim);
	}

	public static void read(String str, ICsvReaderListener listener) throws IOException {
		read(new StringReader(str), listener);
	}

	public static void read(String str, char delim, ICsvReaderListener listener) throws IOException {
		read(new StringReader(str), delim, listener);
	}

	/**
	 * Collects the header and row maps through an internal listener; the returned CsvData holds
	 * these same lists, not copies.
	 */
	private static ICsvData readData(final CsvLineReader clr) throws IOException {
		final LinkedList<String> headerLine = new LinkedList<>();
		final LinkedList<Map<String, String>> lines = new LinkedList<Map<String, String>>();

		readLines(clr, new ICsvReaderListener() {
			@Override
			public void handleHeaderLine(List<String> header) {
				headerLine.addAll(header);
			}

			@Override
			public void handleEnd() {
			}

			@Override
			public void handleDataLine(Map<String, String> parsedLine) {
				lines.add(parsedLine);
			}
		});

		return new CsvData(headerLine, lines);
	}
	
	private static void readLines(final CsvLineReader clr, final ICsvReaderListener listener) throws IOException {
		if (null == listener) {
			throw new NullPointerException("CSV listener");
		}
		
		try {
			final List<String> header = new LinkedList<String>();
			final int headerLen = clr.readLine(header);

			// A header with no fields means the input held no characters at all.
			if (headerLen == 0) {
				CommonUtilLog.getLogger().traceWarn("Csv", "CSV header line is empty");
				throw new IllegalArgumentException("CSV header line is empty");
			}
			
			// Listener failures here and in the callbacks below are logged and swallowed, so one
			// failing handler call does not stop parsing.
			try {
				listener.handleHeaderLine(header);
			} catch (final Exception e) {
				CommonUtilLog.getLogger().traceWarn("Csv", "CSV header line parsed, exception in the handler listener", e);
			}
			
			// One buffer is reused for every row and cleared after each, because readLine only
			// appends.
			final List<String> line = new ArrayList<String>(headerLen);
			
			while (clr.readLine(line) > 0) {
				int fieldLen = -1, n = 0;
				
				final Map<String, String> parsedLine = new HashMap<String, String>();

				// Fields pair with header names by position and the shorter list wins: with header
				// id,name the record 7 becomes {id=7} and 7,x,y becomes {id=7, name=x}. A repeated
				// header name keeps the later column's value.
				fieldLen = Math.min(headerLen, line.size());

				for (; n < fieldLen; ++n) {
					final String key = header.get(n);
					final String val = line.get(n);
					parsedLine.put(key, val);
				}

				try {
					listener.handleDataLine(parsedLine);
				} catch (Exception e) {
					CommonUtilLog.getLogger().traceWarn("Csv", "CSV data line parsed, exception in the handler listener", e);
				}

				line.clear();
			}
			
			try {
				listener.handleEnd();
			} catch (final Exception e) {
				CommonUtilLog.getLogger().traceWarn("Csv", "CSV parsed all, exception in the handler listener", e);
			}
		} finally {
			clr.close();
		}
	}
	
	/**
	 * Holds the header and rows as passed in; the getters return those lists directly, so changes
	 * made through them are seen by every holder.
	 */
	private static class CsvData implements ICsvData {
		private final List<String> headerLine;
		private final List<Map<String, String>> lines;
		
		public CsvData(final List<String> headerLine, final List<Map<String, String>> lines) {
			this.headerLine = headerLine;
			this.lines = lines;
		}

		@Override
		public List<String> getHeaderLine() {
			return headerLine;
		}

		@Override
		public List<Map<String, String>> getLines() {
			return lines;
		}
	}
}
