package com.symelia.search;

import java.util.List;
import java.util.Map;

/**
 * Holders must call release when done so the snapshot commits kept for it are removed.
 */
public interface SyncSnapshot {
  
  /**
   * Retrieve the files to sync.
   * 
   * @return
   *   A map of Files.  The Files in the map retain their structure in the
   * index, which is formatted as index_name-> [Filenames].
   */
  Map<String, List<IndexFile>> getFilesToSync();
  
  /**
   * Release this snapshot, removing any snapshot commits that were needed to
   * originally create this instance.
   */
  public void release();
}
