/*
 * Stand-in for the statistics library's interface of the same name.
 */
package org.quarorio.statistics.observer;

/**
 * A statistic fed with events and their times (nanoseconds).
 */
public interface ChainedEventObserver {

    void event(long time);
}
