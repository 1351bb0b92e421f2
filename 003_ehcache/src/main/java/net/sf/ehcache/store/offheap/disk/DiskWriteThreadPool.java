package net.sf.ehcache.store.offheap.disk;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The writer threads of a disk store, shared by the file engines of all its segments. The threads
 * are daemons and end when idle, so the pool needs no shutdown.
 */
public class DiskWriteThreadPool extends ThreadPoolExecutor {

  public DiskWriteThreadPool(final String cacheName, int threads) {
    // Core and maximum sizes are equal and the queue is unbounded, so writes are queued rather
    // than rejected.
    super(threads, threads, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
      private final AtomicInteger count = new AtomicInteger();

      @Override
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r, cacheName + " disk writer " + count.incrementAndGet());
        t.setDaemon(true);
        return t;
      }
    });
    // Even core threads end after one idle second, and new ones start on the next write.
    allowCoreThreadTimeOut(true);
  }

  /**
   * @return the number of writes waiting for a thread
   */
  public long getTotalQueueSize() {
    // Counts only queued writes, not those already running.
    return getQueue().size();
  }
}
