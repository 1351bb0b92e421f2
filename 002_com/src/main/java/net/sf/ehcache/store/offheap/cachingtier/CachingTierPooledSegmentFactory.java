/*
 * Builds off-heap clock cache segments for the caching tier, each with a fresh storage engine and
 * all reporting evictions to one shared listener. When a segment's storage engine cannot allocate,
 * the segment asks the shared pool's evictor to free space across all pool accessors. It takes
 * part in that request through a local participant; if the evictor picks this participant, the
 * participant runs the segment's inherited failure handling, using the failure object remembered
 * for the duration of the request. If the evictor frees no space, the mapping is rejected with
 * OversizeMappingException.
 */
package net.sf.ehcache.store.offheap.cachingtier;

import com.symelia.offheapstore.AbstractOffHeapClockCache;
import com.symelia.offheapstore.eviction.EvictionListeningReadWriteLockedOffHeapClockCache;
import com.symelia.offheapstore.exceptions.OversizeMappingException;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.storage.OffHeapBufferStorageEngine;
import com.symelia.offheapstore.util.Factory;

import java.io.Serializable;

import net.sf.ehcache.Element;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolParticipant;
import net.sf.ehcache.store.offheap.pool.impl.OffHeapPoolAccessor;
import net.sf.ehcache.store.offheap.util.DelegatingPoolParticipant;

public class CachingTierPooledSegmentFactory implements Factory<AbstractOffHeapClockCache<Serializable, Element>> {

  private final CachingTierEvictionListener<Serializable, Element> cachingTierEvictionListener;
  private final PageSource tableSource;
  private final Factory<OffHeapBufferStorageEngine<Serializable, Element>> storageEngineFactory;
  private final int tableSize;
  private final OffHeapPool pool;
  private final OffHeapPoolParticipant poolParticipant;

  public CachingTierPooledSegmentFactory(PageSource tableSource,
                                         Factory<OffHeapBufferStorageEngine<Serializable, Element>> storageEngineFactory,
                                         CachingTierEvictionListener<Serializable, Element> cachingTierEvictionListener,
                                         int initialSegmentTableSize,
                                         OffHeapPoolParticipant poolParticipant,
                                         OffHeapPool pool) {
    this.tableSource = tableSource;
    this.storageEngineFactory = storageEngineFactory;
    this.cachingTierEvictionListener = cachingTierEvictionListener;
    this.tableSize = initialSegmentTableSize;
    this.poolParticipant = poolParticipant;
    this.pool = pool;
  }

  @Override
  public AbstractOffHeapClockCache<Serializable, Element> newInstance() {
    // The engine is created before the segment so that, if the segment constructor throws a
    // RuntimeException, the engine can be destroyed and does not leak its memory; the exception is
    // then rethrown.
    final OffHeapBufferStorageEngine<Serializable, Element> storageEngine = storageEngineFactory.newInstance();
    try {
      return new CachingTierPooledSegment(cachingTierEvictionListener, tableSource, storageEngine, tableSize, poolParticipant, pool);
    } catch (RuntimeException e) {
      storageEngine.destroy();
      throw e;
    }
  }

  /**
   * A segment whose storage failures are resolved through the pool evictor rather than only within
   * itself.
   */
  @SuppressWarnings("serial")
  private class CachingTierPooledSegment extends EvictionListeningReadWriteLockedOffHeapClockCache<Serializable, Element> {

    /**
     * Stands in for the owning participant in pool evictions, so evictions aimed at this segment
     * run the segment's own failure handling.
     */
    private final LocalPoolParticipant localPoolParticipant;
    private final PoolAccessor<OffHeapPoolParticipant> poolAccessor;
    private final OffHeapPool pool;

    public CachingTierPooledSegment(CachingTierEvictionListener<Serializable, Element> cachingTierEvictionListener,
                                    PageSource tableSource,
                                    OffHeapBufferStorageEngine<Serializable, Element> storageEngine,
                                    int tableSize,
                                    OffHeapPoolParticipant owner,
                                    OffHeapPool pool) {
      super(cachingTierEvictionListener, tableSource, storageEngine, tableSize);
      this.localPoolParticipant = new LocalPoolParticipant(owner);
      this.poolAccessor = new OffHeapPoolAccessor(localPoolParticipant);
      this.pool = pool;
    }

    @Override
    protected void storageEngineFailure(Object failure) {
      // The context must be set before the evictor runs, because LocalPoolParticipant.evict reads
      // it. The finally block clears it so a stale failure is never passed to a later eviction.
      localPoolParticipant.setContext(failure);
      try {
        // A false result means the evictor could not make room anywhere in the pool, so the
        // mapping is rejected.
        if (!pool.getEvictor().freeSpace(poolAccessor, pool.getPoolAccessors(), -1L)) {
          throw new OversizeMappingException();
        }
      } finally {
        localPoolParticipant.clearContext();
      }
    }

    /**
     * Delegates everything except evict to the owning participant.
     */
    class LocalPoolParticipant extends DelegatingPoolParticipant implements OffHeapPoolParticipant {

      public LocalPoolParticipant(OffHeapPoolParticipant delegate) {
        super(delegate);
      }

      /**
       * Non-null only between setContext and clearContext around a single storageEngineFailure
       * call.
       */
      private Object failure;

      @Override
      public boolean evict(int count, long bytes) {
        try {
          CachingTierPooledSegment.super.storageEngineFailure(failure);
          return true;
        } catch (OversizeMappingException e) {
          return false;
        }
      }

      public void setContext(Object failure) {
        this.failure = failure;
      }

      public void clearContext() {
        this.failure = null;
      }
    }
  }

}
