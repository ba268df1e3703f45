package com.zalrelix.commonutil.codec.csv;

import java.util.List;
import java.util.Map;

/**
 * CSV text read whole: the header names, and each data line as a map from header name to field.
 */
public interface ICsvData {
	List<String> getHeaderLine();

	List<Map<String, String>> getLines();
}
