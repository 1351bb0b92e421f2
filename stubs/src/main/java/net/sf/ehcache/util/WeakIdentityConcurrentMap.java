/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A concurrent map whose keys are compared by identity and held weakly: a collected key drops out.
 */
public class WeakIdentityConcurrentMap<K, V> {

    private final ConcurrentMap<IdentityWeakReference<K>, V> map = new ConcurrentHashMap<IdentityWeakReference<K>, V>();
    private final ReferenceQueue<K> queue = new ReferenceQueue<K>();

    public V put(K key, V value) {
        purge();
        return map.put(new IdentityWeakReference<K>(key, queue), value);
    }

    public V get(K key) {
        purge();
        return map.get(new IdentityWeakReference<K>(key, null));
    }

    public V remove(K key) {
        purge();
        return map.remove(new IdentityWeakReference<K>(key, null));
    }

    /**
     * The keys still alive.
     */
    public Set<K> keySet() {
        purge();
        Set<K> keys = new HashSet<K>();
        for (IdentityWeakReference<K> reference : map.keySet()) {
            K key = reference.get();
            if (key != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    private void purge() {
        for (Reference<? extends K> reference; (reference = queue.poll()) != null; ) {
            map.remove(reference);
        }
    }

    /**
     * Equal to another reference to the same object, and to itself once cleared.
     */
    private static final class IdentityWeakReference<T> extends WeakReference<T> {

        private final int hash;

        IdentityWeakReference(T referent, ReferenceQueue<T> queue) {
            super(referent, queue);
            this.hash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof IdentityWeakReference)) {
                return false;
            }
            Object referent = get();
            return referent != null && referent == ((IdentityWeakReference<?>) obj).get();
        }
    }
}
