/*
 * Stand-in for the cache core's class of the same name: holds the writer settings this library reads.
 */
package net.sf.ehcache.config;

/**
 * A cache's writer section: how writes reach the writer, and how many write-behind queues.
 */
public class CacheWriterConfiguration {

    /**
     * Writes reach the writer at once, or later from a queue.
     */
    public enum WriteMode { WRITE_THROUGH, WRITE_BEHIND }

    private WriteMode writeMode = WriteMode.WRITE_THROUGH;
    private int writeBehindConcurrency = 1;

    public CacheWriterConfiguration writeMode(WriteMode writeMode) {
        this.writeMode = writeMode;
        return this;
    }

    public WriteMode getWriteMode() {
        return writeMode;
    }

    public CacheWriterConfiguration writeBehindConcurrency(int writeBehindConcurrency) {
        this.writeBehindConcurrency = writeBehindConcurrency;
        return this;
    }

    public int getWriteBehindConcurrency() {
        return writeBehindConcurrency;
    }
}
