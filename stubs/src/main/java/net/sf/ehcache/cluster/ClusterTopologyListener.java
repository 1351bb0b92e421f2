/*
 * Stand-in for the cache core's interface of the same name: the methods this library implements.
 */
package net.sf.ehcache.cluster;

/**
 * Hears of nodes joining and leaving the cluster, and of the cluster's connection.
 */
public interface ClusterTopologyListener {

    void nodeJoined(ClusterNode node);

    void nodeLeft(ClusterNode node);

    void clusterOnline(ClusterNode node);

    void clusterOffline(ClusterNode node);

    void clusterRejoined(ClusterNode oldNode, ClusterNode newNode);
}
