package qnext.external.services.common.data;

import java.security.SecureRandom;

/**
 * Makes new Duids: random 63-bit values, so ids made on different machines do not meet.
 */
public class DuidGenerator {
	private static final SecureRandom random = new SecureRandom();

	public static Duid generate() {
		long value;
		synchronized (random) {
			value = random.nextLong() & Long.MAX_VALUE;
		}
		return new Duid(value);
	}
}
