package com.symelia.search;

import java.io.File;

/**
 * A file of an index held by a {@link SyncSnapshot}.
 */
public class IndexFile {

  private final String name;
  private final File file;

  IndexFile(String name, File file) {
    this.name = name;
    this.file = file;
  }

  /**
   * The file's name within its index.
   */
  public String getName() {
    return name;
  }

  /**
   * Where the file is on disk; null for an index held in memory.
   */
  public File getFile() {
    return file;
  }
}
