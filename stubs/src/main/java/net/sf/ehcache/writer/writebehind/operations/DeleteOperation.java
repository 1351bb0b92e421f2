/*
 * Stand-in for the cache core's class of the same name: a queued delete.
 */
package net.sf.ehcache.writer.writebehind.operations;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.writer.CacheWriter;

/**
 * Deletes the entry's key.
 */
public class DeleteOperation implements SingleOperation {

    private final CacheEntry entry;
    private final long creationTime;

    public DeleteOperation(CacheEntry entry, long creationTime) {
        this.entry = entry;
        this.creationTime = creationTime;
    }

    public CacheEntry getEntry() {
        return entry;
    }

    @Override
    public Object getKey() {
        return entry.getKey();
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public void performSingleOperation(CacheWriter writer) {
        writer.delete(entry);
    }
}
