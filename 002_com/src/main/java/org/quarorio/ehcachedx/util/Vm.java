package org.quarorio.ehcachedx.util;

import java.lang.management.ManagementFactory;

import org.quarorio.license.util.MemorySizeParser;

/**
 * Facts about the running JVM.
 */
public class Vm {

  private static final String MAX_DIRECT_MEMORY_ARG = "-XX:MaxDirectMemorySize=";

  /**
   * The direct memory size given with -XX:MaxDirectMemorySize, or Long.MAX_VALUE when none is set.
   */
  public static long maxDirectMemory() {
    long size = Long.MAX_VALUE;
    for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
      // If the flag is given more than once, the last one wins.
      if (arg.startsWith(MAX_DIRECT_MEMORY_ARG)) {
        // The value takes the parser's units, so "512m" reads as 536870912 bytes.
        size = MemorySizeParser.parse(arg.substring(MAX_DIRECT_MEMORY_ARG.length()));
      }
    }
    return size;
  }

  /**
   * 32 or 64, from the sun.arch.data.model property; 64 when the JVM does not say.
   */
  public static int dataModel() {
    return Integer.parseInt(System.getProperty("sun.arch.data.model", "64"));
  }
}
