/*
 * Stand-in for the cache core's copy strategy: copies elements by serialization.
 */
package net.sf.ehcache.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;

/**
 * Copies an element by writing and reading it back, resolving classes with the cache's loader.
 */
public class CopyStrategy {

    public Element copyForRead(Element element, final ClassLoader loader) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(element);
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
                    return Class.forName(description.getName(), false, loader);
                }
            };
            return (Element) in.readObject();
        } catch (IOException e) {
            throw new CacheException("Could not copy " + element, e);
        } catch (ClassNotFoundException e) {
            throw new CacheException("Could not copy " + element, e);
        }
    }
}
