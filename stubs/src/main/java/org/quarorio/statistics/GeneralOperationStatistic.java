/*
 * Stand-in for the statistics library's operation statistic.
 */
package org.quarorio.statistics;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.quarorio.statistics.observer.ChainedOperationObserver;

/**
 * An operation statistic named within its context object.
 *
 * @param <T> the outcome type
 */
public class GeneralOperationStatistic<T extends Enum<T>> implements OperationStatistic<T> {

    private final Object context;
    private final String name;
    private final List<String> tags;
    private final List<ChainedOperationObserver<? super T>> derived = new CopyOnWriteArrayList<ChainedOperationObserver<? super T>>();

    public GeneralOperationStatistic(Object context, String name, String... tags) {
        this.context = context;
        this.name = name;
        this.tags = Arrays.asList(tags);
    }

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

    @Override
    public String toString() {
        return name + tags + " of " + context;
    }
}
