/*
 * Stand-in for the statistics library's interface of the same name.
 */
package org.quarorio.statistics.observer;

/**
 * A statistic derived from an operation statistic: told of each operation with its time (nanoseconds).
 *
 * @param <T> the outcome type
 */
public interface ChainedOperationObserver<T extends Enum<T>> {

    void begin(long time);

    void end(long time, T outcome);
}
