/*
 * Stand-in for the cache core's class of the same name: gives each stored element a search id.
 */
package net.sf.ehcache.store;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.ElementIdHelper;
import net.sf.ehcache.util.LongSequence;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * Wraps the store of a searchable cache: every element put or replaced (the writes its callers
 * make) gets the next id of the sequence, so an index can tell a replaced element from the one it
 * indexed.
 */
public class ElementIdAssigningStore extends ForwardingStore<Store> {

    private final LongSequence sequence;

    public ElementIdAssigningStore(Store delegate, LongSequence sequence) {
        super(delegate);
        this.sequence = sequence;
    }

    private Element withId(Element element) {
        ElementIdHelper.setId(element, sequence.next());
        return element;
    }

    @Override
    public boolean put(Element element) throws CacheException {
        return delegate.put(withId(element));
    }

    @Override
    public boolean putWithWriter(Element element, CacheWriterManager writerManager) throws CacheException {
        return delegate.putWithWriter(withId(element), writerManager);
    }

    @Override
    public Element replace(Element element) throws NullPointerException {
        // Here putIfAbsent and compare-and-replace get no new id, unlike Ehcache.
        return delegate.replace(withId(element));
    }
}
