/*
 * Stand-in for the statistics library's class of the same name.
 */
package org.quarorio.statistics.derived;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.quarorio.statistics.observer.ChainedEventObserver;
import org.quarorio.statistics.observer.ChainedOperationObserver;

/**
 * Passes the end of each operation with one of the given outcomes on as an event.
 *
 * @param <T> the outcome type
 */
public class OperationResultFilter<T extends Enum<T>> implements ChainedOperationObserver<T> {

    private final Set<T> targets;
    private final List<ChainedEventObserver> observers;

    public OperationResultFilter(Set<T> targets, ChainedEventObserver... observers) {
        this.targets = targets;
        this.observers = Arrays.asList(observers);
    }

    @Override
    public void begin(long time) {
    }

    @Override
    public void end(long time, T outcome) {
        if (targets.contains(outcome)) {
            for (ChainedEventObserver observer : observers) {
                observer.event(time);
            }
        }
    }
}
