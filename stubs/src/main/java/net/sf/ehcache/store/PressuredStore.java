/*
 * Stand-in for the cache core's interface of the same name: only what this library implements.
 */
package net.sf.ehcache.store;

import java.util.concurrent.Callable;

/**
 * A store that can call on a valve to relieve memory pressure.
 */
public interface PressuredStore {

    void registerEmergencyValve(Callable<Void> valve);
}
