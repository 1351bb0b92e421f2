/*
 * Base of name/value pairs; createNVPair always returns a private subclass that holds the value as
 * given. equals accepts any NVPair, comparing name and value null-safely, and hashCode combines
 * the same two.
 */
package com.symelia.search;

/**
 * Base of the name/value pairs; {@link #createNVPair} makes the pair for any attribute value.
 */
public abstract class AbstractNVPair implements NVPair {

  private final String name;

  protected AbstractNVPair(String name) {
    this.name = name;
  }

  /**
   * Returns a pair holding the value as given.
   */
  public static NVPair createNVPair(String name, Object value) {
    return new ObjectNVPair(name, value);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    // Any NVPair implementation can be equal to this one, as long as its name and value are equal.
    if (!(o instanceof NVPair)) {
      return false;
    }
    NVPair other = (NVPair) o;
    return eq(name, other.getName()) && eq(getObjectValue(), other.getObjectValue());
  }

  @Override
  public int hashCode() {
    Object value = getObjectValue();
    // Example: name "a" with value 1 gives 97 * 31 + 1 = 3008.
    return (name == null ? 0 : name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
  }

  @Override
  public String toString() {
    return name + "=" + getObjectValue();
  }

  /**
   * Null-safe equality: two nulls are equal, and a null never equals a non-null.
   */
  private static boolean eq(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  private static final class ObjectNVPair extends AbstractNVPair {
    private final Object value;

    ObjectNVPair(String name, Object value) {
      super(name);
      this.value = value;
    }

    @Override
    public Object getObjectValue() {
      return value;
    }
  }
}
