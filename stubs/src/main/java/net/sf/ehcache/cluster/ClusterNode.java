/*
 * Stand-in for the cache core's interface of the same name: used as a type only.
 */
package net.sf.ehcache.cluster;

/**
 * A client connected to the cluster.
 */
public interface ClusterNode {
}
