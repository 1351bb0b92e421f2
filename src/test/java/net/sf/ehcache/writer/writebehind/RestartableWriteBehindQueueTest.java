/*
 * Checks restartable write-behind at three levels: a LOCALRESTARTABLE, WRITE_BEHIND cache whose
 * queued operations survive a manager restart, a RestartableQueue over a restart store on its own,
 * and the encoding round trip of single operations. start opens a new manager on the same folder
 * each time, and registering a writer starts the write-behind handing operations to it. The
 * describe methods render operations as text such as "write a=1" or "delete b" so expectations
 * compare as strings. openQueue opens a store on the folder and keeps it in the store field, which
 * each test shuts down before opening the next.
 */
package net.sf.ehcache.writer.writebehind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.symelia.frs.RestartStore;
import com.symelia.frs.RestartStoreFactory;
import com.symelia.frs.object.RegisterableObjectManager;
import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.storage.portability.SerializablePortability;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.CacheWriterConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.store.restartability.RestartableQueue;
import net.sf.ehcache.writer.CacheWriter;
import net.sf.ehcache.writer.writebehind.operations.DeleteOperation;
import net.sf.ehcache.writer.writebehind.operations.SingleOperation;
import net.sf.ehcache.writer.writebehind.operations.WriteOperation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The write-behind that the start gives a restartable cache of a manager with its own disk path; the restartable
 * queue and the operations' encoding on their own.
 */
public class RestartableWriteBehindQueueTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private CacheManager manager;
  private RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> store;

  /**
   * Shared by every manager the tests open and by the operation portability.
   */
  private static final CacheConfiguration CONFIG = new CacheConfiguration().name("c")
      .persistence(new PersistenceConfiguration().strategy(PersistenceConfiguration.Strategy.LOCALRESTARTABLE))
      .cacheWriter(new CacheWriterConfiguration().writeMode(CacheWriterConfiguration.WriteMode.WRITE_BEHIND));

  /**
   * The cache of a new manager; its write-behind hands its operations to a writer adding them to written, or, for
   * null, keeps them queued.
   */
  private Cache start(final BlockingQueue<String> written) {
    manager = new CacheManager(new Configuration().diskStorePath(folder.getRoot().getPath()).cache(CONFIG));
    Cache cache = (Cache) manager.getEhcache("c");
    // Without a registered writer the write-behind never starts, so operations stay queued until
    // shutdown.
    if (written != null) {
      cache.registerCacheWriter(new CacheWriter() {
        @Override
        public void write(Element element) {
          written.add(describe(true, element.getObjectKey(), element));
        }

        @Override
        public void delete(CacheEntry entry) {
          written.add(describe(false, entry.getKey(), entry.getElement()));
        }
      });
    }
    return cache;
  }

  /**
   * A null element drops the value part: describe(false, "b", null) gives "delete b".
   */
  private static String describe(boolean write, Object key, Element element) {
    return (write ? "write " : "delete ") + key + (element == null ? "" : "=" + element.getObjectValue());
  }

  /**
   * The creation time is appended after "@", so the round trip compares times too: a write of a=1
   * made at 5 gives "write a=1@5".
   */
  private static String describe(SingleOperation operation) {
    boolean write = operation instanceof WriteOperation;
    Element element = write ? ((WriteOperation) operation).getElement() : ((DeleteOperation) operation).getEntry().getElement();
    return describe(write, operation.getKey(), element) + "@" + operation.getCreationTime();
  }

  @Test
  public void operationsNotTakenAtShutdownAreWrittenOnceInOrderAfterARestart() throws Exception {
    BlockingQueue<String> written = new LinkedBlockingQueue<String>();
    Cache cache = start(written);
    cache.putWithWriter(new Element("a", 1));
    cache.removeWithWriter("b");
    // Polls wait up to ten seconds because the writer runs on the write-behind's own thread;
    // "delete b" has no value since "b" was never stored.
    assertEquals("write a=1", written.poll(10, TimeUnit.SECONDS));
    assertEquals("delete b", written.poll(10, TimeUnit.SECONDS));
    manager.shutdown();

    // Second run, no writer: its three operations are still queued when it shuts down.
    cache = start(null);
    cache.putWithWriter(new Element("c", 3));
    cache.removeWithWriter("a");
    cache.putWithWriter(new Element("c", 4));
    manager.shutdown();

    start(written);
    // The third run replays them in queue order; both writes on "c" come through separately, and
    // the delete carries a=1 because "a" still held 1 from the first run.
    for (String expected : new String[] {"write c=3", "delete a=1", "write c=4"}) {
      assertEquals(expected, written.poll(10, TimeUnit.SECONDS));
    }
    manager.shutdown();
    // Nothing is written beyond the three expected items, so each replayed operation was written
    // once.
    assertTrue(written.isEmpty());
  }

  /**
   * Replayed items keep their order, removed ones stay removed, and an item added after a restart comes after them.
   */
  @Test
  public void aReplayedQueueKeepsItsOrderAndAddsAfterIt() throws Exception {
    RestartableQueue<String> queue = openQueue();
    for (String item : new String[] {"a", "b", "c", "d"}) {
      queue.add(item);
    }
    // The mod ids come in queue order; skipping the first and removing the second takes out "b".
    Iterator<Long> mods = queue.modIterator();
    mods.next();
    queue.removeValue(mods.next());
    store.shutdown();

    queue = openQueue();
    queue.add("e");
    store.shutdown();
    // The third opening must read the survivors in order followed by "e".
    assertEquals(Arrays.asList("a", "c", "d", "e"), items(openQueue()));
  }

  private RestartableQueue<String> openQueue() throws Exception {
    final Charset utf8 = Charset.forName("UTF-8");
    RegisterableObjectManager<ByteBuffer, ByteBuffer, ByteBuffer> objectManager = new RegisterableObjectManager<ByteBuffer, ByteBuffer, ByteBuffer>();
    store = RestartStoreFactory.createStore(objectManager, folder.getRoot(), new Properties());
    // The queue is identified by the key "q"; items are encoded as UTF-8, and equals decodes the
    // buffer before comparing.
    RestartableQueue<String> queue = new RestartableQueue<String>(ByteBuffer.wrap("q".getBytes(utf8)), store, new Portability<String>() {
      @Override
      public ByteBuffer encode(String item) {
        return ByteBuffer.wrap(item.getBytes(utf8));
      }

      @Override
      public String decode(ByteBuffer buffer) {
        return utf8.decode(buffer).toString();
      }

      @Override
      public boolean equals(Object item, ByteBuffer buffer) {
        return item.equals(decode(buffer));
      }
    }, false);
    // The queue is registered before the store starts, and get() waits for startup to finish, so
    // the returned queue already holds the replayed items.
    objectManager.registerObject(queue);
    store.startup().get();
    return queue;
  }

  private static List<String> items(RestartableQueue<String> queue) {
    List<String> items = new ArrayList<String>();
    // Reads each value by its mod id in iterator order.
    for (Iterator<Long> mods = queue.modIterator(); mods.hasNext();) {
      items.add(queue.getValue(mods.next()));
    }
    return items;
  }

  /**
   * A delete's key is read before its element, so the key's decoding must stop at its end.
   */
  @Test
  public void operationsDecodeAsTheyWereEncoded() {
    SingleOperationPortability portability = new SingleOperationPortability(CONFIG, new SerializablePortability(getClass().getClassLoader()));
    // A write, a delete carrying an element, and a delete whose entry has a null element.
    for (SingleOperation operation : new SingleOperation[] {new WriteOperation(new Element("a", 1), 5L),
        new DeleteOperation(new CacheEntry("b", new Element("b", 2)), 6L), new DeleteOperation(new CacheEntry("c", null), 7L)}) {
      assertEquals(describe(operation), describe(portability.decode(portability.encode(operation))));
    }
    try {
      // A nine-byte buffer whose first byte, read as the operation type, is 3; decode must refuse
      // it.
      portability.decode(ByteBuffer.allocate(9).put(0, (byte) 3));
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("Unknown SingleOperation type 3", e.getMessage());
    }
  }
}
