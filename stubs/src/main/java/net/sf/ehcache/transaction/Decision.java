/*
 * Stand-in for the cache core's enum of the same name: what became of a transaction.
 */
package net.sf.ehcache.transaction;

/**
 * A transaction is in doubt until it is decided to commit or to roll back.
 */
public enum Decision { IN_DOUBT, COMMIT, ROLLBACK }
