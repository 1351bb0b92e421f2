/*
 * Stand-in for the cache core's class of the same name: holds the persistence settings this library reads.
 */
package net.sf.ehcache.config;

/**
 * A cache's persistence section.
 */
public class PersistenceConfiguration {

    /**
     * How a cache keeps its data beyond memory.
     */
    public enum Strategy { NONE, LOCALTEMPSWAP, LOCALRESTARTABLE, DISTRIBUTED }

    private Strategy strategy = Strategy.NONE;
    private boolean synchronousWrites;

    public PersistenceConfiguration strategy(Strategy strategy) {
        this.strategy = strategy;
        return this;
    }

    public Strategy getStrategy() {
        return strategy;
    }

    public PersistenceConfiguration synchronousWrites(boolean synchronousWrites) {
        this.synchronousWrites = synchronousWrites;
        return this;
    }

    public boolean getSynchronousWrites() {
        return synchronousWrites;
    }
}
