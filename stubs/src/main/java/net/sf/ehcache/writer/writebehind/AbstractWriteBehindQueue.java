/*
 * Stand-in for the cache core's class of the same name: a write-behind queue and its worker.
 */
package net.sf.ehcache.writer.writebehind;

import java.util.List;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.writer.CacheWriter;
import net.sf.ehcache.writer.writebehind.operations.DeleteOperation;
import net.sf.ehcache.writer.writebehind.operations.SingleOperation;
import net.sf.ehcache.writer.writebehind.operations.WriteOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Once started, a worker thread takes the queued operations as a batch and hands them to the
 * writer in order, removing each from the batch once written. When the writer fails, the rest of
 * the batch goes back to the queue and is tried again a second later. The subclass keeps the
 * operations; its hooks are called under the queue's lock.
 */
public abstract class AbstractWriteBehindQueue implements WriteBehind {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractWriteBehindQueue.class);
    /**
     * Retries every second with no limit here. The cache core's queue uses the configured retry
     * attempts and delay, and when they run out it hands the operation to the writer's throwAway.
     */
    private static final long RETRY_DELAY_MILLIS = 1000;

    private final String cacheName;
    private CacheWriter writer;
    private Thread worker;
    private boolean stopped;

    protected AbstractWriteBehindQueue(CacheConfiguration config) {
        this.cacheName = config.getName();
    }

    protected abstract void addItem(SingleOperation operation);

    /**
     * The operations to write now, oldest first; removing one from the list takes it from the queue.
     */
    protected abstract List<SingleOperation> quarantineItems();

    /**
     * Puts back the operations of a batch that were not written, ahead of the others.
     */
    protected abstract void reinsertUnprocessedItems(List<SingleOperation> items);

    @Override
    public synchronized void start(CacheWriter cacheWriter) throws CacheException {
        if (worker != null) {
            throw new CacheException("The write-behind queue of " + cacheName + " is already started");
        }
        writer = cacheWriter;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, "write-behind of " + cacheName);
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public void write(Element element) {
        enqueue(new WriteOperation(element, System.currentTimeMillis()));
    }

    @Override
    public void delete(CacheEntry entry) {
        enqueue(new DeleteOperation(entry, System.currentTimeMillis()));
    }

    private synchronized void enqueue(SingleOperation operation) {
        addItem(operation);
        notifyAll();
    }

    /**
     * Waits for the batch being written to end.
     */
    @Override
    public void stop() {
        Thread running;
        synchronized (this) {
            stopped = true;
            notifyAll();
            running = worker;
        }
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void work() {
        try {
            while (true) {
                List<SingleOperation> batch;
                synchronized (this) {
                    while (!stopped && getQueueSize() == 0) {
                        wait();
                    }
                    if (stopped) {
                        return;
                    }
                    batch = quarantineItems();
                }
                if (!writeAll(batch)) {
                    synchronized (this) {
                        reinsertUnprocessedItems(batch);
                        if (!stopped) {
                            wait(RETRY_DELAY_MILLIS);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return true when the whole batch was written
     */
    private boolean writeAll(List<SingleOperation> batch) {
        while (!batch.isEmpty()) {
            synchronized (this) {
                if (stopped) {
                    return false;
                }
            }
            SingleOperation operation = batch.get(0);
            try {
                if (operation != null) {
                    operation.performSingleOperation(writer);
                }
            } catch (RuntimeException e) {
                LOGGER.warn("The writer of " + cacheName + " failed on " + operation.getKey() + "; trying again", e);
                return false;
            }
            batch.remove(0);
        }
        return true;
    }
}
