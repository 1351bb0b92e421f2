/*
 * Stand-in for the statistics library's class of the same name.
 */
package org.quarorio.statistics;

import org.quarorio.statistics.observer.OperationObserver;

/**
 * Finds the statistics behind observers.
 */
public final class StatisticsManager {

    private StatisticsManager() {
    }

    /**
     * The statistic an observer feeds: every observer here is built by a statistic builder and is
     * its own statistic.
     */
    public static <T extends Enum<T>> OperationStatistic<T> getOperationStatisticFor(OperationObserver<T> observer) {
        return (OperationStatistic<T>) observer;
    }
}
