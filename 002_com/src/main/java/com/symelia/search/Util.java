package com.symelia.search;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the index.
 */
public final class Util {

  private Util() {
  }

  /**
   * Deletes everything inside the directory, keeping the directory itself.
   */
  public static void cleanDirectory(File dir) throws IOException {
    File[] files = dir.listFiles();
    // listFiles returns null when dir is not a directory or cannot be read.
    if (files == null) {
      throw new IOException("Not a readable directory: " + dir.getAbsolutePath());
    }
    for (File f : files) {
      if (f.isDirectory()) {
        // Emptied first, since File.delete removes only an empty directory.
        cleanDirectory(f);
      }
      if (!f.delete()) {
        throw new IOException("Failed to delete " + f.getAbsolutePath());
      }
    }
  }
}
