/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.util;

/**
 * Conversions between milliseconds and whole seconds.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * Truncates in this stub (1999 ms gives 1), unlike Ehcache, which rounds up (giving 2).
     */
    public static int toSecs(long timeInMillis) {
        return (int) (timeInMillis / 1000);
    }

    public static long toMillis(int timeInSecs) {
        return timeInSecs * 1000L;
    }
}
