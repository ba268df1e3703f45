/*
 * Builds a LoggerEx whose settings come from a tag map and writes one record for each of two
 * locations. It then reads the log file back to see which record was kept. A second test formats a
 * LogRecord with PatternFormatter when the pattern names more indexes than the record supplies.
 */
package com.zalrelix.commonutil.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class LoggerExFileTest {
	@Test
	public void writesRecordsOfEnabledLocationsToTheLogFile() throws Exception {
		final File folder = Files.createTempDirectory("culog").toFile();
		final Map<String, String> tags = new HashMap<String, String>();
		tags.put("TLogFile", new File(folder, "t.log").getPath());
		tags.put("TLogFileCount", "1");
		tags.put("TLogLevelFile", "1");
		tags.put("TLogLevelConsole", "4");
		// Per-location levels: Loc at 1 lets info through, while Quiet at 3 blocks warnings, as
		// the canLog assertions confirm. Each key is the "T" prefix joined to a setting name.
		tags.put("TLocLogLevel", "1");
		tags.put("TQuietLogLevel", "3");

		// The nanoTime suffix gives each run a distinct logger name.
		final ILogger logger = new LoggerEx("T" + System.nanoTime(), "T", new String[] { "Loc", "Quiet" },
				new LoggerEx.ILoggerProperties() {
					public String getTag(String key) {
						return tags.get(key);
					}
				}, true);

		assertTrue(logger.canLogInfo("Loc"));
		assertFalse(logger.canLogWarn("Quiet"));
		logger.traceInfo("Loc", "hello info");
		logger.traceWarn("Quiet", "dropped warning");

		// The file is read right after the trace calls, so the kept record must already be in the
		// file when traceInfo returns.
		final String text = new String(Files.readAllBytes(new File(folder, "t.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Loc: hello info"));
		assertFalse(text, text.contains("dropped warning"));
	}

	@Test
	public void aRecordWithFewerParametersThanThePatternIsStillFormatted() {
		final LogRecord record = new LogRecord(Level.INFO, "hi");
		record.setParameters(new Object[] { "Loc" });
		// Worked case: {3} takes the one parameter "Loc", {0} takes the message "hi", and {4} has
		// no value and prints as "null". A newline is added at the end, giving "Loc: hi null\n".
		assertEquals("Loc: hi null\n", new PatternFormatter("{3}: {0} {4}").format(record));
	}
}
