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
     * The statistic an observer built by a statistic builder feeds: the observer itself.
     */
    public static <T extends Enum<T>> OperationStatistic<T> getOperationStatisticFor(OperationObserver<T> observer) {
        if (observer instanceof OperationStatistic) {
            return (OperationStatistic<T>) observer;
        }
        throw new IllegalArgumentException(observer + " is not an operation statistic");
    }
}
