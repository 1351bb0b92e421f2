/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache;

/**
 * The cache core's general runtime failure.
 */
public class CacheException extends RuntimeException {

    public CacheException(String message) {
        super(message);
    }

    public CacheException(Throwable cause) {
        super(cause);
    }

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
