/*
 * Checks how CollectorAccumulate trims its kept points, first by a time window and then by a count
 * limit. Counts, the first point and the median follow the kept points. The total and average
 * asserted here still include a point already trimmed.
 */
package com.zalrelix.commonutil.dev.monitor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CollectorAccumulateTrimTest {
	@Test
	public void keepsStatisticsAndTrimsPointsOlderThanTheTimeDelta() {
		// Time delta 100: the point at 120 pushes out the one at 0, which is more than 100 older.
		// The points at 50 and 120 stay, so the count is 2 and the first time is 50.
		final CollectorAccumulate<Long, PointLong> collector = new CollectorAccumulate<Long, PointLong>(false, 0, 100);
		collector.addPoint(new PointLong(0, 4));
		collector.addPoint(new PointLong(50, 1));
		collector.addPoint(new PointLong(120, 7));

		assertEquals(2, collector.getCountPointAcc());
		assertEquals(50, collector.getPointFirst().getTime());
		// The median comes from the two kept values, 1 and 7, and the upper one is returned.
		assertEquals(Long.valueOf(7), collector.getMedian().getValue());
		assertEquals(Long.valueOf(1), collector.getPointMin().getValue());
		// A total of 4+1+7=12 and an average of 12/3=4 still count the trimmed point at time 0.
		assertEquals(Long.valueOf(12), collector.getPointTotal().getValue());
		assertEquals(Long.valueOf(4), collector.getPointAverage().getValue());
	}

	@Test
	public void trimsToTheCountLimit() {
		// With a count limit of 2 and five points at times 0 to 4, only times 3 and 4 remain.
		final CollectorAccumulate<Long, PointLong> collector = new CollectorAccumulate<Long, PointLong>(true, 2, 0);
		for (int i = 0; i < 5; i++) {
			collector.addPoint(new PointLong(i, i));
		}
		assertEquals(2, collector.getCountPointAcc());
		assertEquals(3, collector.getPointFirst().getTime());
		assertEquals(Long.valueOf(4), collector.getPointTotal().getValue());
	}
}
