/*
 * Checks the command-line tool that destroys a clustered cache, and which managers get a clustered
 * instance factory. clustered builds a configuration named "app" that points at a cluster url;
 * factory reads the manager's private terracottaClient field by reflection; xml writes an
 * ehcache.xml with the same url and a distributed "orders" cache for the tool's arguments.
 * assertExitsWithError runs the tool in a separate JVM, so an exit status can be checked without
 * ending the test JVM.
 */
package net.sf.ehcache.terracotta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.config.TerracottaClientConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClusteredCacheDestroyerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static Configuration clustered(String url) {
    return new Configuration().name("app").terracotta(new TerracottaClientConfiguration().url(url));
  }

  /**
   * The field name must match CacheManager's own field; a manager without a cluster configuration
   * has no client, and this then returns null.
   */
  private static ClusteredInstanceFactory factory(CacheManager manager) throws Exception {
    Field field = CacheManager.class.getDeclaredField("terracottaClient");
    field.setAccessible(true);
    TerracottaClient client = (TerracottaClient) field.get(manager);
    return client == null ? null : client.getClusteredInstanceFactory();
  }

  /**
   * TemporaryFolder.newFile throws if the file already exists, so each test can call this only
   * once.
   */
  private File xml(String url) throws Exception {
    File file = folder.newFile("ehcache.xml");
    FileOutputStream out = new FileOutputStream(file);
    out.write(("<ehcache name=\"app\"><terracottaConfig url=\"" + url + "\"/>"
        + "<cache name=\"orders\"><persistence strategy=\"distributed\"/></cache></ehcache>").getBytes("UTF-8"));
    out.close();
    return file;
  }

  @Test
  public void managerWithClusterConfigurationGetsTheProjectFactory() throws Exception {
    // Only the manager with a cluster configuration gets a factory, and it must be the enterprise
    // express kind.
    CacheManager clustered = new CacheManager(clustered("factory"));
    CacheManager local = new CacheManager(new Configuration().name("local"));
    try {
      assertTrue(factory(clustered) instanceof ExpressEnterpriseTerracottaClusteredInstanceFactory);
      assertNull(factory(local));
    } finally {
      clustered.shutdown();
      local.shutdown();
    }
  }

  @Test
  public void destroysTheClusteredCacheOnlyWhenAloneInTheCluster() throws Exception {
    String[] args = {xml("destroy").getPath(), "orders"};
    // While this application manager stays connected, the tool is a second client and must refuse
    // with an IllegalStateException.
    CacheManager application = new CacheManager(clustered("destroy").cache(new CacheConfiguration().name("orders")
        .persistence(new PersistenceConfiguration().strategy(PersistenceConfiguration.Strategy.DISTRIBUTED))));
    try {
      ClusteredCacheDestroyer.main(args);
      fail();
    } catch (IllegalStateException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Can't destroy a clustered cache when more than one client is connected"));
    }
    application.shutdown();

    // With the application shut down the tool is the only client, so this call must succeed.
    ClusteredCacheDestroyer.main(args);

    CacheManager check = new CacheManager(clustered("destroy"));
    try {
      // The checking manager sees one node, itself, and destroyCache returns false because
      // "orders" is already gone.
      assertEquals(1, factory(check).getTopology().getNodes().size());
      assertFalse(factory(check).destroyCache("app", "orders"));
    } finally {
      check.shutdown();
    }
  }

  @Test
  public void commandLineMistakesExitWithStatusOne() throws Exception {
    String xml = xml("mistakes").getPath();
    // Three mistakes: no arguments gives the usage text, a missing file is named as such, and an
    // unknown cache name is reported.
    assertExitsWithError("Usage: java -cp ehcache-ee.jar net.sf.ehcache.terracotta.ClusteredCacheDestroyer");
    assertExitsWithError("does not exist or is not a file", new File(folder.getRoot(), "missing.xml").getPath(), "orders");
    assertExitsWithError("unknown does not name a cache in the specified ehcache xml", xml, "unknown");
  }

  /**
   * Runs java from java.home with the current class path; standard error is merged into the
   * output, which is read to its end before waitFor so the child cannot block on a full pipe, and
   * the output serves as the message of both assertions.
   */
  private static void assertExitsWithError(String message, String... args) throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), ClusteredCacheDestroyer.class.getName()));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    InputStream in = process.getInputStream();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    for (int b; (b = in.read()) != -1; ) {
      output.write(b);
    }
    assertEquals(output.toString("UTF-8"), 1, process.waitFor());
    assertTrue(output.toString("UTF-8"), output.toString("UTF-8").contains(message));
  }
}
