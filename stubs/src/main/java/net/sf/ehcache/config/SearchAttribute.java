/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.config;

/**
 * One search attribute of a cache: its name and the name of its declared type (may be null).
 */
public class SearchAttribute {

    private String name;
    private String type;

    public SearchAttribute name(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public SearchAttribute type(String type) {
        this.type = type;
        return this;
    }

    public String getType() {
        return type;
    }
}
