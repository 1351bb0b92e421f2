/*
 * Stand-in for the cache core's class of the same name: a cache manager's cluster client.
 */
package net.sf.ehcache.terracotta;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.config.TerracottaClientConfiguration;

/**
 * Connects to the cluster through the clustered instance factory that it creates by class name,
 * as the cache core creates the enterprise one.
 */
public class TerracottaClient {

    private static final String FACTORY_CLASS = "net.sf.ehcache.terracotta.ExpressEnterpriseTerracottaClusteredInstanceFactory";

    private final ClusteredInstanceFactory factory;

    public TerracottaClient(TerracottaClientConfiguration configuration, ClassLoader loader) {
        try {
            this.factory = (ClusteredInstanceFactory) Class.forName(FACTORY_CLASS, true, loader)
                    .getConstructor(TerracottaClientConfiguration.class, ClassLoader.class).newInstance(configuration, loader);
        } catch (ReflectiveOperationException e) {
            throw new CacheException("Could not create the clustered instance factory " + FACTORY_CLASS, e);
        }
    }

    public ClusteredInstanceFactory getClusteredInstanceFactory() {
        return factory;
    }

    public void shutdown() {
        factory.shutdown();
    }
}
