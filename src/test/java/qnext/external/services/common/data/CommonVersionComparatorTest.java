/*
 * Checks VersionComparator over a table of four-part versions, where each entry starts a range:
 * two versions match only when they fall in the same range.
 */
package qnext.external.services.common.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommonVersionComparatorTest {

	// the version table of the photo share's client (KPSClient)
	private final VersionComparator versions = new VersionComparator(
			new int[][] { { 0, 0, 0, 0 }, { 2, 1, 0, 15 }, { 2, 1, 0, 16 }, { 3, 0, 3, 588 } });

	@Test
	public void versionsOfOneRangeAreCompatible() {
		assertTrue(versions.isSameVersion("2.1.0.16", "2.1.0.99"));
		assertTrue(versions.isSameVersion("3.0.3.588", "4.2"));
		assertTrue(versions.isSameVersion("1.9", "2.1.0.14"));
	}

	@Test
	public void aRangeBoundarySeparatesVersions() {
		assertFalse(versions.isSameVersion("2.1.0.15", "2.1.0.16"));
		assertFalse(versions.isSameVersion("3.0.3.587", "3.0.3.588"));
	}
}
