/*
 * Stand-in for the cache core's class of the same name: a queued write.
 */
package net.sf.ehcache.writer.writebehind.operations;

import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;

/**
 * Writes the element.
 */
public class WriteOperation implements SingleOperation {

    private final Element element;
    private final long creationTime;

    public WriteOperation(Element element, long creationTime) {
        this.element = element;
        this.creationTime = creationTime;
    }

    public Element getElement() {
        return element;
    }

    @Override
    public Object getKey() {
        return element.getObjectKey();
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public void performSingleOperation(CacheWriter writer) {
        writer.write(element);
    }
}
