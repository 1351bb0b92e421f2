/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An in-memory sequence starting at 1.
 */
public class AtomicLongSequence implements LongSequence {

    private final AtomicLong last = new AtomicLong();

    @Override
    public long next() {
        return last.incrementAndGet();
    }
}
