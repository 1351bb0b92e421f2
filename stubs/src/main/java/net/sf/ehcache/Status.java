/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache;

/**
 * Life-cycle status, compared by identity.
 */
public final class Status {

    public static final Status STATUS_UNINITIALISED = new Status("STATUS_UNINITIALISED");
    public static final Status STATUS_ALIVE = new Status("STATUS_ALIVE");
    public static final Status STATUS_SHUTDOWN = new Status("STATUS_SHUTDOWN");

    private final String name;

    private Status(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
