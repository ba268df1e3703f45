/*
 * Checks that CsvReader.read takes the first line as the header and turns each later line into a
 * map from header name to field. A quoted separator stays inside its field. A short line has no
 * key for the columns it lacks.
 */
package com.zalrelix.commonutil.codec.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class CsvReaderDataTest {
	@Test
	public void readsLinesAsMapsByHeader() throws Exception {
		final ICsvData data = CsvReader.read("name;mail\nAnn;\"a;b@x\"\nBob\n", ';');
		assertEquals(Arrays.asList("name", "mail"), data.getHeaderLine());
		assertEquals(2, data.getLines().size());
		assertEquals("a;b@x", data.getLines().get(0).get("mail"));
		final Map<String, String> second = data.getLines().get(1);
		assertEquals("Bob", second.get("name"));
		assertFalse(second.containsKey("mail"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void emptyInputHasNoHeader() throws Exception {
		// The one-argument overload is used. Empty input has no header line, so it must throw
		// IllegalArgumentException.
		CsvReader.read("");
	}
}
