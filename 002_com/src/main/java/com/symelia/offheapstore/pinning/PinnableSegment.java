package com.symelia.offheapstore.pinning;

import com.symelia.offheapstore.Segment;

/**
 * A segment that supports selective pinning of cache entries.
 */
public interface PinnableSegment<K, V> extends Segment<K, V>, PinnableCache<K, V> {
}
