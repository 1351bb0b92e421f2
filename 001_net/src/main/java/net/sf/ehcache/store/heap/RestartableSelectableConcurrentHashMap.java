/*
 * A SelectableConcurrentHashMap whose segments mirror every install and removal into a restart
 * store and also act as object manager segments for it. Beside its hash chains, each segment keeps
 * a doubly linked list of its entries ordered by log sequence number (LSN), plus a running byte
 * count of encoded keys and values. postInstall and preRemove commit put and remove records in
 * their own transactions, and the ObjectManagerSegment methods then assign, read and move LSNs
 * while keeping the list sorted. getObjectManagerStripe wraps the segments so an encoded key can
 * be routed to its segment by hash.
 */
package net.sf.ehcache.store.heap;

import com.symelia.frs.RestartStore;
import com.symelia.frs.TransactionException;
import com.symelia.frs.object.AbstractObjectManagerStripe;
import com.symelia.frs.object.ObjectManagerEntry;
import com.symelia.frs.object.ObjectManagerSegment;
import com.symelia.frs.object.ObjectManagerStripe;
import com.symelia.frs.object.SimpleObjectManagerEntry;
import com.symelia.offheapstore.Metadata;
import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.storage.restartable.RestartableStorageEngine;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.store.chm.SelectableConcurrentHashMap;

/**
 * Extends the standard SelectableConcurrentHashMap with FRS Object Manager aware segments.
 */
public class RestartableSelectableConcurrentHashMap extends SelectableConcurrentHashMap {
    /**
     * Identifier written with every record and delete, tying the records to this map.
     */
    private final ByteBuffer identifier;
    private final Portability<Serializable> keyPortability;
    private final Portability<Element> elementPortability;
    /**
     * The store itself; each transaction on it is begun with the synchronous flag.
     */
    private final RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> restartability;
    private final boolean synchronous;

    public RestartableSelectableConcurrentHashMap(ByteBuffer identifier, RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> restartability,
                                    boolean synchronous,
                                    Portability<Serializable> keyPortability,
                                    Portability<Element> elementPortability,
                                    PoolAccessor<?> poolAccessor,
                                    boolean elementPinningEnabled,
                                    int initialCapacity,
                                    float loadFactor,
                                    int concurrency,
                                    long maximumSize,
                                    RegisteredEventListeners cacheEventNotificationService) {
        super(poolAccessor, elementPinningEnabled, initialCapacity, loadFactor, concurrency, maximumSize, cacheEventNotificationService);
        this.identifier = identifier;
        this.keyPortability = keyPortability;
        this.elementPortability = elementPortability;
        this.restartability = restartability;
        this.synchronous = synchronous;
    }

    /**
     * Every segment is a RestartableSegment, which the casts in HeapEhcacheObjectManagerStripe
     * rely on.
     */
    @Override
    protected SelectableConcurrentHashMap.Segment createSegment(int initialCapacity, float lf) {
        return new RestartableSegment(initialCapacity, lf);
    }

    /**
     * Each call builds a new stripe over the current segment list.
     */
    public ObjectManagerStripe<ByteBuffer, ByteBuffer, ByteBuffer> getObjectManagerStripe() {
        return new HeapEhcacheObjectManagerStripe(segments());
    }

    /**
     * Invariant: each entry whose LSN is at least 0 sits on the first-to-last list in ascending
     * LSN order, and entries still at -1 are off the list; list changes happen under the write
     * lock.
     */
    class RestartableSegment extends Segment implements ObjectManagerSegment<ByteBuffer, ByteBuffer, ByteBuffer> {

        /**
         * Sum of encoded key and value capacities; grows in postInstall and replayPut, shrinks in
         * preRemove and is zeroed by clear.
         */
        private long byteSize;
        /**
         * Head of the LSN list, holding the lowest LSN.
         */
        private LinkedHashEntry first;
        /**
         * Tail of the LSN list, holding the highest LSN.
         */
        private LinkedHashEntry last;

        /** Entry being compacted, or {@code null} if none. */
        private ObjectManagerEntry<ByteBuffer, ByteBuffer, ByteBuffer> compactingEntry;

        RestartableSegment(int initialCapacity, float lf) {
            super(initialCapacity, lf);
        }

        /**
         * Every entry is a LinkedHashEntry, so the casts in the list code hold; a new entry starts
         * with LSN -1.
         */
        @Override
        protected SelectableConcurrentHashMap.HashEntry createHashEntry(Object key, int hash, SelectableConcurrentHashMap.HashEntry next, Element value, long sizeOf, boolean pinned) {
            return new LinkedHashEntry(key, hash, next, value, sizeOf, pinned);
        }

        /**
         * Relinking a hash chain replaces the entry with a copy, so the copy must take the
         * original's place in the LSN list, or the list would keep pointing at the discarded
         * object.
         */
        @Override
        protected SelectableConcurrentHashMap.HashEntry relinkHashEntry(SelectableConcurrentHashMap.HashEntry entry, SelectableConcurrentHashMap.HashEntry next) {
            LinkedHashEntry original = (LinkedHashEntry) entry;
            LinkedHashEntry relinked = new LinkedHashEntry(entry.key, entry.hash, next, entry.value, entry.sizeOf, entry.pinned);
            if (first == original) {
                first = relinked;
            }
            if (last == original) {
                last = relinked;
            }
            if (original.nextEntry != null) {
                relinked.nextEntry = original.nextEntry;
                relinked.nextEntry.prevEntry = relinked;
            }
            if (original.prevEntry != null) {
                relinked.prevEntry = original.prevEntry;
                relinked.prevEntry.nextEntry = relinked;
            }
            // Without this the copy would carry -1, and getLsn would report the wrong value.
            relinked.lsn = original.lsn;
            return relinked;
        }

        /**
         * Offers the lowest-LSN entry for compaction only if its LSN is below ceilingLsn. For
         * example, with list LSNs 5 and 9, a ceiling of 5 returns null, while a ceiling of 6
         * returns the LSN-5 entry. On success the write lock stays held until
         * releaseCompactionEntry, so the segment cannot change meanwhile; on a null result it is
         * unlocked at once.
         */
        @Override
        public ObjectManagerEntry<ByteBuffer, ByteBuffer, ByteBuffer> acquireCompactionEntry(long ceilingLsn) {
            int metadata;
            this.writeLock().lock();
            LinkedHashEntry entry = first;
            if (entry == null) {
                this.writeLock().unlock();
                return null;
            } else if (entry.lsn >= ceilingLsn) {
                this.writeLock().unlock();
                return null;
            } else {
                try {
                    metadata = 0;
                    if (entry.pinned) {
                        // The Metadata.PINNED bit marks a pinned entry. replayPut reads the same
                        // bit back.
                        metadata |= Metadata.PINNED;
                    }
                    // Key and value are encoded in the same form postInstall writes, including the
                    // zero long argument to encodeValue.
                    ByteBuffer offheapBinaryKey = keyPortability.encode((Serializable) entry.key);
                    ByteBuffer offheapBinaryValue = elementPortability.encode(entry.value);
                    compactingEntry =
                            new SimpleObjectManagerEntry<ByteBuffer, ByteBuffer, ByteBuffer>(identifier,
                                    RestartableStorageEngine.encodeKey(offheapBinaryKey, entry.key.hashCode()),
                                    RestartableStorageEngine.encodeValue(offheapBinaryValue, 0L, metadata), entry.lsn);
                    return compactingEntry;
                } catch (Exception e) {
                    this.writeLock().unlock();
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * Accepts only the exact object acquire returned; anything else is rejected before the
         * lock is touched. It then clears compactingEntry and drops the write lock that acquire
         * left held.
         */
        @Override
        public void releaseCompactionEntry(ObjectManagerEntry<ByteBuffer, ByteBuffer, ByteBuffer> entry) {
            if (entry == null) {
                throw new NullPointerException("Tried to release a null entry.");
            } else if (entry != compactingEntry) {
                throw new IllegalArgumentException("Released entry is not the same as acquired entry.");
            }
            compactingEntry = null;
            this.writeLock().unlock();
        }

        /**
         * Moves the acquired entry to newLsn: finds the map entry by hash and encoded-key
         * equality, sets its LSN and reinserts it in the list, searching back from the tail.
         */
        @Override
        public void updateLsn(int hash, ObjectManagerEntry<ByteBuffer, ByteBuffer, ByteBuffer> entry, long newLsn) {
            if (entry != compactingEntry) {
                throw new IllegalArgumentException("Tried to update the LSN on an entry that was not acquired.");
            }
            ByteBuffer offheapBinaryKey = RestartableStorageEngine.decodeKey(entry.getKey());

            this.writeLock().lock();
            try {
                if (count != 0) {
                    HashEntry e = getFirst(hash);
                    while (e != null) {
                        // duplicate() gives each comparison its own position and limit, so every
                        // chain entry is compared from the same start whatever equals does to the
                        // buffer.
                        if (e.hash == hash && keyPortability.equals(e.key, offheapBinaryKey.duplicate())) {
                            LinkedHashEntry lhe = ((LinkedHashEntry) e);
                            assert lhe.lsn == entry.getLsn();
                            lhe.lsn = newLsn;
                            unlinkEntry(lhe);
                            linkNodeExpectingLast(lhe);
                            return;
                        }
                        e = e.next;
                    }
                }
                // An acquired entry that is no longer in the table is treated as a broken
                // invariant.
                throw new AssertionError();
            } finally {
                this.writeLock().unlock();
            }
        }

        /**
         * Returns null when no entry in the segment has been given an LSN.
         */
        @Override
        public Long getLowestLsn() {
            this.readLock().lock();
            try {
                if (first == null) {
                    return null;
                } else {
                    return first.lsn;
                }
            } finally {
                this.readLock().unlock();
            }
        }

        /**
         * Returns null when no entry matches; an entry that is present but has no LSN yet reports
         * -1.
         */
        @Override
        public Long getLsn(int hash, ByteBuffer frsBinaryKey) {
            ByteBuffer offheapBinaryKey = RestartableStorageEngine.decodeKey(frsBinaryKey);
            this.readLock().lock();
            try {
                if (count != 0) {
                    HashEntry e = getFirst(hash);
                    while (e != null) {
                        if (e.hash == hash && keyPortability.equals(e.key, offheapBinaryKey.duplicate())) {
                            return ((LinkedHashEntry) e).lsn;
                        }
                        e = e.next;
                    }
                }
                return null;
            } finally {
                this.readLock().unlock();
            }
        }

        /**
         * Records the LSN assigned to a write whose entry is already installed; the value bytes
         * are ignored. The entry is unlinked and reinserted by searching back from the tail, which
         * is short when the new LSN is the largest.
         */
        @Override
        public void put(int hash, ByteBuffer frsBinaryKey, ByteBuffer frsBinaryValue, long lsn) {
            ByteBuffer offheapBinaryKey = RestartableStorageEngine.decodeKey(frsBinaryKey);
            this.writeLock().lock();
            try {
                if (count != 0) {
                    HashEntry e = getFirst(hash);
                    while (e != null) {
                        if (e.hash == hash && keyPortability.equals(e.key, offheapBinaryKey.duplicate())) {
                            ((LinkedHashEntry) e).lsn = lsn;
                            unlinkEntry(((LinkedHashEntry) e));
                            linkNodeExpectingLast(((LinkedHashEntry) e));
                            return;
                        }
                        e = e.next;
                    }
                }
                // A missing entry raises AssertionError, so callers must install the entry first.
                throw new AssertionError();
            } finally {
                this.writeLock().unlock();
            }
        }

        /**
         * Rebuilds an entry from a stored record: decodes the key, the element and the pinned flag
         * from the value metadata, installs the entry through the map's own put, then assigns the
         * record's LSN.
         */
        @Override
        public void replayPut(int hash, ByteBuffer frsBinaryKey, ByteBuffer frsBinaryValue, long lsn) {
            ByteBuffer offheapBinaryKey = RestartableStorageEngine.decodeKey(frsBinaryKey);
            ByteBuffer offheapBinaryValue = RestartableStorageEngine.decodeValue(frsBinaryValue);
            boolean pinned = (RestartableStorageEngine.extractMetadata(frsBinaryValue) & Metadata.PINNED) != 0;
            Object key = keyPortability.decode(offheapBinaryKey);
            Element element = elementPortability.decode(offheapBinaryValue);
            writeLock().lock();
            try {
                // A replayed dummy-pinned value is replaced by the shared DUMMY_PINNED_ELEMENT and
                // counted.
                if (element.getObjectValue() instanceof DummyPinnedValue) {
                    element = DUMMY_PINNED_ELEMENT;
                    numDummyPinnedKeys++;
                }
                if (pinned) {
                    pinnedCount++;
                }
                // The same capacities postInstall adds are added here, so preRemove can later
                // subtract them.
                byteSize += offheapBinaryKey.capacity() + offheapBinaryValue.capacity();
                put(key, hash, element, 0L, false, pinned, false);
                // This must follow the install, because put(hash, ...) throws AssertionError when
                // no entry matches.
                put(hash, frsBinaryKey, frsBinaryValue, lsn);
            } finally {
                writeLock().unlock();
            }
            recalculateSize(key, hash);
        }

        @Override
        public void remove(int hash, ByteBuffer frsBinaryKey) {
            //remove handled in preRemove override
        }

        @Override
        public long size() {
            return count;
        }

        @Override
        public long sizeInBytes() {
            return byteSize;
        }

        /**
         * Resets the list and byte count, then commits a delete of the identifier before clearing
         * the table. That delete names only the identifier, which every segment of this map
         * shares.
         */
        @Override
        protected void clear() {
            byteSize = 0;
            first = null;
            last = null;
            try {
                restartability.beginTransaction(synchronous).delete(identifier).commit();
            } catch (TransactionException e) {
                throw new RuntimeException(e);
            }
            super.clear();
        }

        /**
         * Runs before an entry leaves the table: takes it off the LSN list, subtracts its
         * re-encoded key and value sizes from byteSize, and commits a remove record for its
         * encoded key.
         */
        @Override
        protected void preRemove(SelectableConcurrentHashMap.HashEntry e) {
            ByteBuffer offheapBinaryKey = keyPortability.encode((Serializable) e.key);
            ByteBuffer frsBinaryKey = RestartableStorageEngine.encodeKey(offheapBinaryKey, e.key.hashCode());
            unlinkEntry((LinkedHashEntry) e);
            byteSize -= offheapBinaryKey.capacity() + elementPortability.encode(e.value).capacity();
            try {
                restartability.beginTransaction(synchronous).remove(identifier, frsBinaryKey).commit();
            } catch (TransactionException e1) {
                throw new RuntimeException(e1);
            }
        }

        /**
         * After an entry is installed, commits a put record whose value metadata carries the
         * pinned flag; the entry's LSN stays -1 and it stays off the list until put(hash, ...)
         * assigns one.
         */
        @Override
        protected void postInstall(Object key, Element element, boolean pinned) {
            ByteBuffer offheapBinaryKey = keyPortability.encode((Serializable) key);
            ByteBuffer offheapBinaryValue = elementPortability.encode(element);
            // The raw hashCode stored in the key is what extractHashCode later spreads to pick the
            // same segment.
            ByteBuffer frsBinaryKey = RestartableStorageEngine.encodeKey(offheapBinaryKey, key.hashCode());
            ByteBuffer frsBinaryValue = RestartableStorageEngine.encodeValue(offheapBinaryValue, 0L, pinned ? Metadata.PINNED : 0);
            byteSize += offheapBinaryKey.capacity() + offheapBinaryValue.capacity();
            try {
                restartability.beginTransaction(synchronous).put(identifier, frsBinaryKey, frsBinaryValue).commit();
            } catch (TransactionException e) {
                throw new RuntimeException(e);
            }
        }

        // Maintenance of the LSN-ordered entry list
        protected final void unlinkEntry(LinkedHashEntry e) {
            // Head and tail are fixed first, then the neighbours' links. An entry already off the
            // list, with null links that is neither first nor last, leaves everything unchanged.
            if (last == e) {
                last = e.prevEntry;
            }
            if (first == e) {
                first = e.nextEntry;
            }

            if (e.nextEntry != null) {
                e.nextEntry.prevEntry = e.prevEntry;
            }
            if (e.prevEntry != null) {
                e.prevEntry.nextEntry = e.nextEntry;
            }

            // Clearing both links lets the next link call treat the entry as detached.
            e.prevEntry = null;
            e.nextEntry = null;
        }

        /**
         * Expects a detached entry and inserts it after the nearest entry, searching back from the
         * tail, whose LSN is smaller; equal LSNs go in front of existing ones. A negative LSN
         * keeps the entry off the list. For example, with list 3, 7, 10 and LSN 8, the walk passes
         * 10, stops at 7 because 7 < 8, and links the entry between 7 and 10.
         */
        protected final void linkNodeExpectingLast(LinkedHashEntry entry) {
            if (entry.lsn < 0) {
                unlinkEntry(entry);
            } else if (last == null) {
                assert first == null;
                last = entry;
                first = entry;
            } else {
                LinkedHashEntry next = null;
                LinkedHashEntry prev = last;
                while (true) {
                    if (prev.lsn < entry.lsn) {
                        next = prev.nextEntry;
                        break;
                    } else if (prev.prevEntry != null){
                        prev = prev.prevEntry;
                    } else {
                        next = prev;
                        prev = null;
                        break;
                    }
                }
                if (next == null) {
                    assert prev == last;
                    last = entry;
                    entry.prevEntry = prev;
                    prev.nextEntry = entry;
                } else if (prev == null) {
                    assert next == first;
                    first = entry;
                    entry.nextEntry = next;
                    next.prevEntry = entry;
                } else {
                    entry.nextEntry = next;
                    entry.prevEntry = prev;
                    prev.nextEntry = entry;
                    next.prevEntry = entry;
                }
            }
        }

        /**
         * Mirrors linkNodeExpectingLast but searches forward from the head and orders by the lsn
         * argument without storing it in the entry; equal LSNs go after existing ones. For
         * example, with list 3, 7, 10 and lsn 5, the walk stops at 7 and links the entry between 3
         * and 7.
         */
        protected final void linkNodeExpectingFirst(LinkedHashEntry entry, long lsn) {
            if (lsn < 0) {
                unlinkEntry(entry);
            } else if (last == null) {
                assert first == null;
                last = entry;
                first = entry;
            } else {
                LinkedHashEntry next = first;
                LinkedHashEntry prev = null;
                while (true) {
                    if (next.lsn > lsn) {
                        prev = next.prevEntry;
                        break;
                    } else if (next.nextEntry != null){
                        next = next.nextEntry;
                    } else {
                        prev = next;
                        next = null;
                        break;
                    }
                }
                if (prev == null) {
                    assert next == first;
                    first = entry;
                    entry.nextEntry = next;
                    next.prevEntry = entry;
                } else if (next == null) {
                    assert prev == last;
                    last = entry;
                    entry.prevEntry = prev;
                    prev.nextEntry = entry;
                } else {
                    entry.prevEntry = prev;
                    entry.nextEntry = next;
                    next.prevEntry = entry;
                    prev.nextEntry = entry;
                }
            }
        }
    }

    /**
     * Hash entry plus LSN-list links; an LSN of -1 means no LSN has been assigned, which keeps the
     * entry off the list.
     */
    static class LinkedHashEntry extends HashEntry {

        LinkedHashEntry nextEntry;
        LinkedHashEntry prevEntry;
        long lsn = -1;

        LinkedHashEntry(Object key, int hash, HashEntry next, Element value, long sizeOf, boolean pinned) {
            super(key, hash, next, value, sizeOf, pinned);
        }
    }


    /**
     * Adapts the map's segments to the store's stripe interface, routing an encoded key through
     * extractHashCode and the enclosing map's segmentFor.
     */
    public class HeapEhcacheObjectManagerStripe extends AbstractObjectManagerStripe<ByteBuffer, ByteBuffer, ByteBuffer> {

        private final Collection<ObjectManagerSegment<ByteBuffer, ByteBuffer, ByteBuffer>> segmentCollection;

        /**
         * The segment list is copied at construction and exposed read-only; each cast holds
         * because createSegment only makes RestartableSegments.
         */
        public HeapEhcacheObjectManagerStripe(List<SelectableConcurrentHashMap.Segment> segments) {
            List<ObjectManagerSegment<ByteBuffer, ByteBuffer, ByteBuffer>> restartableSegments = new ArrayList<ObjectManagerSegment<ByteBuffer, ByteBuffer, ByteBuffer>>();
            for (SelectableConcurrentHashMap.Segment s : segments) {
                restartableSegments.add((RestartableSegment) s);
            }

            segmentCollection = Collections.unmodifiableCollection(restartableSegments);
        }

        @Override
        public Collection<ObjectManagerSegment<ByteBuffer, ByteBuffer, ByteBuffer>> getSegments() {
            return segmentCollection;
        }

        @Override
        protected ObjectManagerSegment<ByteBuffer, ByteBuffer, ByteBuffer> getSegmentFor(int hash, ByteBuffer key) {
            return (RestartableSegment) RestartableSelectableConcurrentHashMap.this.segmentFor(hash);
        }

        @Override
        protected int extractHashCode(ByteBuffer frsBinaryKey) {
            // Applies the map's hash spreading to the raw hashCode stored in the key, giving the
            // same hash the map used when the entry was installed.
            return RestartableSelectableConcurrentHashMap.hash(RestartableStorageEngine.extractHashcode(frsBinaryKey));
        }

        @Override
        public void delete() {
            //noop
        }
    }
}
