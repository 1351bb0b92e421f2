/*
 * Stand-in for the cache core's class of the same name: the segmented map behind the heap store,
 * with the members this library's restartable map overrides and uses.
 */
package net.sf.ehcache.store.chm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.store.LruPolicy;
import net.sf.ehcache.store.Policy;

/**
 * A concurrent map of keys to elements in lock-striped segments. Reads take no lock; each segment
 * copies the part of a bucket chain in front of a removed entry. Sizes are accounted with the pool
 * accessor. Past its maximum size (0 for none) a put evicts the element its policy picks from a
 * sample, and the cache's listeners hear of it.
 */
public class SelectableConcurrentHashMap {

    private static final int DEFAULT_INITIAL_CAPACITY = 16;
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;
    private static final int EVICTION_SAMPLE = 30;

    private final Segment[] segments;
    private final int segmentShift;
    private final int segmentMask;
    private final PoolAccessor<?> poolAccessor;
    private final RegisteredEventListeners cacheEventNotificationService;
    private volatile long maxSize;
    private volatile Policy policy = new LruPolicy();

    public SelectableConcurrentHashMap(PoolAccessor<?> poolAccessor, int concurrency, long maximumSize,
                                       RegisteredEventListeners cacheEventNotificationService) {
        this(poolAccessor, DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR, concurrency, maximumSize, cacheEventNotificationService);
    }

    public SelectableConcurrentHashMap(PoolAccessor<?> poolAccessor, int initialCapacity, float loadFactor, int concurrency,
                                       long maximumSize, RegisteredEventListeners cacheEventNotificationService) {
        int shift = 0;
        int count = 1;
        while (count < concurrency) {
            shift++;
            count <<= 1;
        }
        this.segmentShift = 32 - shift;
        this.segmentMask = count - 1;
        this.poolAccessor = poolAccessor;
        this.maxSize = maximumSize;
        this.cacheEventNotificationService = cacheEventNotificationService;
        int capacity = 1;
        while (capacity * count < initialCapacity) {
            capacity <<= 1;
        }
        this.segments = new Segment[count];
        for (int i = 0; i < count; i++) {
            segments[i] = createSegment(capacity, loadFactor);
        }
    }

    protected Segment createSegment(int initialCapacity, float loadFactor) {
        return new Segment(initialCapacity, loadFactor);
    }

    /**
     * Spreads a key's hash code over the segments and buckets.
     */
    protected static int hash(int h) {
        h ^= (h >>> 20) ^ (h >>> 12);
        return h ^ (h >>> 7) ^ (h >>> 4);
    }

    protected final Segment segmentFor(int hash) {
        return segments[(hash >>> segmentShift) & segmentMask];
    }

    protected final List<Segment> segments() {
        return Collections.unmodifiableList(Arrays.asList(segments));
    }

    public Element get(Object key) {
        int hash = hash(key.hashCode());
        return segmentFor(hash).get(key, hash);
    }

    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    /**
     * @return the element it replaced, or null
     */
    public Element put(Object key, Element element, long sizeOf) {
        int hash = hash(key.hashCode());
        return segmentFor(hash).put(key, hash, element, sizeOf, false, true);
    }

    /**
     * @return the element already mapped (the new one is then not stored), or null
     */
    public Element putIfAbsent(Object key, Element element, long sizeOf) {
        int hash = hash(key.hashCode());
        return segmentFor(hash).put(key, hash, element, sizeOf, true, true);
    }

    public Element remove(Object key) {
        int hash = hash(key.hashCode());
        return segmentFor(hash).remove(key, hash, null);
    }

    /**
     * Removes the key only while it maps to that very element.
     */
    public boolean remove(Object key, Element element) {
        int hash = hash(key.hashCode());
        return segmentFor(hash).remove(key, hash, element) != null;
    }

    /**
     * The lock of the key's segment; holding its write lock makes a read and a write on the key one step.
     */
    public ReentrantReadWriteLock lockFor(Object key) {
        return segmentFor(hash(key.hashCode())).lock;
    }

    public void recalculateSize(Object key) {
        int hash = hash(key.hashCode());
        segmentFor(hash).recalculateSize(key, hash);
    }

    public int size() {
        int size = 0;
        for (Segment segment : segments) {
            size += segment.count;
        }
        return size;
    }

    public void clear() {
        for (Segment segment : segments) {
            segment.clear();
        }
    }

    public Set<Object> keySet() {
        // This is a snapshot copy, unlike Ehcache's map, whose key set is a live view.
        Set<Object> keys = new HashSet<Object>();
        for (HashEntry entry : entries(0, Integer.MAX_VALUE)) {
            keys.add(entry.key);
        }
        return keys;
    }

    public List<Element> values() {
        List<Element> values = new ArrayList<Element>();
        for (HashEntry entry : entries(0, Integer.MAX_VALUE)) {
            values.add(entry.value);
        }
        return values;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
        evictIfNeeded(null);
    }

    public Policy getEvictionPolicy() {
        return policy;
    }

    public void setEvictionPolicy(Policy policy) {
        this.policy = policy;
    }

    private void evictIfNeeded(Object justPut) {
        while (maxSize > 0 && size() > maxSize && evictOne(justPut) != null) {
            // one less
        }
    }

    /**
     * Evicts the element the policy prefers among a sample, sparing the given key; a segment locked
     * by another thread is left alone.
     */
    private Element evictOne(Object spared) {
        HashEntry victim = null;
        for (HashEntry entry : entries(ThreadLocalRandom.current().nextInt(segments.length), EVICTION_SAMPLE)) {
            if (!entry.key.equals(spared) && (victim == null || policy.compare(victim.value, entry.value))) {
                victim = entry;
            }
        }
        if (victim == null) {
            return null;
        }
        Segment segment = segmentFor(victim.hash);
        if (!segment.writeLock().tryLock()) {
            return null;
        }
        Element evicted;
        try {
            evicted = segment.remove(victim.key, victim.hash, victim.value);
        } finally {
            segment.writeLock().unlock();
        }
        if (evicted != null) {
            cacheEventNotificationService.notifyElementEvicted(evicted, false);
        }
        return evicted;
    }

    private List<HashEntry> entries(int firstSegment, int limit) {
        List<HashEntry> entries = new ArrayList<HashEntry>();
        for (int i = 0; i < segments.length && entries.size() < limit; i++) {
            for (HashEntry first : segments[(firstSegment + i) & segmentMask].table) {
                for (HashEntry e = first; e != null && entries.size() < limit; e = e.next) {
                    entries.add(e);
                }
            }
        }
        return entries;
    }

    /**
     * One lock stripe of the map.
     */
    protected class Segment {

        protected volatile int count;
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        private final float loadFactor;
        private volatile HashEntry[] table;

        protected Segment(int initialCapacity, float loadFactor) {
            this.loadFactor = loadFactor;
            this.table = new HashEntry[initialCapacity];
        }

        protected Lock readLock() {
            return lock.readLock();
        }

        protected Lock writeLock() {
            return lock.writeLock();
        }

        protected HashEntry getFirst(int hash) {
            HashEntry[] tab = table;
            return tab[hash & (tab.length - 1)];
        }

        protected HashEntry createHashEntry(Object key, int hash, HashEntry next, Element value, long sizeOf) {
            return new HashEntry(key, hash, next, value, sizeOf);
        }

        /**
         * A copy of an entry in front of another next entry.
         */
        protected HashEntry relinkHashEntry(HashEntry e, HashEntry next) {
            return createHashEntry(e.key, e.hash, next, e.value, e.sizeOf);
        }

        /**
         * Called under the write lock after an element is installed (new or replacing one) by a
         * put that fires events; a put that fires none (a replay) is not told.
         */
        protected void postInstall(Object key, Element value) {
        }

        /**
         * Called under the write lock before an entry is removed.
         */
        protected void preRemove(HashEntry entry) {
        }

        Element get(Object key, int hash) {
            HashEntry e = find(key, hash);
            return e == null ? null : e.value;
        }

        private HashEntry find(Object key, int hash) {
            HashEntry e = getFirst(hash);
            while (e != null && (e.hash != hash || !key.equals(e.key))) {
                e = e.next;
            }
            return e;
        }

        /**
         * Installs an element whose accounted size is sizeOf; only a put that fires events may
         * evict, and only it is passed to postInstall.
         *
         * @return the element mapped before, or null
         */
        protected Element put(Object key, int hash, Element value, long sizeOf, boolean onlyIfAbsent, boolean fireEvents) {
            Element old;
            writeLock().lock();
            try {
                HashEntry e = find(key, hash);
                if (e != null) {
                    old = e.value;
                    if (onlyIfAbsent) {
                        poolAccessor.delete(sizeOf);
                    } else {
                        poolAccessor.delete(e.sizeOf);
                        e.value = value;
                        e.sizeOf = sizeOf;
                        if (fireEvents) {
                            postInstall(key, value);
                        }
                    }
                } else {
                    old = null;
                    if (count + 1 > table.length * loadFactor) {
                        rehash();
                    }
                    HashEntry[] tab = table;
                    int index = hash & (tab.length - 1);
                    tab[index] = createHashEntry(key, hash, tab[index], value, sizeOf);
                    count++;
                    if (fireEvents) {
                        postInstall(key, value);
                    }
                }
            } finally {
                writeLock().unlock();
            }
            if (fireEvents) {
                evictIfNeeded(key);
            }
            return old;
        }

        private void rehash() {
            HashEntry[] newTable = new HashEntry[table.length << 1];
            for (HashEntry first : table) {
                for (HashEntry e = first; e != null; e = e.next) {
                    int index = e.hash & (newTable.length - 1);
                    newTable[index] = relinkHashEntry(e, newTable[index]);
                }
            }
            table = newTable;
        }

        /**
         * Removes the key, if expected is non-null only while it maps to that element.
         */
        Element remove(Object key, int hash, Element expected) {
            writeLock().lock();
            try {
                HashEntry[] tab = table;
                int index = hash & (tab.length - 1);
                HashEntry e = find(key, hash);
                if (e == null || (expected != null && e.value != expected)) {
                    return null;
                }
                preRemove(e);
                HashEntry newFirst = e.next;
                for (HashEntry p = tab[index]; p != e; p = p.next) {
                    newFirst = relinkHashEntry(p, newFirst);
                }
                tab[index] = newFirst;
                count--;
                poolAccessor.delete(e.sizeOf);
                return e.value;
            } finally {
                writeLock().unlock();
            }
        }

        protected void clear() {
            writeLock().lock();
            try {
                long size = 0;
                for (HashEntry first : table) {
                    for (HashEntry e = first; e != null; e = e.next) {
                        size += e.sizeOf;
                    }
                }
                table = new HashEntry[table.length];
                count = 0;
                poolAccessor.delete(size);
            } finally {
                writeLock().unlock();
            }
        }

        protected void recalculateSize(Object key, int hash) {
            writeLock().lock();
            try {
                HashEntry e = find(key, hash);
                if (e != null) {
                    e.sizeOf += poolAccessor.replace(e.sizeOf, key, e.value.getObjectValue(), e.value, true);
                }
            } finally {
                writeLock().unlock();
            }
        }
    }

    /**
     * A mapping in a bucket chain.
     */
    public static class HashEntry {

        public final Object key;
        public final int hash;
        public final HashEntry next;
        public volatile Element value;
        public volatile long sizeOf;

        protected HashEntry(Object key, int hash, HashEntry next, Element value, long sizeOf) {
            this.key = key;
            this.hash = hash;
            this.next = next;
            this.value = value;
            this.sizeOf = sizeOf;
        }
    }
}
