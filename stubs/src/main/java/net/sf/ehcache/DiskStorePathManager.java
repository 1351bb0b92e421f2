/*
 * Stand-in for the cache core's class of the same name: resolves a cache manager's files under
 * its disk path and locks that path against other managers.
 */
package net.sf.ehcache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * The disk path of one cache manager. The path is locked (a lock file in it) the first time it is
 * used; if another manager, in this or another process, holds it, a new directory under it is
 * created and used instead (auto-created). Without a configured path the temporary directory is
 * used (the default path).
 */
public class DiskStorePathManager {

    private static final String LOCK_FILE = ".lock";

    private final boolean defaultPath;
    private File path;
    private boolean autoCreated;
    private FileLock lock;

    public DiskStorePathManager(String configuredPath) {
        this.defaultPath = configuredPath == null;
        this.path = new File(defaultPath ? System.getProperty("java.io.tmpdir") : configuredPath);
    }

    /**
     * Locks the path if the named file or directory already exists under it, and tells whether it
     * existed.
     */
    public synchronized boolean resolveAndLockIfExists(String file) {
        if (lock == null && !new File(path, file).exists()) {
            return false;
        }
        resolveAndLock();
        return new File(path, file).exists();
    }

    public synchronized File getFile(String name) {
        resolveAndLock();
        return new File(path, name);
    }

    public File getFile(String cacheName, String suffix) {
        return getFile(cacheName + suffix);
    }

    public synchronized boolean isAutoCreated() {
        return autoCreated;
    }

    public boolean isDefault() {
        return defaultPath;
    }

    private void resolveAndLock() {
        while (lock == null) {
            if (!path.isDirectory() && !path.mkdirs()) {
                throw new CacheException("Could not create the disk path " + path);
            }
            FileChannel channel = null;
            try {
                channel = new RandomAccessFile(new File(path, LOCK_FILE), "rw").getChannel();
                lock = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                lock = null;
            } catch (IOException e) {
                throw new CacheException("Could not lock the disk path " + path, e);
            }
            if (lock == null) {
                close(channel);
                path = new File(path, "auto_" + System.nanoTime());
                autoCreated = true;
            }
        }
    }

    /**
     * Releases the path for other managers.
     */
    public synchronized void releaseLock() {
        if (lock != null) {
            FileChannel channel = lock.channel();
            lock = null;
            close(channel);
        }
    }

    private void close(FileChannel channel) {
        try {
            channel.close();
        } catch (IOException e) {
            throw new CacheException("Could not close the lock file in " + path, e);
        }
    }
}
