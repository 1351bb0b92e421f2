/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.config;

import java.lang.reflect.InvocationTargetException;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.search.attribute.AttributeExtractor;

/**
 * One search attribute of a cache: its name, the name of its declared type and the class of its
 * extractor (each may be null). Without an extractor class the attribute is read from the
 * element's value: its public getter (get or is followed by the name) or its public field.
 */
public class SearchAttribute {

    private String name;
    private String type;
    private String className;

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

    public SearchAttribute className(String className) {
        this.className = className;
        return this;
    }

    public String getClassName() {
        return className;
    }

    /**
     * A new extractor of the attribute, its class loaded with the given loader.
     */
    public AttributeExtractor constructExtractor(ClassLoader loader) {
        if (className == null) {
            // This default reads only the element's value and gives null when the property is
            // missing; Ehcache's JavaBeanAttributeExtractor also looks at the key and throws when
            // neither has it.
            return new ValuePropertyExtractor();
        }
        try {
            return (AttributeExtractor) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new CacheException("Cannot make the extractor " + className + " of search attribute " + name, e);
        }
    }

    /**
     * Reads the attribute of the element's value; null when the value has no such property.
     */
    private static final class ValuePropertyExtractor implements AttributeExtractor {

        @Override
        public Object attributeFor(Element element, String attributeName) {
            Object value = element.getObjectValue();
            if (value == null) {
                return null;
            }
            String property = Character.toUpperCase(attributeName.charAt(0)) + attributeName.substring(1);
            try {
                for (String getter : new String[] {"get" + property, "is" + property}) {
                    try {
                        return value.getClass().getMethod(getter).invoke(value);
                    } catch (NoSuchMethodException e) {
                        // try the next form
                    }
                }
                return value.getClass().getField(attributeName).get(value);
            } catch (NoSuchFieldException e) {
                return null;
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new CacheException("Cannot read the search attribute " + attributeName + " of " + value, e);
            }
        }
    }
}
