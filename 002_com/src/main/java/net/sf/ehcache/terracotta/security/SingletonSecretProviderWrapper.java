package net.sf.ehcache.terracotta.security;

import java.util.concurrent.atomic.AtomicReference;

import org.quarorio.toolkit.SecretProvider;

/**
 * Turns an initialization provided SecretProvider instance into a singleton
 *
 * It instantiates an implementation of the SecretProvider interface and delegates calls to it
 *
 */
public class SingletonSecretProviderWrapper implements SecretProvider {

  /**
   * Static, so one delegate is shared by every wrapper instance in the class loader; a later call
   * replaces it.
   */
  private static final AtomicReference<SecretProvider> delegate = new AtomicReference<SecretProvider>();

  public static void useAsDelegate(String secretProviderClassname) {
    Class clazz = null;
    // The context loader is tried first so application-supplied providers resolve; failures fall
    // back to this class's own loader.
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader != null) {
      try {
        clazz = loader.loadClass(secretProviderClassname);
      } catch (ClassNotFoundException e) {
        // clazz stays null; try loading it from the same class loader as this class
      }
    }
    try {
      if (clazz == null) {
        clazz = SingletonSecretProviderWrapper.class.getClassLoader().loadClass(secretProviderClassname);
      }
      // Needs a public no-arg constructor; any reflection or cast failure becomes the
      // IllegalArgumentException below.
      delegate.set((SecretProvider) clazz.newInstance());
    } catch (Exception e) {
      throw new IllegalArgumentException(String.format(
              "SecretProvider initialization problem: Check the value of property \"%s\" (currently set to \"%s\"), the class it matches or your classpath",
              "com.terracotta.express.SecretProvider", secretProviderClassname), e);
    }
    // The secret is fetched eagerly here, so the wrapper's own fetchSecret has nothing left to do.
    delegate.get().fetchSecret();
  }

  @Override
  public void fetchSecret() {
    // do nothing
  }

  @Override
  public byte[] getSecret() {
    // Throws NullPointerException if useAsDelegate has not yet succeeded.
    return delegate.get().getSecret();
  }

}
