/*
 * Part of the stand-in for the cache core's stores: the base of the stores that wrap another.
 */
package net.sf.ehcache.store;

import java.io.IOException;
import java.util.List;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * Hands every call on to the wrapped store; subclasses change what they need.
 *
 * @param <S> the type of the wrapped store
 */
public abstract class ForwardingStore<S extends Store> implements Store {

    protected final S delegate;

    protected ForwardingStore(S delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean put(Element element) throws CacheException {
        return delegate.put(element);
    }

    @Override
    public boolean putWithWriter(Element element, CacheWriterManager writerManager) throws CacheException {
        return delegate.putWithWriter(element, writerManager);
    }

    @Override
    public Element putIfAbsent(Element element) throws NullPointerException {
        return delegate.putIfAbsent(element);
    }

    @Override
    public boolean replace(Element old, Element element, ElementValueComparator comparator) throws NullPointerException, IllegalArgumentException {
        return delegate.replace(old, element, comparator);
    }

    @Override
    public Element replace(Element element) throws NullPointerException {
        return delegate.replace(element);
    }

    @Override
    public Element get(Object key) {
        return delegate.get(key);
    }

    @Override
    public Element getQuiet(Object key) {
        return delegate.getQuiet(key);
    }

    @Override
    public List<?> getKeys() {
        return delegate.getKeys();
    }

    @Override
    public Element remove(Object key) {
        return delegate.remove(key);
    }

    @Override
    public Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException {
        return delegate.removeWithWriter(key, writerManager);
    }

    @Override
    public void removeAll() throws CacheException {
        delegate.removeAll();
    }

    @Override
    public Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException {
        return delegate.removeElement(element, comparator);
    }

    @Override
    public void dispose() {
        delegate.dispose();
    }

    @Override
    public int getSize() {
        return delegate.getSize();
    }

    @Override
    public int getInMemorySize() {
        return delegate.getInMemorySize();
    }

    @Override
    public int getOffHeapSize() {
        return delegate.getOffHeapSize();
    }

    @Override
    public int getOnDiskSize() {
        return delegate.getOnDiskSize();
    }

    @Override
    public int getTerracottaClusteredSize() {
        return delegate.getTerracottaClusteredSize();
    }

    @Override
    public long getInMemorySizeInBytes() {
        return delegate.getInMemorySizeInBytes();
    }

    @Override
    public long getOffHeapSizeInBytes() {
        return delegate.getOffHeapSizeInBytes();
    }

    @Override
    public long getOnDiskSizeInBytes() {
        return delegate.getOnDiskSizeInBytes();
    }

    @Override
    public Status getStatus() {
        return delegate.getStatus();
    }

    @Override
    public boolean containsKey(Object key) {
        return delegate.containsKey(key);
    }

    @Override
    public boolean containsKeyOnDisk(Object key) {
        return delegate.containsKeyOnDisk(key);
    }

    @Override
    public boolean containsKeyOffHeap(Object key) {
        return delegate.containsKeyOffHeap(key);
    }

    @Override
    public boolean containsKeyInMemory(Object key) {
        return delegate.containsKeyInMemory(key);
    }

    @Override
    public void expireElements() {
        delegate.expireElements();
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public boolean bufferFull() {
        return delegate.bufferFull();
    }

    @Override
    public Policy getInMemoryEvictionPolicy() {
        return delegate.getInMemoryEvictionPolicy();
    }

    @Override
    public void setInMemoryEvictionPolicy(Policy policy) {
        delegate.setInMemoryEvictionPolicy(policy);
    }

    @Override
    public Object getInternalContext() {
        return delegate.getInternalContext();
    }

    @Override
    public Object getMBean() {
        return delegate.getMBean();
    }

    @Override
    public Results executeQuery(StoreQuery query) {
        return delegate.executeQuery(query);
    }
}
