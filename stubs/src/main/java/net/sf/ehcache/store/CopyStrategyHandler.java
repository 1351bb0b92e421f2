/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.store;

import net.sf.ehcache.Element;

/**
 * Applies a cache's copy-on-read setting.
 */
public class CopyStrategyHandler {

    private final boolean copyOnRead;
    private final CopyStrategy copyStrategy;
    private final ClassLoader loader;

    /**
     * Copy on write is not applied: nothing here copies a written element.
     */
    public CopyStrategyHandler(boolean copyOnRead, boolean copyOnWrite, CopyStrategy copyStrategy, ClassLoader loader) {
        this.copyOnRead = copyOnRead;
        this.copyStrategy = copyStrategy;
        this.loader = loader;
    }

    /**
     * A copy of the element when the cache copies on read, else the element itself.
     */
    public Element copyElementForReadIfNeeded(Element element) {
        return copyOnRead && element != null ? copyStrategy.copyForRead(element, loader) : element;
    }
}
