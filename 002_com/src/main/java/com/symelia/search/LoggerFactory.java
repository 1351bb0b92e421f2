package com.symelia.search;

/**
 * Returns loggers to be used by the search infrastructure.
 */
public interface LoggerFactory {

  /**
   * Returns a thread safe logger with the given name.
   *
   * @param name the name of the logger
   * @return a thread safe logger
   */
  Logger getLogger(String name);

  /**
   * Returns a thread safe logger that embeds output to a logger
   * called <pre>class.getName()</pre>
   *
   * @param clazz the class naming the logger
   * @return a thread safe logger that embeds output to a logger called class.getName()
   */
  Logger getLogger(Class clazz);

}
