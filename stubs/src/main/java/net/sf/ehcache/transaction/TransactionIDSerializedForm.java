/*
 * Stand-in for the cache core's class of the same name: used as a type only.
 */
package net.sf.ehcache.transaction;

/**
 * The form an id takes where it is not deserialized directly; the ids here always are.
 */
public class TransactionIDSerializedForm {
}
