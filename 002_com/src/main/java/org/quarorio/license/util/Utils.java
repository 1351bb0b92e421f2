package org.quarorio.license.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads, writes and joins license fields.
 */
public class Utils {

  /**
   * The fields that are not ignored, as "key: value" lines sorted by key, so that signing and
   * verifying see the same bytes.
   */
  public static byte[] toBytes(Properties properties, Set<String> ignoredKeys, String charset) throws UnsupportedEncodingException {
    StringBuilder sb = new StringBuilder();
    // Sorting by key makes the bytes independent of the hash order of Properties.
    for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
      if (!ignoredKeys.contains(key)) {
        // Values are trimmed, so spacing around a value does not change the signed bytes.
        sb.append(key).append(": ").append(properties.getProperty(key).trim()).append('\n');
      }
    }
    return sb.toString().getBytes(charset);
  }

  public static List<String> readLines(InputStream in) throws IOException {
    // UTF-8 is fixed rather than the platform default. The stream is left open.
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    List<String> lines = new ArrayList<String>();
    for (String line; (line = reader.readLine()) != null;) {
      lines.add(line);
    }
    return lines;
  }

  /**
   * Reads "Key: value" lines; a key may hold spaces, so the line splits at its first colon. Blank
   * lines, lines without a colon and "#" comments are skipped.
   */
  public static Properties loadProperties(List<String> lines) {
    Properties properties = new Properties();
    for (String line : lines) {
      String trimmed = line.trim();
      int colon = trimmed.indexOf(':');
      // A "#" line is skipped even when it holds a colon.
      if (trimmed.startsWith("#") || colon < 0) {
        continue;
      }
      // Only the first colon splits the line: "a: b:c" gives key "a" and value "b:c". A repeated
      // key keeps its last value.
      properties.setProperty(trimmed.substring(0, colon).trim(), trimmed.substring(colon + 1).trim());
    }
    return properties;
  }

  public static String join(Collection<String> values, String separator) {
    StringBuilder sb = new StringBuilder();
    for (Iterator<String> it = values.iterator(); it.hasNext();) {
      sb.append(it.next());
      // No separator follows the last value.
      if (it.hasNext()) {
        sb.append(separator);
      }
    }
    return sb.toString();
  }
}
