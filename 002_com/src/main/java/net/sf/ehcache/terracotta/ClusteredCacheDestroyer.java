/*
 * Command-line tool that destroys one clustered cache. main checks the two arguments, parses the
 * XML configuration and confirms that the cache is defined there. destroyCache then starts a
 * manager with only the cluster client settings and the manager name, and reads that manager's
 * cluster instance factory by reflection. It refuses to go on unless this client is the only
 * connected node. A listener warns if another node joins during the run, and the factory and the
 * manager are shut down in nested finally blocks, factory first.
 */
package net.sf.ehcache.terracotta;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.cluster.ClusterNode;
import net.sf.ehcache.cluster.ClusterTopologyListener;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.config.TerracottaClientConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusteredCacheDestroyer {
  private static final Logger       LOGGER          = LoggerFactory.getLogger(ClusteredCacheDestroyer.class);

  private static void destroyCache(TerracottaClientConfiguration clientConfiguration, String cacheManagerName, String cacheName) {
    // Only the cluster client settings are copied, not the cache definitions. The manager name is
    // kept so that the destroy call targets that manager's caches.
    Configuration configuration = new Configuration().terracotta(clientConfiguration);

    if (cacheManagerName != null) {
      configuration.name(cacheManagerName);
    }

    CacheManager cm = CacheManager.create(configuration);

    try {
      ClusteredInstanceFactory factory = getFactory(cm);

      try {
        // The listener is added before the node count is checked, so a node that joins after the
        // check is still reported.
        factory.getTopology().addTopologyListener(new NodeJoinLogger(factory.getTopology().getCurrentNode()));

        // The node list includes this client, so a size of 1 means that no other client is
        // connected.
        if (factory.getTopology().getNodes().size() != 1) { throw new IllegalStateException(
                                                                                            "Can't destroy a clustered cache when more than one client is connected. Connected clients "
                                                                                                + factory.getTopology().getNodes()); }

        if (destroyCache(cacheName, cm, factory)) {
          LOGGER.info("Cache '{}' successfully destroyed.", cacheName);
        } else {
          LOGGER.warn("Cache '{}' does not exist. Please verify the name and try again.", cacheName);
        }
      } finally {
        factory.shutdown();
      }
    } finally {
      cm.shutdown();
    }
  }

  /**
   * Reads the manager's private "terracottaClient" field by reflection. Any exception, as for a
   * manager without a cluster client, is thrown on as a CacheException.
   */
  private static ClusteredInstanceFactory getFactory(CacheManager cm) {
    ClusteredInstanceFactory factory = null;

    try {
      Field tcClientField = cm.getClass().getDeclaredField("terracottaClient");
      tcClientField.setAccessible(true);
      TerracottaClient tcClient = (TerracottaClient) tcClientField.get(cm);
      factory = tcClient.getClusteredInstanceFactory();
    } catch (Exception e) {
      throw new CacheException("exception while getting ClusteredInstanceFactory instance from CacheManager", e);
    }
    return factory;
  }

  /**
   * The caller reports a false result as a cache that does not exist.
   */
  private static boolean destroyCache(String cacheName, CacheManager cm, ClusteredInstanceFactory factory) {
    return factory.destroyCache(cm.getName(), cacheName);
  }

  public static void main(String[] args) throws FileNotFoundException {
    // Each failed check logs the problem and exits with status 1 before any cluster connection is
    // made.
    if (args.length != 2) {
      LOGGER
          .error("Usage: java -cp ehcache-ee.jar net.sf.ehcache.terracotta.ClusteredCacheDestroyer [path to ehcache.xml] [name of clustered cache]");
      System.exit(1);
    }

    File ehcacheXml = new File(args[0]);

    if (!ehcacheXml.exists() || !ehcacheXml.isFile()) {
      LOGGER.error("{} does not exist or is not a file.", ehcacheXml);
      System.exit(1);
    }

    Configuration configuration = ConfigurationFactory.parseConfiguration(ehcacheXml);
    String cacheName = args[1];

    // Only the names in the XML file are checked here. Whether the cache exists in the cluster is
    // decided by the destroy call.
    if (!configuration.getCacheConfigurations().containsKey(cacheName)) {
      LOGGER.error("{} does not name a cache in the specified ehcache xml.", cacheName);
      System.exit(1);
    }

    destroyCache(configuration.getTerracottaConfiguration(), configuration.getName(), cacheName);
  }

  private static class NodeJoinLogger implements ClusterTopologyListener {
    private final ClusterNode currentNode;

    private NodeJoinLogger(ClusterNode currentNode) {
      this.currentNode = currentNode;
    }

    @Override
    public void nodeLeft(ClusterNode node) {
      // Do nothing
    }

    @Override
    public void nodeJoined(ClusterNode node) {
      // Skips this tool's own node, so that only joins by other clients raise the warning.
      if (!currentNode.equals(node)) {
        LOGGER.warn("Node {} joined the cluster! Inconsistent cache behavior may occur.", node);
      }
    }

    @Override
    public void clusterOnline(ClusterNode node) {
      // Do nothing
    }

    @Override
    public void clusterOffline(ClusterNode node) {
      // Do nothing
    }

    @Override
    public void clusterRejoined(ClusterNode oldNode, ClusterNode newNode) {
      // Do nothing
    }
  }
}
