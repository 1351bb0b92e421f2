/*
 * Reads a disk store's segment settings for one cache from advanced properties and formats them
 * for display. Unset properties default to a concurrency of 16, a table size of 64 slots and a
 * page size of 2 KB.
 */
package net.sf.ehcache.store.offheap.configuration;

import static net.sf.ehcache.store.offheap.configuration.AdvancedConfigPropertyParser.getAdvancedMemorySizeConfigProperty;
import static com.symelia.offheapstore.util.DebuggingUtils.toBase2SuffixedString;

import com.symelia.offheapstore.util.MemoryUnit;

public class ExplicitDiskConfiguration extends ExplicitConfiguration {

  public static ExplicitDiskConfiguration createFor(String cacheName) {

    // Each property is read through the memory-size parser as a long and then narrowed to int
    // before it reaches the constructor.
    int concurrency = (int) getAdvancedMemorySizeConfigProperty("disk.concurrency", cacheName, 16);
    int initialSegmentTableSize = (int) getAdvancedMemorySizeConfigProperty("disk.initialTableSize", cacheName, 64);
    int initialSegmentPageSize =
        (int) getAdvancedMemorySizeConfigProperty("disk.initialPageSize", cacheName, MemoryUnit.KILOBYTES.toBytes(2)); // Unit is bytes
    return new ExplicitDiskConfiguration(concurrency, initialSegmentTableSize,
                initialSegmentPageSize);
  }

  public ExplicitDiskConfiguration(int concurrency,
                             int initialSegmentTableSize, int segmentDataPageSize) {
    // Only the segment values come from the arguments; the first three superclass arguments are
    // always -1.
    super(-1, -1, -1, concurrency, initialSegmentTableSize, segmentDataPageSize);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("Explicit Disk Configuration:\n");
    sb.append("Concurrency                : ").append(getConcurrency()).append("\n");
    // Table size is printed with a base-2 suffix and the word slots, and page size with a trailing
    // B for bytes.
    sb.append("Initial Segment Table Size : ").append(toBase2SuffixedString(getInitialSegmentTableSize())).append(" slots\n");
    sb.append("Segment Data Page Size     : ").append(toBase2SuffixedString(getSegmentDataPageSize())).append("B\n");
    return sb.toString();
  }

}
