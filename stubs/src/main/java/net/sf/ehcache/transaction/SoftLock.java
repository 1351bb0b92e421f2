/*
 * Stand-in for the cache core's interface of the same name: only what this library calls.
 */
package net.sf.ehcache.transaction;

/**
 * The lock a transaction holds on a key it changed.
 */
public interface SoftLock {

    Object getKey();
}
