package qnext.external.services.common.data;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Makes new Duids: counted up from a random 62-bit start, so ids made on different machines do not
 * meet, and the children a node makes one after the other have ids close together, as the
 * compressed child list of NodeContainer stores them (the differences in 8 or 16 bits).
 */
public class DuidGenerator {
	private static final AtomicLong next = new AtomicLong(new SecureRandom().nextLong() >>> 2);

	public static Duid generate() {
		return new Duid(next.getAndIncrement());
	}
}
