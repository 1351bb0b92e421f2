/*
 * Checked exception whose message ends with the segment file's absolute path.
 */
package com.symelia.frs.io.nio;

public class HeaderException extends Exception {

  public HeaderException() {
    super();
  }

  public HeaderException(String msg, NIOSegmentImpl segment) {
    super(msg + " in segment " + segment.getFile().getAbsolutePath());
  }
}
