/*
 * Stand-in for the cache core's class of the same name: a cache's write-behind over several queues.
 */
package net.sf.ehcache.writer.writebehind;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.writer.CacheWriter;

/**
 * Spreads the operations over the cache's writeBehindConcurrency queues by key, so the operations
 * on one key keep their order.
 */
public class WriteBehindQueueManager implements WriteBehind {

    private final List<WriteBehind> queues = new ArrayList<WriteBehind>();

    public WriteBehindQueueManager(CacheConfiguration config) {
        this(config, new WriteBehindQueueFactory());
    }

    protected WriteBehindQueueManager(CacheConfiguration config, WriteBehindQueueFactory queueFactory) {
        int concurrency = config.getCacheWriterConfiguration().getWriteBehindConcurrency();
        for (int i = 0; i < concurrency; i++) {
            queues.add(queueFactory.createQueue(i, config));
        }
    }

    private WriteBehind queueFor(Object key) {
        return queues.get((key.hashCode() & Integer.MAX_VALUE) % queues.size());
    }

    @Override
    public void start(CacheWriter writer) throws CacheException {
        for (WriteBehind queue : queues) {
            queue.start(writer);
        }
    }

    @Override
    public void write(Element element) {
        queueFor(element.getObjectKey()).write(element);
    }

    @Override
    public void delete(CacheEntry entry) {
        queueFor(entry.getKey()).delete(entry);
    }

    @Override
    public void stop() {
        for (WriteBehind queue : queues) {
            queue.stop();
        }
    }

    @Override
    public long getQueueSize() {
        long size = 0;
        for (WriteBehind queue : queues) {
            size += queue.getQueueSize();
        }
        return size;
    }

    /**
     * Makes the queues, by index.
     */
    public static class WriteBehindQueueFactory {

        protected WriteBehind createQueue(int index, CacheConfiguration config) {
            return new WriteBehindQueue(config);
        }
    }
}
