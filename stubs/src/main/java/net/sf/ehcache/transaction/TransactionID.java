/*
 * Stand-in for the cache core's interface of the same name: the type of a transaction's id.
 */
package net.sf.ehcache.transaction;

import java.io.Serializable;

/**
 * The id of a transaction; ids are equal when they name the same transaction.
 */
public interface TransactionID extends Serializable {
}
