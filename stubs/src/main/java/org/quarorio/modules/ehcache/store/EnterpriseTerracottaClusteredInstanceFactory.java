/*
 * Stand-in for the cluster toolkit's class of the same name: a cluster in this process, one per
 * client URL, that each factory joins as a node and that keeps the caches put into it.
 */
package org.quarorio.modules.ehcache.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.ehcache.cluster.ClusterNode;
import net.sf.ehcache.cluster.ClusterTopology;
import net.sf.ehcache.cluster.ClusterTopologyListener;
import net.sf.ehcache.config.TerracottaClientConfiguration;
import net.sf.ehcache.terracotta.ClusteredInstanceFactory;

/**
 * Joins the cluster at construction and leaves it at shutdown, telling the listeners of the
 * connected nodes. Caches stay in the cluster after their manager leaves, until destroyed.
 */
public class EnterpriseTerracottaClusteredInstanceFactory implements ClusteredInstanceFactory {

    /**
     * Unlike the real factory, which connects over the network to the cluster server at the
     * configured URL, joining here only adds to this static map, so factories in other JVMs never
     * see each other.
     */
    private static final Map<String, Cluster> CLUSTERS = new HashMap<String, Cluster>();
    private static final AtomicInteger NODE_IDS = new AtomicInteger();

    private final Cluster cluster;
    private final Node node = new Node(NODE_IDS.incrementAndGet());
    private final List<ClusterTopologyListener> listeners = new CopyOnWriteArrayList<ClusterTopologyListener>();

    public EnterpriseTerracottaClusteredInstanceFactory(TerracottaClientConfiguration configuration, ClassLoader loader) {
        synchronized (CLUSTERS) {
            Cluster existing = CLUSTERS.get(configuration.getUrl());
            if (existing == null) {
                existing = new Cluster();
                CLUSTERS.put(configuration.getUrl(), existing);
            }
            this.cluster = existing;
        }
        synchronized (cluster) {
            cluster.members.add(this);
            for (EnterpriseTerracottaClusteredInstanceFactory member : cluster.members) {
                for (ClusterTopologyListener listener : member.listeners) {
                    listener.nodeJoined(node);
                }
            }
        }
    }

    @Override
    public ClusterTopology getTopology() {
        return new ClusterTopology() {
            @Override
            public ClusterNode getCurrentNode() {
                return node;
            }

            @Override
            public Collection<ClusterNode> getNodes() {
                synchronized (cluster) {
                    Collection<ClusterNode> nodes = new ArrayList<ClusterNode>();
                    for (EnterpriseTerracottaClusteredInstanceFactory member : cluster.members) {
                        nodes.add(member.node);
                    }
                    return nodes;
                }
            }

            @Override
            public boolean addTopologyListener(ClusterTopologyListener listener) {
                return listeners.add(listener);
            }
        };
    }

    @Override
    public void registerCache(String cacheManagerName, String cacheName) {
        synchronized (cluster) {
            cluster.caches.add(cacheManagerName + "/" + cacheName);
        }
    }

    @Override
    public boolean destroyCache(String cacheManagerName, String cacheName) {
        synchronized (cluster) {
            return cluster.caches.remove(cacheManagerName + "/" + cacheName);
        }
    }

    @Override
    public void shutdown() {
        synchronized (cluster) {
            if (cluster.members.remove(this)) {
                for (EnterpriseTerracottaClusteredInstanceFactory member : cluster.members) {
                    for (ClusterTopologyListener listener : member.listeners) {
                        listener.nodeLeft(node);
                    }
                }
            }
        }
    }

    /**
     * The connected factories and the caches kept, as manager/cache names.
     */
    private static final class Cluster {
        private final Set<EnterpriseTerracottaClusteredInstanceFactory> members = new HashSet<EnterpriseTerracottaClusteredInstanceFactory>();
        private final Set<String> caches = new HashSet<String>();
    }

    private static final class Node implements ClusterNode {
        private final int id;

        Node(int id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "node-" + id;
        }
    }
}
