/*
 * Logging sink with debug, error, fatal, info and warn levels, each taking a message with an
 * optional throwable, plus checks for whether debug and info output is on and the logger's name.
 */
package com.symelia.search;

/**
 * Logger used by the search infrastructure.
 */
public interface Logger {

  void debug(Object message);

  void debug(Object message, Throwable t);

  void error(Object message);

  void error(Object message, Throwable t);

  void fatal(Object message);

  void fatal(Object message, Throwable t);

  void info(Object message);

  void info(Object message, Throwable t);

  void warn(Object message);

  void warn(Object message, Throwable t);

  boolean isDebugEnabled();

  boolean isInfoEnabled();

  String getName();
}
