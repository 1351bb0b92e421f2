/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.search;

/**
 * A searchable attribute of a cache, known by its name.
 */
public class Attribute {

    private final String name;

    public Attribute(String name) {
        // A null name is accepted here; Ehcache throws.
        this.name = name;
    }

    public String getAttributeName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Attribute && ((Attribute) obj).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
