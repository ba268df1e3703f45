/*
 * Checks that ExpiringMap and ExpiringList drop an entry once its own delay in milliseconds has
 * passed. Entries added without a delay survive the same wait, and a later add or put of a removed
 * key does not carry over the old delay. A non-positive delay is refused with
 * IllegalArgumentException.
 */
package com.zalrelix.commonutil.data.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExpiringMapDropTest {
	@Test
	public void dropsEntriesOnceTheirDelayHasPassed() throws Exception {
		final ExpiringMap<String, Integer> map = new ExpiringMap<String, Integer>(60000);
		map.put("old", 1, 20);
		map.put("kept", 2);
		assertEquals(2, map.size());

		// Sleeps three times the 20 ms delay so that "old" has surely expired. size then counts
		// only "kept", which was put without a delay.
		Thread.sleep(60);

		assertNull(map.get("old"));
		assertFalse(map.containsKey("old"));
		assertEquals(Integer.valueOf(2), map.get("kept"));
		assertEquals(1, map.size());
	}

	@Test
	public void anEntryRemovedAndAddedAgainKeepsItsNewDelay() throws Exception {
		final ExpiringList<String> list = new ExpiringList<String>(60000);
		final ExpiringMap<String, Integer> map = new ExpiringMap<String, Integer>(60000);
		list.add("a", 20);
		map.put("k", 1, 20);
		// Both removals succeed before the keys are added again without a delay. So if the first
		// 20 ms expiry carried over, "a" and "k" would vanish after the sleep.
		assertTrue(list.remove("a"));
		assertEquals(Integer.valueOf(1), map.remove("k"));
		list.add("a");
		map.put("k", 2);

		Thread.sleep(60);

		assertTrue(list.contains("a"));
		assertEquals(Integer.valueOf(2), map.get("k"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsNonPositiveDelay() {
		new ExpiringMap<String, Integer>(1000).put("k", 1, 0);
	}
}
