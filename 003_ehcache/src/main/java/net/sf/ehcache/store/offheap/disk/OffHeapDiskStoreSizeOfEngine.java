package net.sf.ehcache.store.offheap.disk;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.pool.Size;
import net.sf.ehcache.pool.SizeOfEngine;

/**
 * SizeOfEngine for the OffHeapDiskStore.
 * Computes the size of the mapped structures by measuring the size of the serialized object
 * 
 *
 */
public class OffHeapDiskStoreSizeOfEngine implements SizeOfEngine {

    /**
     * Create a size of engine for an offheap store.
     */
    public OffHeapDiskStoreSizeOfEngine() {
    }

    public Size sizeOf(Object key, Object value, Object container) {
        try {
            NullOutputStream nos = new NullOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(nos);
            try {
                // The container we get in already has an element
                // But we want to compute stats for both key and element
                oos.writeObject(container);
            } finally {
                oos.close();
            }
            // The size is the byte count of the serialized container, which is the whole entry;
            // the key and value arguments are not measured separately.
            return new Size(nos.size(), true);
        } catch (IOException e) {
            throw new CacheException("error sizing objects with serialization", e);
        }
    }

    public SizeOfEngine copyWith(int maxDepth, boolean abortWhenMaxDepthExceeded) {
        // Depth limits do not apply to serialization sizing, so the arguments are ignored.
        return new OffHeapDiskStoreSizeOfEngine();
    }
    
    /**
     * The stream discards output and only counts bytes. The int counter limits a single measured
     * object to about 2 GB.
     */
    static class NullOutputStream extends OutputStream {
        
        private int written = 0;

        @Override
        public void write(int b) {
            written++;
        }

        @Override
        public void write(byte[] data, int offset, int length) {
            if (data == null) {
                throw new NullPointerException();
            } else if (offset < 0 || offset > data.length || length < 0 || offset + length > data.length || offset + length < 0) {
                throw new IndexOutOfBoundsException();
            }
            written += length;
        }

        public int size() {
            return written;
        }
        
    }
}
