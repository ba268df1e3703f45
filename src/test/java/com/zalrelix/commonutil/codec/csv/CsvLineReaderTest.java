/*
 * Checks that CsvLineReader splits fields on commas, turns a doubled quote into one quote, and
 * keeps a quoted newline inside its field. Once the input is used up, readLine returns an empty
 * list rather than null.
 */
package com.zalrelix.commonutil.codec.csv;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class CsvLineReaderTest {
	@Test
	public void readsQuotedFieldsAcrossLines() throws Exception {
		final CsvLineReader reader = new CsvLineReader(new StringReader("a,\"x\"\"y\"\n\"two\nlines\",b\n"), ',');
		assertEquals(Arrays.asList("a", "x\"y"), reader.readLine());
		assertEquals(Arrays.asList("two\nlines", "b"), reader.readLine());
		assertEquals(Collections.emptyList(), reader.readLine());
	}
}
