/*
 * Stand-in for the cache core's cluster topology: only what this library calls.
 */
package net.sf.ehcache.cluster;

import java.util.Collection;

/**
 * The nodes of the cluster as one client sees them.
 */
public interface ClusterTopology {

    ClusterNode getCurrentNode();

    Collection<ClusterNode> getNodes();

    boolean addTopologyListener(ClusterTopologyListener listener);
}
