package net.sf.ehcache.store.offheap.disk;

import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolParticipant;
import net.sf.ehcache.pool.impl.AbstractPoolAccessor;

/**
 * Pool accessor class for the DiskStore
 *
 */
public final class OffHeapDiskStorePoolAccessor extends AbstractPoolAccessor {
    
    private final OffHeapDiskStore offHeapDiskStore;
    
    /**
     * Constructs the pool accessor.
     * 
     * @param pool the pool being accessed
     * @param poolParticipant the participant using the pool
     * @param offHeapDiskStore the store using pool
     */
    OffHeapDiskStorePoolAccessor(Pool pool, PoolParticipant poolParticipant, OffHeapDiskStore offHeapDiskStore) {
        super(pool, poolParticipant, new OffHeapDiskStoreSizeOfEngine());
        this.offHeapDiskStore = offHeapDiskStore;
    }

    @Override
    protected void doClear() {
    }

    @Override
    protected long add(long size, boolean force) throws IllegalArgumentException {
        checkLinked();
        
        // Negative sizes are rejected before any pool arithmetic is done.
        if (size < 0) {
            throw new IllegalArgumentException("cannot add negative size");
        }
        
        long newSize = getPool().getSize() + size;
        
        long maxSize = getPool().getMaxSize();
        
        if (newSize <= maxSize) {
            return size;
        }
        
        // if we are not allowed force-add above max size
        if (!force && size > maxSize) {
            return -1;
        }
        
        // Eviction is asked to free only the excess; for example, with a pool size of 90, a max of
        // 100 and an add of 30, it must free 10.
        long missingSize = newSize - maxSize;
        // check if we had freed enough
        if (!getPool().getEvictor().freeSpace(getPool().getPoolAccessors(), missingSize) && !force) {
            return -1;
        }

        return size;
    }
    
    @Override
    protected boolean canAddWithoutEvicting(long size) {
        return (getPool().getSize() + size <= getPool().getMaxSize());
    }    

    @Override
    public long delete(long size) throws IllegalArgumentException {
        checkLinked();
        
        if (size < 0) {
            throw new IllegalArgumentException("cannot delete negative size");
        }
        
        // Nothing is subtracted here; the accounted size comes from the store's occupied memory in
        // getSize.
        return size;
    }

    @Override
    public long getSize() {
        // The pool size reflects the store's actual occupancy rather than a running total of add
        // and delete calls.
        return offHeapDiskStore.getOccupiedMemory();
    }
}
