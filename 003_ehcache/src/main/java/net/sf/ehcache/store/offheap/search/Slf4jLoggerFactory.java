/*
 * Adapts the search library's logger factory onto SLF4J, wrapping a new SLF4J logger for each
 * getLogger call, named by the given string or class name. Each level has a one-argument form that
 * sends a Throwable message to the two-argument form with an empty text, and any other message
 * with a null throwable. The two-argument form picks the SLF4J overload with or without the
 * throwable. SLF4J has no fatal level, so fatal messages go to error with a "(FATAL) " prefix.
 */
package net.sf.ehcache.store.offheap.search;

import com.symelia.search.LoggerFactory;

class Slf4jLoggerFactory implements LoggerFactory {
  /**
   * {@inheritDoc}
   */
  @Override
  public com.symelia.search.Logger getLogger(String name) {
    // A fresh wrapper is made on every call; nothing is cached here.
    return new Logger (name);
  }

  @Override
  public com.symelia.search.Logger getLogger(
      Class c) {
    // Uses the fully qualified class name, so this gives the same SLF4J logger as
    // getLogger(c.getName()).
    return getLogger(c.getName());
  }

  private static class Logger implements com.symelia.search.Logger {
    private final org.slf4j.Logger slf4jLogger;

    Logger(String name) {
      this.slf4jLogger = org.slf4j.LoggerFactory.getLogger(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug(Object message) {
      // A Throwable passed as the message is logged as the throwable, so its stack trace is kept;
      // the message must be non-null, since the two-argument form calls toString on it.
      if (message instanceof Throwable) debug("", (Throwable) message);
      else debug(message, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug(Object message, Throwable t) {
      // A null throwable picks the SLF4J overload without one, rather than passing null through.
      if (t != null) slf4jLogger.debug(message.toString(), t);
      else slf4jLogger.debug(message.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void error(Object message) {
      if (message instanceof Throwable) error("", (Throwable) message);
      else error(message, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void error(Object message, Throwable t) {
      if (t != null) slf4jLogger.error(message.toString(), t);
      else slf4jLogger.error(message.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fatal(Object message) {
      if (message instanceof Throwable) fatal("", (Throwable) message);
      else fatal(message, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fatal(Object message, Throwable t) {
      // SLF4J has no fatal level, so the "(FATAL) " prefix is the only mark that sets these apart
      // from ordinary errors.
      if (t != null) slf4jLogger.error("(FATAL) " + message.toString(), t);
      else slf4jLogger.error("(FATAL) " + message.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void info(Object message) {
      if (message instanceof Throwable) info("", (Throwable) message);
      else info(message, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void info(Object message, Throwable t) {
      if (t != null) slf4jLogger.info(message.toString(), t);
      else slf4jLogger.info(message.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn(Object message) {
      if (message instanceof Throwable) warn("", (Throwable) message);
      else warn(message, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn(Object message, Throwable t) {
      if (t != null) slf4jLogger.warn(message.toString(), t);
      else slf4jLogger.warn(message.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDebugEnabled() {
      // Only debug and info have enabled checks in this adapter.
      return slf4jLogger.isDebugEnabled();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInfoEnabled() {
      return slf4jLogger.isInfoEnabled();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
      return slf4jLogger.getName();
    }
  }

}
