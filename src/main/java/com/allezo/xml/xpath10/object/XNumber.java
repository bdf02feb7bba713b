/*
 * Wraps a double as an XPath number and converts it to Java values, booleans and XPath strings.
 * canConvertTo ranks Java target types so a caller can choose between extension functions, and
 * toValue(Class) performs the matching conversion. toStringValue(double) prints whole numbers as
 * integers, formats magnitudes of 2^53 or more through BigDecimal, and rewrites scientific output
 * from Double.toString into plain decimal digits.
 */
package com.allezo.xml.xpath10.object;

import java.math.BigDecimal;

public class XNumber extends XObject {
	
	public XNumber(double value) {
		value_ = value;
	}
	
	@Override
	public Object toValue() {
		return new Double(value_);
	}

	@Override
	public Object toValue(Class javaClass) {
		if (XObject.class.isAssignableFrom(javaClass)) {
			return this;
		}
		// The static helper returns null for every non-numeric class, so the boolean and string
		// branches are reached only then; Object.class is caught here and yields a Double.
		Object num = toNumberValue(value_, javaClass);
		if (num != null) {
			return num;
		} else if ((javaClass == Boolean.TYPE) || (javaClass == Boolean.class)) {
			return toBooleanValue() ? Boolean.TRUE : Boolean.FALSE;
		} else if (javaClass == String.class) {
			return toStringValue();
		} else {			
			return null;
		}
	}

	/**
	 * Plain Java narrowing casts are used, so 3.7 becomes Integer 3, NaN becomes 0, and for short
	 * or byte the value goes through int first, so 70000.0 becomes Short 4464.
	 */
	public static Object toNumberValue(double d, Class javaClass) {
		if ((javaClass == Double.TYPE) || (javaClass == Double.class) ||
			(javaClass == Object.class)) {
			return new Double(d);
		} else if ((javaClass == Integer.TYPE) || (javaClass == Integer.class)) {
			return new Integer((int)d);
		} else if ((javaClass == Float.TYPE) || (javaClass == Float.class)) {
			return new Float((float)d);
		} else if ((javaClass == Long.TYPE) || (javaClass == Long.class)) {
			return new Long((long)d);
		} else if ((javaClass == Short.TYPE) || (javaClass == Short.class)) {
			return new Short((short)d);
		} else if ((javaClass == Character.TYPE) || (javaClass == Character.class)) {
			return new Character((char)d);
		} else if ((javaClass == Byte.TYPE) || (javaClass == Byte.class)) {
			return new Byte((byte)d);
		} else {
			return null;
		}
	}

	@Override
	public int canConvertTo(Class javaClass) {
		// A larger result means a better match; each primitive outranks its wrapper, wider numeric
		// types outrank narrower ones, and 0 means no conversion.
		if (XObject.class.isAssignableFrom(javaClass)) {
			return 19;
		} else if (javaClass == Double.TYPE) {
			return 18;
		} else if (javaClass == Double.class) {
			return 17;
		} else if (javaClass == Float.TYPE) {
			return 16;
		} else if (javaClass == Float.class) {
			return 15;
		} else if (javaClass == Long.TYPE) {
			return 14;
		} else if (javaClass == Long.class) {
			return 13;
		} else if (javaClass == Integer.TYPE) {
			return 12;
		} else if (javaClass == Integer.class) {
			return 11;
		} else if (javaClass == Short.TYPE) {
			return 10;
		} else if (javaClass == Short.class) {
			return 9;
		} else if (javaClass == Character.TYPE) {
			return 8;
		} else if (javaClass == Character.class) {
			return 7;
		} else if (javaClass == Byte.TYPE) {
			return 6;
		} else if (javaClass == Byte.class) {
			return 5;
		} else if (javaClass == Boolean.TYPE) {
			return 4;
		} else if (javaClass == Boolean.class) {
			return 3;
		} else if (javaClass == String.class) {
			return 2;
		} else if (javaClass == Object.class) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public int getType() {
		return XObject.TYPE_NUMBER;
	}

	@Override
	public boolean toBooleanValue() {
		return toBooleanValue(value_);
	}
	
	/**
	 * Both zeros and NaN are false; everything else, infinities included, is true.
	 */
	public static boolean toBooleanValue(double value) {
		return (value != 0) && ! Double.isNaN(value);
	}

	@Override
	public double toNumberValue() {
		return value_;
	}

	@Override
	public String toStringValue() {
		return toStringValue(value_);
	}
	
	/**
	 * Values 0 to 10 come from the table, and every other value, negatives included, goes through
	 * Integer.toString.
	 */
	static public String toStringValue(int value) {
		if ((value < 0) || (value > 10)) {
			return Integer.toString(value);
		} else {
			return SIMPLE_NUMBERS[value];
		}		
	}

	static public String toStringValue(double value) {
		
		// large numbers need to be handled separately
		
		if (! Double.isInfinite(value)) {
			// BigDecimal(double) has scale 0 here, so it prints every digit with no exponent, e.g.
			// 1e16 gives "10000000000000000"; NaN fails both tests and continues.
			if ((value >= THRESHOLD) || (-value) >= THRESHOLD) {
				BigDecimal d = new BigDecimal(value);
				return d.toString();
			}
		}

		// Whole numbers are printed as integers; otherwise Double.toString()
		// is used, a trailing ".0" is removed and scientific notation is
		// rewritten in plain decimal form.

		int ivalue = (int) value;
		// -0.0 casts to 0 and prints "0", while NaN and the infinities fail this test and reach
		// Double.toString.
		if (ivalue == value)
			return toStringValue(ivalue);

		String vStr = Double.toString(value);
		int len = vStr.length();
		if ((vStr.charAt(len - 2) == '.') && (vStr.charAt(len - 1) == '0')) {
			vStr = vStr.substring(0, len - 2);
			if (vStr.equals("-0")) vStr = "0";
			return vStr;
		}

		// Traced for 1.5E-4: phase 3, exp -4, len 1, the last branch gives "0." plus three zeros
		// plus "15", i.e. "0.00015".
		int phase = vStr.indexOf('E');
		if (phase < 0)
			return vStr; // not in scientific notation

		StringBuffer xVStr = new StringBuffer(len);

		// scientific notation present:
		int exp = Integer.parseInt(vStr.substring(phase + 1));

		// The sign is moved into the output and phase shifted, so the indexing below sees "d.ddd"
		// starting at index 0.
		if (vStr.charAt(0) == '-') {
			xVStr.append('-');
			vStr = vStr.substring(1);
			phase--;
		}

		// len becomes the number of mantissa digits after the point; for 3e9, "3.0E9" gives len 1
		// and exp 9, so the first branch gives "3", "0" and eight zeros.
		len = phase - 2;

		if (exp >= len) {
			xVStr.append(vStr.charAt(0));
			xVStr.append(vStr.substring(2, phase));
			appendZeros(xVStr, exp - len);
		} else if (exp > 0) {
			xVStr.append(vStr.charAt(0));
			xVStr.append(vStr.substring(2, 2 + exp));
			xVStr.append('.');
			xVStr.append(vStr.substring(2 + exp, phase));
		} else {
			xVStr.append("0.");
			appendZeros(xVStr, -1 - exp);
			xVStr.append(vStr.charAt(0));
			// A bare ".0" fraction is dropped, so "1.0E-5" becomes "0.00001" rather than
			// "0.000010".
			if ((phase != 3) || (vStr.charAt(2) != '0'))
				xVStr.append(vStr.substring(2, phase));
		}
		return xVStr.toString();

	}

	// fast check for the common case
	
	private static String[] SIMPLE_NUMBERS = {
			"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"
	};

	// numbers at or beyond this magnitude are formatted via BigDecimal
	private static final double THRESHOLD = 9007199254740992e0; // 2 ^ 53

	private static void appendZeros(StringBuffer t, int dif) {
		for (int i = 0; i < dif; i++)
			t.append('0');
	}

	@Override
	public boolean compare(Equality equality, String value) {
		// we interpret the string as a number
		return equality.compare(value_, XString.toNumberValue(value));
	}

	@Override
	public int hashCode() {
		// Zero is normalized so 0.0 and -0.0, which equals treats as equal through ==, produce the
		// same hash.
		long bits = Double.doubleToLongBits(value_ == 0 ? 0.0 : value_);
		return (int)(bits ^ (bits >> 32));
	}
	
	@Override
	public boolean equals(Object obj) {
		// Because == is used, an XNumber holding NaN never equals any XNumber, itself included.
		if ((obj != null) && (obj instanceof XNumber)) {
			return value_ == ((XNumber)obj).value_;
		} else {
			return false;
		}
	}
	
	private double value_;

}
