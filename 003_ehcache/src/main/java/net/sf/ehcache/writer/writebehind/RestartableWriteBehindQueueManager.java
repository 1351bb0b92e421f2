package net.sf.ehcache.writer.writebehind;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.store.restartability.EhcacheRestartability;
import net.sf.ehcache.writer.CacheWriter;

/**
 * Restartable WriteBehindQueueManager
 */
public class RestartableWriteBehindQueueManager extends WriteBehindQueueManager {

  private final EhcacheRestartability ehcacheRestartability;

  /**
   * Constructs a Restartable WriteBehindQueueManager
   *
   * @param cacheConfiguration the configuration of the cache this queue manager is for
   * @param restartability the restartability instance
   */
  public RestartableWriteBehindQueueManager(final CacheConfiguration cacheConfiguration,
                                            final EhcacheRestartability restartability) {
    super(cacheConfiguration, new RestartableWriteBehindQueueFactory(restartability));
    this.ehcacheRestartability = restartability;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void start(final CacheWriter writer) throws CacheException {
    // The writer is not started here; it starts once restart replay has finished, so it never sees
    // a queue that is only partly recovered.
    this.ehcacheRestartability.callbackOnStartupComplete(new Runnable() {
      @Override
      public void run() {
        // Delay start of write-behind until restartability startup has completed
        RestartableWriteBehindQueueManager.super.start(writer);
      }
    });
  }

  /**
   * Writebehind queue factory -- makes persistent ones
   *
   */
  protected static class RestartableWriteBehindQueueFactory extends WriteBehindQueueManager.WriteBehindQueueFactory {

    private final EhcacheRestartability restartability;

    public RestartableWriteBehindQueueFactory(final EhcacheRestartability restartability) {
      this.restartability = restartability;
    }

    @Override
    protected WriteBehind createQueue(final int index, final CacheConfiguration cacheConfiguration) {
      // Each queue index gets its own restartable queue, which the queue registers with this
      // restartability instance itself.
      return new RestartableWriteBehindQueue(cacheConfiguration, index, this.restartability);
    }
  }

}
