/*
 * Stand-in for the cache core's class of the same name: builds operation statistics with the
 * statistics library stand-in.
 */
package net.sf.ehcache.statistics;

import org.quarorio.statistics.GeneralOperationStatistic;
import org.quarorio.statistics.observer.OperationObserver;

/**
 * Builds the observer of an operation: {@code operation(Outcome.class).of(this).named("get").tag("x").build()}.
 */
public final class StatisticBuilder {

    private StatisticBuilder() {
    }

    public static <T extends Enum<T>> OperationStatisticBuilder<T> operation(Class<T> outcomeType) {
        return new OperationStatisticBuilder<T>();
    }

    /**
     * Builds an operation statistic. Its context, name and tags would place it in a statistics
     * registry, which this stand-in does not have: nothing reads them, so they are not kept.
     *
     * @param <T> the outcome type
     */
    public static final class OperationStatisticBuilder<T extends Enum<T>> {

        public OperationStatisticBuilder<T> of(Object context) {
            return this;
        }

        public OperationStatisticBuilder<T> named(String name) {
            return this;
        }

        public OperationStatisticBuilder<T> tag(String... tags) {
            return this;
        }

        public OperationObserver<T> build() {
            return new GeneralOperationStatistic<T>();
        }
    }
}
