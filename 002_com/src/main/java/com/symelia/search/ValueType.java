package com.symelia.search;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;

/**
 * The kinds of attribute value, and how each is written to and read back from a Lucene document.
 * Strings are kept as terms (with a lower-case copy for ILIKE), floats and doubles as doubles, all
 * others as longs (booleans 0/1, characters by code, dates by time, enums by ordinal).
 */
enum ValueType {
  /**
   * The static block pairs the classes array with values() by position, so the first eleven
   * constants must keep the array's order; ENUM, last, has no map entry.
   */
  BOOLEAN, BYTE, CHAR, SHORT, INT, LONG, FLOAT, DOUBLE, DATE, SQL_DATE, STRING, ENUM;

  /** Prefix of the field holding the lower-case copy of a string attribute. */
  static final String LOWER_CASE_PREFIX = "__TC_LC_";

  private static final Map<Class<?>, ValueType> BY_CLASS = new HashMap<Class<?>, ValueType>();

  static {
    Class<?>[] classes = {Boolean.class, Byte.class, Character.class, Short.class, Integer.class, Long.class, Float.class,
        Double.class, Date.class, java.sql.Date.class, String.class};
    for (int i = 0; i < classes.length; i++) {
      BY_CLASS.put(classes[i], values()[i]);
    }
  }

  static ValueType of(Class<?> c) throws IndexException {
    // Checked before the map because every enum is its own class and cannot be listed there.
    if (Enum.class.isAssignableFrom(c)) {
      return ENUM;
    }
    ValueType type = BY_CLASS.get(c);
    if (type == null) {
      throw new IndexException("Unsupported attribute type " + c.getName());
    }
    return type;
  }

  boolean isNumeric() {
    // True for BYTE, SHORT, INT, LONG, FLOAT and DOUBLE.
    return this != BOOLEAN && this != CHAR && this != DATE && this != SQL_DATE && this != STRING && this != ENUM;
  }

  void addTo(Document doc, String name, Object value) throws IndexException {
    if (this == STRING) {
      String s = (String) value;
      doc.add(new StringField(name, s, Store.YES));
      // Unstored lower-case copy used by ILIKE; Locale.ROOT keeps lower-casing independent of the
      // default locale.
      doc.add(new StringField(LOWER_CASE_PREFIX + name, s.toLowerCase(Locale.ROOT), Store.NO));
    } else if (this == FLOAT || this == DOUBLE) {
      // Floats are widened to double, so FLOAT ranges compare as doubles.
      doc.add(new DoubleField(name, toDouble(value), Store.YES));
    } else {
      // Example: 'A' is stored as 65, true as 1 and a Date as its millisecond time.
      doc.add(new LongField(name, toLong(value), Store.YES));
    }
  }

  Object read(IndexableField field, String enumClass) throws IndexException {
    if (this == STRING) {
      return field.stringValue();
    }
    Number n = field.numericValue();
    // Narrowed by cast: a stored 300 read as BYTE gives 44.
    long l = n.longValue();
    switch (this) {
      case FLOAT: return n.floatValue();
      case DOUBLE: return n.doubleValue();
      case BOOLEAN: return l != 0;
      case BYTE: return (byte) l;
      case CHAR: return (char) l;
      case SHORT: return (short) l;
      case INT: return (int) l;
      case DATE: return new Date(l);
      case SQL_DATE: return new java.sql.Date(l);
      // The stored ordinal indexes the constants of the class named by enumClass.
      case ENUM: return enumConstant(enumClass, (int) l);
      default: return l;
    }
  }

  Query term(String name, Object value) throws IndexException {
    if (this == STRING) {
      return new TermQuery(new Term(name, toStringValue(value)));
    }
    // Numeric fields are matched by range, so equality becomes [v, v]: INT 5 gives the range 5 to
    // 5, inclusive at both ends.
    return range(name, value, value, true, true);
  }

  /**
   * A null bound leaves that end open.
   */
  Query range(String name, Object low, Object high, boolean lowInclusive, boolean highInclusive) throws IndexException {
    if (this == STRING) {
      // String bounds compare as terms, so "10" sorts before "9".
      return TermRangeQuery.newStringRange(name, low == null ? null : toStringValue(low),
          high == null ? null : toStringValue(high), lowInclusive, highInclusive);
    } else if (this == FLOAT || this == DOUBLE) {
      return NumericRangeQuery.newDoubleRange(name, low == null ? null : toDouble(low),
          high == null ? null : toDouble(high), lowInclusive, highInclusive);
    }
    // Bounds use the same conversion as addTo: a Date bound becomes its millisecond time and an
    // enum its ordinal.
    return NumericRangeQuery.newLongRange(name, low == null ? null : toLong(low),
        high == null ? null : toLong(high), lowInclusive, highInclusive);
  }

  private static String toStringValue(Object value) throws IndexException {
    if (value instanceof String) {
      return (String) value;
    }
    throw new IndexException("Not a string value: " + value);
  }

  private static double toDouble(Object value) throws IndexException {
    if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }
    throw new IndexException("Not a number: " + value);
  }

  private static long toLong(Object value) throws IndexException {
    if (value instanceof Number) {
      return ((Number) value).longValue();
    } else if (value instanceof Boolean) {
      return ((Boolean) value) ? 1 : 0;
    } else if (value instanceof Character) {
      return (Character) value;
    } else if (value instanceof Date) {
      return ((Date) value).getTime();
    } else if (value instanceof Enum) {
      // Stored by ordinal, so ranges on an enum follow its declaration order.
      return ((Enum<?>) value).ordinal();
    }
    throw new IndexException("Value of unsupported type: " + value);
  }

  private static Object enumConstant(String className, int ordinal) throws IndexException {
    // Uses the thread's context class loader, falling back to this class's loader when none is
    // set.
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    try {
      return Class.forName(className, false, loader != null ? loader : ValueType.class.getClassLoader())
          .getEnumConstants()[ordinal];
    } catch (ClassNotFoundException e) {
      throw new IndexException("Enum class of an attribute not found", e);
    }
  }
}
