package com.symelia.search;

/**
 * A file of an index held by a {@link SyncSnapshot}; no snapshot is taken here.
 */
public class IndexFile {
}
