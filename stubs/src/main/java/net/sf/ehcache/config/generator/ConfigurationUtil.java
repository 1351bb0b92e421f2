/*
 * Stand-in for the cache core's class of the same name: writes a cache configuration in the plain
 * XML form that ConfigurationFactory reads.
 */
package net.sf.ehcache.config.generator;

import java.io.StringWriter;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.CacheWriterConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.config.SizeOfPolicyConfiguration;

/**
 * Generates configuration text.
 */
public final class ConfigurationUtil {

    private ConfigurationUtil() {
    }

    /**
     * The &lt;cache&gt; element of one cache of the given manager configuration.
     */
    public static String generateCacheConfigurationText(Configuration configuration, CacheConfiguration cache) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new CacheException(e);
        }
        Element element = document.createElement("cache");
        document.appendChild(element);
        element.setAttribute("name", cache.getName());
        element.setAttribute("maxEntriesLocalHeap", String.valueOf(cache.getMaxEntriesLocalHeap()));
        element.setAttribute("maxEntriesLocalDisk", String.valueOf(cache.getMaxEntriesLocalDisk()));
        element.setAttribute("maxBytesLocalOffHeap", cache.isMaxBytesLocalOffHeapPercentageSet()
                ? cache.getMaxBytesLocalOffHeapPercentage() + "%" : String.valueOf(cache.getMaxBytesLocalOffHeap()));
        element.setAttribute("overflowToOffHeap", String.valueOf(cache.isOverflowToOffHeap()));
        element.setAttribute("overflowToDisk", String.valueOf(cache.isOverflowToDisk()));
        element.setAttribute("diskPersistent", String.valueOf(cache.isDiskPersistent()));
        element.setAttribute("timeToLiveSeconds", String.valueOf(cache.getTimeToLiveSeconds()));
        element.setAttribute("timeToIdleSeconds", String.valueOf(cache.getTimeToIdleSeconds()));
        element.setAttribute("diskSpoolBufferSizeMB", String.valueOf(cache.getDiskSpoolBufferSizeMB()));
        element.setAttribute("diskAccessStripes", String.valueOf(cache.getDiskAccessStripes()));
        element.setAttribute("copyOnRead", String.valueOf(cache.isCopyOnRead()));
        element.setAttribute("copyOnWrite", String.valueOf(cache.isCopyOnWrite()));
        element.setAttribute("transactionalMode", name(cache.getTransactionalMode()));
        PersistenceConfiguration persistence = cache.getPersistenceConfiguration();
        if (persistence != null) {
            Element child = child(element, "persistence");
            child.setAttribute("strategy", name(persistence.getStrategy()));
            child.setAttribute("synchronousWrites", String.valueOf(persistence.getSynchronousWrites()));
        }
        if (cache.getPinningConfiguration() != null) {
            child(element, "pinning").setAttribute("store", name(cache.getPinningConfiguration().getStore()));
        }
        CacheWriterConfiguration writer = cache.getCacheWriterConfiguration();
        Element writerElement = child(element, "cacheWriter");
        writerElement.setAttribute("writeMode", name(writer.getWriteMode()));
        writerElement.setAttribute("writeBehindConcurrency", String.valueOf(writer.getWriteBehindConcurrency()));
        SizeOfPolicyConfiguration sizeOfPolicy = cache.getSizeOfPolicyConfiguration();
        if (sizeOfPolicy != null) {
            Element child = child(element, "sizeOfPolicy");
            child.setAttribute("maxDepth", String.valueOf(sizeOfPolicy.getMaxDepth()));
            child.setAttribute("maxDepthExceededBehavior", name(sizeOfPolicy.getMaxDepthExceededBehavior()));
        }
        if (cache.isSearchable()) {
            Element searchable = child(element, "searchable");
            for (SearchAttribute attribute : cache.getSearchAttributes().values()) {
                Element child = child(searchable, "searchAttribute");
                child.setAttribute("name", attribute.getName());
                if (attribute.getType() != null) {
                    child.setAttribute("type", attribute.getType());
                }
                if (attribute.getClassName() != null) {
                    child.setAttribute("class", attribute.getClassName());
                }
            }
        }
        return write(document);
    }

    private static Element child(Element parent, String tag) {
        Element child = parent.getOwnerDocument().createElement(tag);
        parent.appendChild(child);
        return child;
    }

    private static String name(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    private static String write(Document document) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter text = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(text));
            return text.toString();
        } catch (TransformerException e) {
            throw new CacheException(e);
        }
    }
}
