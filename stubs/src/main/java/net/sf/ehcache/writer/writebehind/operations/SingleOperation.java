/*
 * Stand-in for the cache core's interface of the same name: one queued write-behind operation.
 */
package net.sf.ehcache.writer.writebehind.operations;

import net.sf.ehcache.writer.CacheWriter;

/**
 * A write or delete of one key, waiting for the writer.
 */
public interface SingleOperation {

    Object getKey();

    long getCreationTime();

    void performSingleOperation(CacheWriter writer);
}
