/*
 * Splits character input into CSV records, one record per readLine call, reading one character at
 * a time through a buffered reader. Quoted fields may hold delimiters, newlines and carriage
 * returns, and a doubled quote inside quotes yields one literal quote.
 */
package com.zalrelix.commonutil.codec.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

final class CsvLineReader {
	private final BufferedReader reader;
	private final char delimeter;
	
	public CsvLineReader(final Reader reader_, final char delimeter_) {
		delimeter = delimeter_;
		
		if (reader_ instanceof BufferedReader) {
			reader = (BufferedReader) reader_; 
		} else {
			reader = new BufferedReader(reader_);
		}
	}
	
	/**
	 * Appends each field of the next record to parsedLine and returns how many it added, with 0
	 * meaning the input ended before any character. A blank line still yields one empty field. For
	 * "a""b",c it adds a"b and c and returns 2.
	 */
	public int readLine(Collection<String> parsedLine) throws IOException {
		int lineLength = 0;
		char delim = delimeter;
		
		while (true) {
			int ii;
			boolean reachedEndOfLine = false;
			boolean atStartOfTheField = true;
			boolean hadSymbolsRead = false;
			boolean inQuote = false;
			char preLastChar = 0xFFFF;
			final StringBuilder curField = new StringBuilder();
			
			while (!reachedEndOfLine) {
				ii = reader.read();
				
				if (ii == -1) {
					break;
				}
				
				final char c = (char) ii;
				
				hadSymbolsRead = true; // something readen
				
				// A quote followed by a non-quote character closes the quoted section, so the
				// closing quote itself is never appended.
				if (preLastChar == '\"' && c != '\"' && inQuote) {
					inQuote = false;
				}
				
				if (c == delim) { 
					// end of the current field
					if (!inQuote) {
						break;
					} else if (preLastChar == '\"') {
						break;
					} else {
						curField.append(c);
						preLastChar = c;
						continue;
					}
				} else if (c == '\"') {
					if (!inQuote) {
						if (atStartOfTheField) {
							inQuote = true;
							preLastChar = 0xFFFF;
							continue;
						} else {
							curField.append(c);
						}
					} else if (preLastChar == '\"') {
						preLastChar = 0xFFFF;
						curField.append(c);
						continue;
					}
				} else if (c == '\r') {
					// carriage returns are kept only inside quotes
					if (inQuote) { 
						curField.append(c);
					}
				} else if (c == '\n') {
					if (!inQuote) {
						reachedEndOfLine = true;
						break;
					} else {
						curField.append(c);
					}
				} else {
					curField.append(c);
					atStartOfTheField = false;
				}
				
				preLastChar = c;
			}
			
			// No characters read means the input ended at the start of a field, which ends the
			// record without adding a field.
			if (hadSymbolsRead) {
				parsedLine.add(curField.toString());
				++lineLength;
			} else {
				break;
			}
			
			if (reachedEndOfLine) {
				break;
			}
		}
		
		return lineLength;
	}
	
	/**
	 * @return readen string of CSV line, empty list if nothing new to read
	 * @throws IOException
	 */
	public List<String> readLine() throws IOException {
		final List<String> parsedLine = new LinkedList<String>();
		readLine(parsedLine);
		
		return parsedLine;
	}

	public void close() throws IOException {
		reader.close();
	}
}
