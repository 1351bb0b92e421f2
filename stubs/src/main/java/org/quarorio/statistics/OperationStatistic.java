/*
 * Stand-in for the statistics library's interface of the same name.
 */
package org.quarorio.statistics;

import org.quarorio.statistics.observer.ChainedOperationObserver;
import org.quarorio.statistics.observer.OperationObserver;

/**
 * The statistic of one operation; each operation is passed on to the statistics derived from it.
 *
 * @param <T> the outcome type
 */
public interface OperationStatistic<T extends Enum<T>> extends OperationObserver<T> {

    void addDerivedStatistic(ChainedOperationObserver<? super T> derived);
}
