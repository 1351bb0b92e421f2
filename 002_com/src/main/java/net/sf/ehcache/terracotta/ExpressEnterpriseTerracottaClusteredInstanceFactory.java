/*
 * Exposes the enterprise clustered instance factory in this package, passing the client
 * configuration and class loader straight to its constructor.
 */
package net.sf.ehcache.terracotta;

import net.sf.ehcache.config.TerracottaClientConfiguration;

import org.quarorio.modules.ehcache.store.EnterpriseTerracottaClusteredInstanceFactory;

public class ExpressEnterpriseTerracottaClusteredInstanceFactory extends EnterpriseTerracottaClusteredInstanceFactory {

  public ExpressEnterpriseTerracottaClusteredInstanceFactory(TerracottaClientConfiguration terracottaConfig, ClassLoader loader) {

    super(terracottaConfig, loader);
  }

}
