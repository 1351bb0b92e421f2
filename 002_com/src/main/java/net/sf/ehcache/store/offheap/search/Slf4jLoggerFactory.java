/*
 * Adapts the search library's logger factory to SLF4J, giving each requested name a logger that
 * wraps the SLF4J logger of the same name. Each single-argument level method checks whether its
 * argument is a Throwable. If it is, it logs an empty message with that throwable. If not, it logs
 * the message's toString(). The two-argument forms choose the SLF4J overload with or without a
 * throwable, and fatal is logged at error level with a "(FATAL) " prefix.
 */
package net.sf.ehcache.store.offheap.search;

import com.symelia.search.LoggerFactory;

class Slf4jLoggerFactory implements LoggerFactory {

  @Override
  public Logger getLogger(String name) {
    return new Slf4jLoggerFactory.Logger(name);
  }

  @Override
  public Logger getLogger(Class c) {
    // The fully qualified class name becomes the logger name, the usual SLF4J convention.
    return getLogger(c.getName());
  }

  /**
   * Holds no state beyond the wrapped SLF4J logger, so it is as thread-safe as that logger.
   */
  private static class Logger implements com.symelia.search.Logger {

    private final org.slf4j.Logger slf4jLogger;

    Logger(String name) {
      slf4jLogger = org.slf4j.LoggerFactory.getLogger(name);
    }


    @Override
    public void debug(Object message) {
      // A Throwable passed as the only argument keeps its stack trace this way, rather than being
      // printed only through toString().
      if (message instanceof Throwable) {
        debug("", (Throwable) message);
      } else {
        debug(message, null);
      }
    }

    @Override
    public void debug(Object message, Throwable t) {
      // A null throwable selects the single-argument SLF4J call. The message must be non-null,
      // because toString() is called on it.
      if (t != null) {
        slf4jLogger.debug(message.toString(), t);
      } else {
        slf4jLogger.debug(message.toString());
      }
    }

    @Override
    public void error(Object message) {
      if (message instanceof Throwable) {
        error("", (Throwable) message);
      } else {
        error(message, null);
      }
    }

    @Override
    public void error(Object message, Throwable t) {
      if (t != null) {
        slf4jLogger.error(message.toString(), t);
      } else {
        slf4jLogger.error(message.toString());
      }
    }

    @Override
    public void fatal(Object message) {
      if (message instanceof Throwable) {
        fatal("", (Throwable) message);
      } else {
        fatal(message, null);
      }
    }

    @Override
    public void fatal(Object message, Throwable t) {
      if (t != null) {
        // SLF4J has no fatal level, so fatal messages go to error and are marked by the text
        // prefix.
        slf4jLogger.error("(FATAL) " + message.toString(), t);
      } else {
        slf4jLogger.error("(FATAL) " + message.toString());
      }
    }
    
    @Override
    public void info(Object message) {
      if (message instanceof Throwable) {
        info("", (Throwable) message);
      } else {
        info(message, null);
      }
    }

    @Override
    public void info(Object message, Throwable t) {
      if (t != null) {
        slf4jLogger.info(message.toString(), t);
      } else {
        slf4jLogger.info(message.toString());
      }
    }

    @Override
    public void warn(Object message) {
      if (message instanceof Throwable) {
        warn("", (Throwable) message);
      } else {
        warn(message, null);
      }
    }

    @Override
    public void warn(Object message, Throwable t) {
      if (t != null) {
        slf4jLogger.warn(message.toString(), t);
      } else {
        slf4jLogger.warn(message.toString());
      }
    }

    @Override
    public boolean isDebugEnabled() {
      // Lets callers skip building costly debug messages when that level is off.
      return slf4jLogger.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
      return slf4jLogger.isInfoEnabled();
    }

    @Override
    public String getName() {
      return slf4jLogger.getName();
    }
  }
}
