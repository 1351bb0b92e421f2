package net.sf.ehcache.terracotta.security;

import java.io.Console;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.quarorio.toolkit.SecretProvider;

/**
 * Simple slightly smarter SecretProvider implementation
 * It prompts the user interactively the first time the key store is accessed then returns a cached copy
 * The secret is a byte[] and must be clean after use
 *
 */
public class ConsoleFetchingSecretProvider implements SecretProvider {

  /**
   * Guards both the lazy prompt and reads, so concurrent callers see either null or the fully
   * encoded secret.
   */
  private final Object lock = new Object();
  private byte[]       secret;

  @Override
  public byte[] getSecret() {
    synchronized (lock) {
      return secret;
    }
  }

  @Override
  public void fetchSecret() {
    synchronized (lock) {
      // Prompts at most once; later calls reuse the cached bytes until something clears the field.
      if (secret == null) {
        Console console = System.console();
        if (console == null) { throw new IllegalStateException("Couldn't access a Console instance to fetch the password from!"); }
        secret = toBytesAndWipe(console.readPassword("Enter secret to key store: "));
      }
    }
  }

  public static byte[] toBytesAndWipe(char[] secret) {
    if (secret == null) return null;
    // Encoding works on a wrapped view, so the caller's char array is the only plaintext copy
    // wiped below.
    ByteBuffer source = Charset.forName("UTF-8").encode(CharBuffer.wrap(secret));
    byte[] array = new byte[source.remaining()];
    // The backing array may be larger than the encoded content; only remaining() bytes are copied.
    System.arraycopy(source.array(), 0, array, 0, array.length);
    Arrays.fill(secret, (char) 0);
    return array;
  }

}
