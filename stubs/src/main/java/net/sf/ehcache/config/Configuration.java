/*
 * Stand-in for the cache core's class of the same name: holds the manager settings this library reads.
 */
package net.sf.ehcache.config;

/**
 * A cache manager's configuration.
 */
public class Configuration {

    private String name;
    private TerracottaClientConfiguration terracottaConfiguration;

    public Configuration name(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public Configuration terracotta(TerracottaClientConfiguration terracottaConfiguration) {
        this.terracottaConfiguration = terracottaConfiguration;
        return this;
    }

    public TerracottaClientConfiguration getTerracottaConfiguration() {
        return terracottaConfiguration;
    }
}
