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
     * Collects the context, name and tags of an operation statistic.
     *
     * @param <T> the outcome type
     */
    public static final class OperationStatisticBuilder<T extends Enum<T>> {

        private Object context;
        private String name;
        private String[] tags = new String[0];

        public OperationStatisticBuilder<T> of(Object context) {
            this.context = context;
            return this;
        }

        public OperationStatisticBuilder<T> named(String name) {
            this.name = name;
            return this;
        }

        public OperationStatisticBuilder<T> tag(String... tags) {
            this.tags = tags;
            return this;
        }

        public OperationObserver<T> build() {
            return new GeneralOperationStatistic<T>(context, name, tags);
        }
    }
}
