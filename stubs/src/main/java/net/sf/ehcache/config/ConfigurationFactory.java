/*
 * Stand-in for the cache core's class of the same name: reads the plain XML form of the settings
 * this library uses (the form ConfigurationUtil writes).
 */
package net.sf.ehcache.config;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.quarorio.license.util.MemorySizeParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import net.sf.ehcache.CacheException;

/**
 * Parses configurations. A manager's file:
 * <pre>
 * &lt;ehcache name="m" maxBytesLocalOffHeap="1g"&gt;
 *   &lt;diskStore path="/data/m"/&gt;
 *   &lt;terracottaConfig url="localhost:9510" wanReplication="false"/&gt;
 *   &lt;cache name="c" maxEntriesLocalHeap="100" maxBytesLocalOffHeap="64m" (or "25%") overflowToOffHeap="true"
 *          overflowToDisk="false" diskPersistent="false" timeToLiveSeconds="0" timeToIdleSeconds="0"
 *          maxEntriesLocalDisk="0" diskSpoolBufferSizeMB="30" diskAccessStripes="1" copyOnRead="false"
 *          copyOnWrite="false" transactionalMode="off"&gt;
 *     &lt;persistence strategy="localRestartable" synchronousWrites="false"/&gt;
 *     &lt;pinning store="inCache"/&gt;
 *     &lt;cacheWriter writeMode="write_behind" writeBehindConcurrency="1"/&gt;
 *     &lt;sizeOfPolicy maxDepth="1000" maxDepthExceededBehavior="abort"/&gt;
 *     &lt;searchable&gt;&lt;searchAttribute name="age" type="java.lang.Integer" class="x.AgeExtractor"/&gt;&lt;/searchable&gt;
 *   &lt;/cache&gt;
 * &lt;/ehcache&gt;
 * </pre>
 * Absent attributes keep their defaults; enum values ignore case.
 */
public final class ConfigurationFactory {

    private ConfigurationFactory() {
    }

    public static Configuration parseConfiguration(File file) {
        // The file's text is parsed exactly as written, whereas the real cache core first replaces
        // ${...} tokens in it with system property values.
        Element root = parse(new InputSource(file.toURI().toString()), "ehcache");
        Configuration configuration = new Configuration();
        if (root.hasAttribute("name")) {
            configuration.name(root.getAttribute("name"));
        }
        if (root.hasAttribute("maxBytesLocalOffHeap")) {
            configuration.maxBytesLocalOffHeap(MemorySizeParser.parse(root.getAttribute("maxBytesLocalOffHeap")));
        }
        for (Element child = firstChild(root); child != null; child = nextSibling(child)) {
            if (child.getTagName().equals("diskStore")) {
                configuration.diskStorePath(child.getAttribute("path"));
            } else if (child.getTagName().equals("terracottaConfig")) {
                configuration.terracotta(new TerracottaClientConfiguration().url(child.getAttribute("url"))
                        .wanReplication(booleanAttribute(child, "wanReplication", false)));
            } else if (child.getTagName().equals("cache")) {
                configuration.cache(readCache(child));
            } else {
                throw new CacheException("Unknown element <" + child.getTagName() + "> in " + file);
            }
        }
        return configuration;
    }

    /**
     * Parses one &lt;cache&gt; element.
     */
    public static CacheConfiguration parseCacheConfiguration(String xml) {
        return readCache(parse(new InputSource(new StringReader(xml)), "cache"));
    }

    private static CacheConfiguration readCache(Element element) {
        if (!element.hasAttribute("name")) {
            throw new CacheException("A cache needs a name");
        }
        // Attributes that are not listed in the class comment are ignored here, whereas the real
        // cache core rejects an attribute that an element does not allow.
        CacheConfiguration cache = new CacheConfiguration().name(element.getAttribute("name"));
        cache.maxEntriesLocalHeap(longAttribute(element, "maxEntriesLocalHeap", cache.getMaxEntriesLocalHeap()))
                .maxEntriesLocalDisk(longAttribute(element, "maxEntriesLocalDisk", cache.getMaxEntriesLocalDisk()))
                .overflowToOffHeap(booleanAttribute(element, "overflowToOffHeap", cache.isOverflowToOffHeap()))
                .overflowToDisk(booleanAttribute(element, "overflowToDisk", cache.isOverflowToDisk()))
                .diskPersistent(booleanAttribute(element, "diskPersistent", cache.isDiskPersistent()))
                .timeToLiveSeconds(longAttribute(element, "timeToLiveSeconds", cache.getTimeToLiveSeconds()))
                .timeToIdleSeconds(longAttribute(element, "timeToIdleSeconds", cache.getTimeToIdleSeconds()))
                .diskSpoolBufferSizeMB((int) longAttribute(element, "diskSpoolBufferSizeMB", cache.getDiskSpoolBufferSizeMB()))
                .diskAccessStripes((int) longAttribute(element, "diskAccessStripes", cache.getDiskAccessStripes()))
                .copyOnRead(booleanAttribute(element, "copyOnRead", cache.isCopyOnRead()))
                .copyOnWrite(booleanAttribute(element, "copyOnWrite", cache.isCopyOnWrite()))
                .transactionalMode(enumAttribute(element, "transactionalMode", cache.getTransactionalMode()));
        String offHeap = element.getAttribute("maxBytesLocalOffHeap").trim();
        if (offHeap.endsWith("%")) {
            cache.maxBytesLocalOffHeapPercentage(Integer.valueOf(offHeap.substring(0, offHeap.length() - 1).trim()));
        } else if (offHeap.length() > 0) {
            cache.maxBytesLocalOffHeap(MemorySizeParser.parse(offHeap));
        }
        for (Element child = firstChild(element); child != null; child = nextSibling(child)) {
            String tag = child.getTagName();
            if (tag.equals("persistence")) {
                PersistenceConfiguration persistence = new PersistenceConfiguration();
                cache.persistence(persistence.strategy(enumAttribute(child, "strategy", persistence.getStrategy()))
                        .synchronousWrites(booleanAttribute(child, "synchronousWrites", false)));
            } else if (tag.equals("pinning")) {
                cache.pinning(new PinningConfiguration().store(enumAttribute(child, "store", PinningConfiguration.Store.LOCALMEMORY)));
            } else if (tag.equals("cacheWriter")) {
                CacheWriterConfiguration writer = new CacheWriterConfiguration();
                cache.cacheWriter(writer.writeMode(enumAttribute(child, "writeMode", writer.getWriteMode()))
                        .writeBehindConcurrency((int) longAttribute(child, "writeBehindConcurrency", writer.getWriteBehindConcurrency())));
            } else if (tag.equals("sizeOfPolicy")) {
                SizeOfPolicyConfiguration policy = new SizeOfPolicyConfiguration();
                cache.sizeOfPolicy(policy.maxDepth((int) longAttribute(child, "maxDepth", policy.getMaxDepth()))
                        .maxDepthExceededBehavior(enumAttribute(child, "maxDepthExceededBehavior", policy.getMaxDepthExceededBehavior())));
            } else if (tag.equals("searchable")) {
                Searchable searchable = new Searchable();
                for (Element attribute = firstChild(child); attribute != null; attribute = nextSibling(attribute)) {
                    searchable.searchAttribute(new SearchAttribute().name(attribute.getAttribute("name"))
                            .type(attribute.hasAttribute("type") ? attribute.getAttribute("type") : null)
                            .className(attribute.hasAttribute("class") ? attribute.getAttribute("class") : null));
                }
                cache.searchable(searchable);
            } else {
                throw new CacheException("Unknown element <" + tag + "> in cache " + cache.getName());
            }
        }
        return cache;
    }

    private static Element parse(InputSource source, String rootTag) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement();
            if (!root.getTagName().equals(rootTag)) {
                throw new CacheException("Expected <" + rootTag + "> but found <" + root.getTagName() + ">");
            }
            return root;
        } catch (ParserConfigurationException e) {
            throw new CacheException(e);
        } catch (SAXException e) {
            throw new CacheException("Could not parse the configuration", e);
        } catch (IOException e) {
            throw new CacheException("Could not read the configuration", e);
        }
    }

    private static Element firstChild(Node node) {
        Node child = node.getFirstChild();
        return child == null || child instanceof Element ? (Element) child : nextSibling(child);
    }

    private static Element nextSibling(Node node) {
        Node next = node.getNextSibling();
        while (next != null && !(next instanceof Element)) {
            next = next.getNextSibling();
        }
        return (Element) next;
    }

    private static long longAttribute(Element element, String name, long defaultValue) {
        return element.hasAttribute(name) ? Long.parseLong(element.getAttribute(name).trim()) : defaultValue;
    }

    private static boolean booleanAttribute(Element element, String name, boolean defaultValue) {
        return element.hasAttribute(name) ? Boolean.parseBoolean(element.getAttribute(name).trim()) : defaultValue;
    }

    private static <E extends Enum<E>> E enumAttribute(Element element, String name, E defaultValue) {
        if (!element.hasAttribute(name)) {
            return defaultValue;
        }
        String value = element.getAttribute(name).trim().toUpperCase(Locale.ROOT).replace('-', '_');
        return Enum.valueOf(defaultValue.getDeclaringClass(), value);
    }
}
