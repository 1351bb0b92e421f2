/*
 * Stand-in for the statistics library's operation statistic.
 */
package org.quarorio.statistics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.quarorio.statistics.observer.ChainedOperationObserver;

/**
 * An operation statistic: it passes each operation on to the statistics derived from it.
 *
 * @param <T> the outcome type
 */
public class GeneralOperationStatistic<T extends Enum<T>> implements OperationStatistic<T> {

    /**
     * Keeps no counts per outcome here, unlike the library's statistic, which counts them.
     */
    private final List<ChainedOperationObserver<? super T>> derived = new CopyOnWriteArrayList<ChainedOperationObserver<? super T>>();

    @Override
    public void addDerivedStatistic(ChainedOperationObserver<? super T> statistic) {
        derived.add(statistic);
    }

    @Override
    public void begin() {
        long time = System.nanoTime();
        for (ChainedOperationObserver<? super T> statistic : derived) {
            statistic.begin(time);
        }
    }

    @Override
    public void end(T outcome) {
        long time = System.nanoTime();
        for (ChainedOperationObserver<? super T> statistic : derived) {
            statistic.end(time, outcome);
        }
    }
}
