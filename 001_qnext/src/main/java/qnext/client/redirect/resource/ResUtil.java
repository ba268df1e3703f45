/*
 * Formats durations as seconds with two decimals and thousands grouping, and times a span by
 * pairing startTiming with stopTimingString on System.nanoTime values.
 */
package qnext.client.redirect.resource;

import java.text.DecimalFormat;

public class ResUtil {
    private static DecimalFormat oneDecimalFormat = new DecimalFormat("#,##0.0");
    private static DecimalFormat twoDecimalFormat = new DecimalFormat("#,##0.00");
    private static DecimalFormat threeDecimalFormat = new DecimalFormat("#,##0.000");

    public static String nanoToSecondString(long nanoSeconds) {
        // For example, 1,500,000,000 ns gives 1.5, which prints as "1.50".
        double seconds = nanoSeconds / 1000000000.0;
        return twoDecimalFormat.format(seconds);
    }

    public static String msToSecondString(long ms) {
        double seconds = ms / 1000.0;
        return twoDecimalFormat.format(seconds);
    }

    public static long startTiming() {
        return System.nanoTime();
    }

    public static String stopTimingString(long startTime) {
        // startTime must come from startTiming, because nanoTime values only mean something as
        // differences from each other.
        long duration = System.nanoTime() - startTime;
        return nanoToSecondString(duration);
    }
}
