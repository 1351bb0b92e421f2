/*
 * Stand-in for the cache core's class of the same name: the write-behind queue kept in memory.
 */
package net.sf.ehcache.writer.writebehind;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.writer.writebehind.operations.SingleOperation;

/**
 * Keeps the operations in a list; a batch takes them all out.
 */
public class WriteBehindQueue extends AbstractWriteBehindQueue {

    private final List<SingleOperation> waiting = new ArrayList<SingleOperation>();

    public WriteBehindQueue(CacheConfiguration config) {
        super(config);
    }

    @Override
    protected void addItem(SingleOperation operation) {
        waiting.add(operation);
    }

    @Override
    protected List<SingleOperation> quarantineItems() {
        List<SingleOperation> batch = new ArrayList<SingleOperation>(waiting);
        waiting.clear();
        return batch;
    }

    @Override
    protected void reinsertUnprocessedItems(List<SingleOperation> items) {
        waiting.addAll(0, items);
    }

    @Override
    public synchronized long getQueueSize() {
        return waiting.size();
    }
}
