package net.sf.ehcache;

import net.sf.ehcache.config.Configuration;

/**
 * For tests that build stores themselves, behind the licence check: a manager of this configuration does not see the
 * features manager's class, so, as a host without it, it gives its caches memory stores and has no restartability.
 */
public final class WithoutFeaturesManager {

  private WithoutFeaturesManager() {
  }

  public static Configuration configuration() {
    return new Configuration().classLoader(new ClassLoader(CacheManager.class.getClassLoader()) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Failing for this one name makes the class look absent to the manager; every other class
        // still loads through the parent loader.
        if (name.equals("net.sf.ehcache.EnterpriseFeaturesManager")) {
          throw new ClassNotFoundException(name);
        }
        return super.loadClass(name, resolve);
      }
    });
  }
}
