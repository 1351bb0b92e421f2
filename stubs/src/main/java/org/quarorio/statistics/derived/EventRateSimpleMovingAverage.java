/*
 * Stand-in for the statistics library's class of the same name.
 */
package org.quarorio.statistics.derived;

import java.util.concurrent.TimeUnit;

import org.quarorio.statistics.observer.ChainedEventObserver;

/**
 * The rate of events over a sliding window: the events of the current window plus the share of
 * the previous window's events that still falls inside the last window length.
 */
public class EventRateSimpleMovingAverage implements ChainedEventObserver {

    private final long windowNanos;
    private long windowStart = System.nanoTime();
    private long currentCount;
    private long previousCount;

    public EventRateSimpleMovingAverage(long time, TimeUnit unit) {
        this.windowNanos = unit.toNanos(time);
    }

    @Override
    public synchronized void event(long time) {
        roll(time);
        currentCount++;
    }

    /**
     * Events per given time unit.
     */
    public synchronized Double rate(TimeUnit unit) {
        long now = System.nanoTime();
        roll(now);
        double elapsed = (double) (now - windowStart) / windowNanos;
        double events = currentCount + previousCount * (1.0 - elapsed);
        return events * unit.toNanos(1) / windowNanos;
    }

    private void roll(long now) {
        long windows = (now - windowStart) / windowNanos;
        if (windows > 0) {
            previousCount = windows == 1 ? currentCount : 0;
            currentCount = 0;
            windowStart += windows * windowNanos;
        }
    }
}
