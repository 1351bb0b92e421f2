/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache;

/**
 * Reads and sets the id the search layer gives an element; 0 means none.
 */
public final class ElementIdHelper {

    private ElementIdHelper() {
    }

    public static boolean hasId(Element element) {
        return element.getId() != 0;
    }

    public static long getId(Element element) {
        return element.getId();
    }

    public static void setId(Element element, long id) {
        element.setId(id);
    }
}
