package qnext.external.services.file.wserver;

/**
 * A 64-bit id holds the seconds (30 bits) from bit 32, a per-second counter from bit 16, and a
 * hash XORed into the low byte.
 */
final class IdGenerator {

    private static long lastSecond;
    private static int counter;
    private static final int[] PRIMES = { 2, 3, 5, 7, 11, 13, 17 };

    private static synchronized int nextCounter(long second) {
        // The counter restarts at 0 on each new second.
        if (second != lastSecond) {
            lastSecond = second;
            counter = 0;
        } else {
            ++counter;
        }

        return counter;
    }

    private static synchronized int hashBytes(long uid) {
        long tmp = uid;
        int sum = 0;
        int length = 7 < PRIMES.length ? 7 : PRIMES.length;
        for (int i = 0; i < length; ++i) {
            tmp >>= 8;
            sum += PRIMES[i] * (int)(tmp & 0xFF);
        }
        // Keeps the hash within 0..255, so the XOR changes only the low byte, which is still zero
        // at that point.
        return sum & 0b11111111;
    }

    public static long nextId() {
        long second = System.currentTimeMillis() / 1000L;
        // Second 0 is replaced by 1.
        if (0 == second) {
            second = 1;
        }
        long id = 0;
        // Per-second counter, shifted above the lower 16 bits
        final int counter = nextCounter(second & 0x3FFFFFFF);
        id += ((long)counter) << 16;

        // Upper 32 bit is created time in second
        id += ((second & 0x3FFFFFFF) << 32);
        // A hash of the id is mixed into the lowest byte
        id = id ^ hashBytes(id);

        return id;
    }
}
