/*
 * Wraps an arbitrary Java value returned by an extension so it can stand as an XPath object. It
 * reports number type for a wrapped Number and string type otherwise, and converts through the
 * value's string form. It also scores how well it converts to a Java parameter type for
 * JavaExtensionHandler's overload matching.
 */
package com.allezo.xml.xslt11.extension;

import com.allezo.xml.xpath10.object.Equality;
import com.allezo.xml.xpath10.object.XNumber;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.object.XString;
import com.allezo.xml.xslt11.XsltException;

/**
 *
 * @exclude
 */
public class XExternalObject extends XObject {

  private Object value_;

  public XExternalObject(Object value) {
    value_ = value;
  }

  public int getType() {
    return (value_ instanceof Number ? XObject.TYPE_NUMBER : XObject.TYPE_STRING);
  }

  public Object toValue() {
    return value_;
  }

  public Object toValue(Class javaClass) {

    // A null value converts to null for every target type.
    if (value_ == null) {
      return null;
    }

    if (javaClass.isAssignableFrom(value_.getClass())) {
      return value_;
    }

    if (javaClass == String.class) {
      return toStringValue();
    }
    if (javaClass == char.class || javaClass == Character.class) {
      return XString.toCharacterValue(toStringValue());
    }
    // Every other type goes through the number parsed from the string form, e.g. a wrapped Integer
    // 42 requested as int reads as 42.0 before XNumber converts it.
    return XNumber.toNumberValue(toNumberValue(), javaClass);

  } // toValue(Class)

  public int canConvertTo(Class javaClass) {

      // Higher scores are preferred: 5 for null or an assignable value, 4 char, 3 Character, 2 a
      // primitive number, 1 a Number class, 0 otherwise (boolean included), which matching never
      // accepts.
      if (value_ == null || javaClass.isAssignableFrom(value_.getClass())) {
        return 5;
      }

      if (javaClass == char.class) {
        return 4;
      }

      if (javaClass == Character.class) {
        return 3;
      }

      if (javaClass == double.class || 
          javaClass == float.class  ||
          javaClass == long.class   ||
          javaClass == int.class    ||
          javaClass == short.class  ||
          javaClass == byte.class) {
        return 2;
      }

      if (Number.class.isAssignableFrom(javaClass)) {
        return 1;
      }
      return 0;
  } // canConvertTo


  public boolean toBooleanValue() throws XsltException {
    throw new XsltException("cannot convert to type 'boolean'");
  }

  public double toNumberValue() {
    return XString.toNumberValue(toStringValue());
  }

  public String toStringValue() {
    return (value_ == null ? "" : value_.toString());
  }

  public boolean compare(Equality equality, String s) {
    // Number-typed values compare numerically against s parsed as a number; all others compare as
    // strings.
    return (getType() == XObject.TYPE_STRING ? equality.compare(toStringValue(), s)
                           : equality.compare(toNumberValue(), XString.toNumberValue(s)));
  }
}
