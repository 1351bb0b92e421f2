package com.symelia.frs.object;

public interface ObjectManager<I, K, V> {

    /**
     * Sentinel LSN meaning nothing is tracked.
     */
    static final long ISEMPTY_LSN = -1L;

    /**
     * Checks and marks the lsn existing for a K field.
     *
     * @param key
     * @return
     */
    long getLsn(I id, K key);

    /**
     * Changes the ID and LSN of the provided entry
     *
     * @param key
     * @param value
     * @param lsn
     */
    void put(I id, K key, V value, long lsn);

    /**
     * Drops all entries that are within the range indicated by ID
     *
     * @param id
     */
    void delete(I id);

    /**
     * Remove a given object with the provided key and ID.
     *
     * @param id
     * @param key
     */
    void remove(I id, K key);

    /**
     * Replay an append object.
     *
     * @param key
     * @param value
     * @param lsn
     */
    void replayPut(I id, K key, V value, long lsn);


    /**
     * Acquire a compaction entry for the given LSN.
     *
     * @param lsn
     * @return
     */
    ObjectManagerEntry<I, K, V> acquireCompactionEntry(long lsn);

    /**
     * Release the ObjectManagerEntry imposed by acquiring the compaction targets.
     *
     * @param entry
     */
    void releaseCompactionEntry(ObjectManagerEntry<I, K, V> entry);

    /**
     * Update the entry based on the key and the previous LSN and the ackHandle that must confirm the entry is no
     * longer valid.
     *
     * @param entry
     * @param newLsn
     */
    void updateLsn(ObjectManagerEntry<I, K, V> entry, long newLsn);

    /**
     * Number of entries tracked.
     */
    long size();

    long sizeInBytes();

    /**
     * Lowest LSN still referenced; log data below it may be cleaned.
     */
    long getLowestLsn();
}
