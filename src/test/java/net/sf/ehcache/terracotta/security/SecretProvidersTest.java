/*
 * Checks the wrapper that loads a secret provider by class name and delegates to it, and the
 * provider that reads a password from the console. CountingProvider counts fetchSecret calls in a
 * static counter, so the wrapper's delegation can be observed from outside.
 */
package net.sf.ehcache.terracotta.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.quarorio.toolkit.SecretProvider;

public class SecretProvidersTest {

  private static final Charset UTF_8 = Charset.forName("UTF-8");

  public static class CountingProvider implements SecretProvider {
    /**
     * Static and never reset, so the count of 1 holds only if nothing else in the same JVM fetched
     * through this class.
     */
    static final AtomicInteger FETCHES = new AtomicInteger();

    @Override
    public void fetchSecret() {
      FETCHES.incrementAndGet();
    }

    @Override
    public byte[] getSecret() {
      return "s3cret".getBytes(UTF_8);
    }
  }

  @Test
  public void wrapperLoadsTheNamedProviderFetchesOnceAndServesItsSecret() {
    SingletonSecretProviderWrapper.useAsDelegate(CountingProvider.class.getName());
    SingletonSecretProviderWrapper wrapper = new SingletonSecretProviderWrapper();
    wrapper.fetchSecret();
    assertArrayEquals("s3cret".getBytes(UTF_8), wrapper.getSecret());
    assertEquals(1, CountingProvider.FETCHES.get());

    try {
      // An unknown class name is refused with an IllegalArgumentException that quotes the name it
      // was given.
      SingletonSecretProviderWrapper.useAsDelegate("no.such.Provider");
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("SecretProvider initialization problem"));
      assertTrue(e.getMessage(), e.getMessage().contains("(currently set to \"no.such.Provider\")"));
    }
  }

  @Test
  public void consoleProviderRefusesWithoutConsoleAndWipesWhatItEncodes() {
    // Skipped when a console exists, where fetchSecret would prompt instead of throwing.
    assumeTrue(System.console() == null);
    try {
      new ConsoleFetchingSecretProvider().fetchSecret();
      fail();
    } catch (IllegalStateException e) {
      assertEquals("Couldn't access a Console instance to fetch the password from!", e.getMessage());
    }

    // The non-ASCII character checks that the bytes are UTF-8; afterwards the char array must be
    // all zeros.
    char[] secret = "p\u00e4ssword".toCharArray();
    assertArrayEquals("p\u00e4ssword".getBytes(UTF_8), ConsoleFetchingSecretProvider.toBytesAndWipe(secret));
    assertArrayEquals(new char[secret.length], secret);
  }
}
