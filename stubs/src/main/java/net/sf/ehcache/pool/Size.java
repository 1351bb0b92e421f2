/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.pool;

/**
 * The measured size of an object graph, and whether the measure is complete.
 */
public final class Size {

    private final long calculated;
    private final boolean exact;

    public Size(long calculated, boolean exact) {
        this.calculated = calculated;
        this.exact = exact;
    }

    public long getCalculated() {
        return calculated;
    }

    public boolean isExact() {
        return exact;
    }
}
