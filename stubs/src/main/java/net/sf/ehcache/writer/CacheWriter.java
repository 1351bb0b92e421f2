/*
 * Stand-in for the cache core's interface of the same name: used as a type only.
 */
package net.sf.ehcache.writer;

/**
 * The application's writer of a cache's changes to its system of record.
 */
public interface CacheWriter {
}
