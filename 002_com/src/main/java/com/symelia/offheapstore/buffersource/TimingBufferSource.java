/*
 * Wraps another buffer source and times each allocation with System.nanoTime, comparing the
 * elapsed time with two thresholds. The constructor converts both to nanoseconds once. The
 * delegate's buffer is returned unchanged unless the JVM is halted first.
 */
package com.symelia.offheapstore.buffersource;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Times the allocations of another buffer source: a slow one is warned of, a critically slow one is reported as an
 * error and, if so configured, halts the JVM.
 */
public class TimingBufferSource implements BufferSource {

  private static final Logger LOGGER = LoggerFactory.getLogger(TimingBufferSource.class);

  private final BufferSource delegate;
  private final long slowDelay;
  private final long criticalDelay;
  private final boolean haltOnCritical;

  public TimingBufferSource(BufferSource delegate, long slowDelay, TimeUnit slowUnit, long criticalDelay, TimeUnit criticalUnit,
      boolean haltOnCritical) {
    this.delegate = delegate;
    // Both delays are held in nanoseconds, so allocateBuffer compares them directly with the
    // nanoTime difference.
    this.slowDelay = slowUnit.toNanos(slowDelay);
    this.criticalDelay = criticalUnit.toNanos(criticalDelay);
    this.haltOnCritical = haltOnCritical;
  }

  @Override
  public ByteBuffer allocateBuffer(int capacity) {
    long start = System.nanoTime();
    ByteBuffer buffer = delegate.allocateBuffer(capacity);
    long elapsed = System.nanoTime() - start;
    // The critical check comes first, so a delay past both thresholds is logged once, as an error
    // and not also as a warning. With slow 10 ms and critical 100 ms, 150 ms logs only the error
    // and 50 ms only the warning.
    if (elapsed > criticalDelay) {
      LOGGER.error("Off-heap allocation of {} bytes took {} ms, past the critical delay of {} ms", capacity,
          TimeUnit.NANOSECONDS.toMillis(elapsed), TimeUnit.NANOSECONDS.toMillis(criticalDelay));
      if (haltOnCritical) {
        LOGGER.error("Halting the JVM on a critically slow off-heap allocation");
        // Halt, unlike exit, runs no shutdown hooks, and the buffer just allocated is never
        // returned.
        Runtime.getRuntime().halt(1);
      }
    } else if (elapsed > slowDelay) {
      LOGGER.warn("Off-heap allocation of {} bytes took {} ms, past the slow delay of {} ms", capacity,
          TimeUnit.NANOSECONDS.toMillis(elapsed), TimeUnit.NANOSECONDS.toMillis(slowDelay));
    }
    return buffer;
  }
}
