/*
 * Creates the off-heap backing map an OffHeapStore keeps its elements in.
 */
package net.sf.ehcache.store.offheap;

public interface BackingMapFactory {

  EhcacheConcurrentOffHeapClockCache create(OffHeapStore offHeapStore);
}
