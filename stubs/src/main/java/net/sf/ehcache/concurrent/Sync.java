/*
 * Stand-in for the cache core's interface of the same name: used as a type only.
 */
package net.sf.ehcache.concurrent;

/**
 * The lock guarding one key.
 */
public interface Sync {
}
