package com.allezo.xml.xpath10.object;

/**
 * Only TRUE and FALSE exist, because the constructor is private. Obtain instances through
 * getBoolean.
 */
public class XBoolean extends XObject {

  public static final XBoolean TRUE = new XBoolean(true);
  public static final XBoolean FALSE = new XBoolean(false);

  public static XBoolean getBoolean(boolean value) {
    return value ? TRUE : FALSE;
  }

  private XBoolean(boolean value) {
    value_ = value;
  }

  public int getType() {
    return XObject.TYPE_BOOLEAN;
  }

  public Object toValue() {
    return value_ ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * Checks run in order: XObject, then boolean or Object, then String. Any other class is reached
   * through the number 1.0 or 0.0 and converted by XNumber.
   */
  public Object toValue(Class javaClass) {
    // Return this object if an XObject is requested
    if (XObject.class.isAssignableFrom(javaClass)) {
      return this;
    }

    // Return the result of toValue if we can
    if (javaClass == Boolean.TYPE ||
        javaClass == Boolean.class ||
        javaClass == Object.class) {
      return toValue();
    }

    // We can also convert to a string
    if (javaClass == String.class) {
      return toStringValue();
    }

    // Must be a number get it and request the number class convert it
    double number = toNumberValue();
    return XNumber.toNumberValue(number, javaClass);
  }

  /**
   * Scores how well this value fits a Java class. The exact XObject match scores 6, numeric
   * classes score lower, and 0 means no conversion is offered.
   */
  public int canConvertTo(Class javaClass) {
    // Can convert to an XObject
    if (XObject.class.isAssignableFrom(javaClass)) {
      return 6;
    }
    // Can losslessly convert to the java type
    if (javaClass == Boolean.TYPE) {
      return 5;
    }

    // Can we convert to another type without losing precision (or convertible type)
    if (javaClass == Boolean.class) {
      return 4;
    }

    // Can we always convert to an object
    if (javaClass == Object.class) {
      return 3;
    }

    // If we can obtain a double we can convert to any java numeral value
    if (javaClass == Double.TYPE ||
        javaClass == Float.TYPE ||
        javaClass == Long.TYPE ||
        javaClass == Integer.TYPE ||
        javaClass == Short.TYPE ||
        javaClass == Byte.TYPE) {
      return 2;
    }

    // Maybe we can convert to a java number
    if (Number.class.isAssignableFrom(javaClass)) {
      return 1;
    }

    return 0;
  }

  public boolean toBooleanValue() {
    return value_;
  }

  public double toNumberValue() {
    // true maps to 1.0 and false to 0.0.
    return value_ ? +1.0 : 0.0;
  }

  public static double toNumberValue(boolean b) {
    return b ? +1.0 : 0.0;
  }

  public String toStringValue() {
    return toStringValue(value_);
  }

  public static String toStringValue(boolean b) {
    return b ? "true" : "false";
  }

  /**
   * The string is first reduced to a boolean by XString's rules, then compared.
   */
  public boolean compare(Equality equality, String str) {
    return equality.compare(value_, XString.toBooleanValue(str));
  }

  /**
   * -0.0 also counts as false, since -0.0 == 0.0 in Java.
   */
  public boolean compare(Equality equality, double d) {
    // A number is true unless it is zero or NaN
    return equality.compare(value_, d != 0.0 && !Double.isNaN(d));
  }

  public boolean equals(Object o) {
    if (o == null || !(o instanceof XBoolean)) {
      return false;
    }
    return value_ == ((XBoolean) o).value_;
  }

  private boolean value_;
}
