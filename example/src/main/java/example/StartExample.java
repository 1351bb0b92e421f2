package example;

import java.util.TreeSet;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.config.PersistenceConfiguration.Strategy;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.config.Searchable;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.attribute.AttributeExtractor;
import net.sf.ehcache.search.expression.GreaterThan;
import net.sf.ehcache.store.StoreQuery;

/**
 * The host's part: a cache manager on the disk path given first, with a restartable cache and a searchable persistent
 * disk cache whose values are searched by their length. The key=value pairs given next go into both; then it prints
 * what the restartable cache holds and the searchable cache's entries whose value is longer than three characters,
 * and shuts down. This class is also the extractor of the length attribute.
 */
public class StartExample implements AttributeExtractor {

  public static void main(String[] args) {
    // With no disk path there is nothing to build the manager on, so the program exits with status
    // 1 before any cache exists.
    if (args.length == 0) {
      System.err.println("usage: <diskPath> [key=value ...]");
      System.exit(1);
    }
    // This class is the attribute's extractor, so every value put into the searchable cache must
    // be a String.
    Searchable byLength = new Searchable().searchAttribute(new SearchAttribute().name("length").type("java.lang.Integer")
        .className(StartExample.class.getName()));
    CacheManager manager = new CacheManager(new Configuration().name("example").diskStorePath(args[0])
        .cache(new CacheConfiguration().name("restartable").persistence(new PersistenceConfiguration().strategy(Strategy.LOCALRESTARTABLE)))
        .cache(new CacheConfiguration().name("searchable").maxEntriesLocalHeap(100).overflowToDisk(true).diskPersistent(true)
            .persistence(new PersistenceConfiguration().strategy(Strategy.LOCALTEMPSWAP)).searchable(byLength)));
    try {
      Cache restartable = (Cache) manager.getEhcache("restartable");
      Cache searchable = (Cache) manager.getEhcache("searchable");
      for (int i = 1; i < args.length; i++) {
        // The split limit of 2 keeps any further '=' in the value: "a=b=c" gives key "a" and value
        // "b=c". An argument without '=' gets an empty value.
        String[] pair = args[i].split("=", 2);
        restartable.put(new Element(pair[0], pair.length > 1 ? pair[1] : ""));
        searchable.put(new Element(pair[0], pair.length > 1 ? pair[1] : ""));
      }
      // The TreeSet sorts the keys so the output order does not depend on the store. The keys are
      // Strings, so they compare.
      for (Object key : new TreeSet<Object>(restartable.getKeys())) {
        System.out.println("restartable: " + key + "=" + restartable.get(key).getObjectValue());
      }
      TreeSet<String> found = new TreeSet<String>();
      // A value longer than three characters matches: "abcd" has length 4 and is found, "abc" is
      // not.
      for (Result result : new StoreQuery(searchable).includeKeys().includeValues().addCriteria(new GreaterThan("length", 3)).execute().all()) {
        found.add(result.getKey() + "=" + result.getValue());
      }
      System.out.println("searchable, values longer than 3: " + found);
    } finally {
      manager.shutdown();
    }
  }

  /**
   * The attribute name is ignored, so any attribute asked of this extractor gets the value's
   * length. A non-String value throws ClassCastException.
   */
  @Override
  public Object attributeFor(Element element, String attributeName) {
    return ((String) element.getObjectValue()).length();
  }
}
