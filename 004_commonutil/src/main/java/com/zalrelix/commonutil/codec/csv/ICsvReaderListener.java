package com.zalrelix.commonutil.codec.csv;

import java.util.List;
import java.util.Map;

/**
 * Receives CSV text line by line: the header first, then each data line as a map from header name
 * to field, then the end.
 */
public interface ICsvReaderListener {
	void handleHeaderLine(List<String> header);

	void handleDataLine(Map<String, String> parsedLine);

	void handleEnd();
}
