/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.config;

import net.sf.ehcache.CacheException;

/**
 * A configuration that cannot be used.
 */
public class InvalidConfigurationException extends CacheException {

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
