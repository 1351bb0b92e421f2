/*
 * Manages write-behind queues that are restartable, and starts them only once restartable startup
 * is complete. The factory builds one RestartableWriteBehindQueue per queue index, and each queue
 * registers itself with the shared restartability. The start method passes the writer to the
 * normal start only from the restartability's completion callback.
 */
package net.sf.ehcache.writer.writebehind;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.store.restartability.EhcacheRestartability;
import net.sf.ehcache.writer.CacheWriter;

public class RestartableWriteBehindQueueManager extends WriteBehindQueueManager {

  private final EhcacheRestartability ehcacheRestartability;

  public RestartableWriteBehindQueueManager(CacheConfiguration config, EhcacheRestartability restartability) {
    super(config, new RestartableWriteBehindQueueFactory(restartability));
    this.ehcacheRestartability = restartability;
  }

  @Override
  public void start(final CacheWriter writer) throws CacheException {
    // Does not start the queues here; the runnable goes to callbackOnStartupComplete, which
    // decides when the base start runs with this writer.
    ehcacheRestartability.callbackOnStartupComplete(new Runnable() {
      @Override
      public void run() {
        // simply pass through
        RestartableWriteBehindQueueManager.super.start(writer);
      }
    });
  }

  protected static class RestartableWriteBehindQueueFactory extends WriteBehindQueueFactory {
    private final EhcacheRestartability restartability;

    public RestartableWriteBehindQueueFactory(EhcacheRestartability restartability) {
      this.restartability = restartability;
    }

    @Override
    protected WriteBehind createQueue(int index, CacheConfiguration config) {
      return new RestartableWriteBehindQueue(config, index, restartability);
    }

  }

}
