/*
 * Wraps a string as an XPath value and converts it to a boolean, a number, a single character or a
 * requested Java class. Number conversion scans the trimmed text once and accepts only an optional
 * minus sign, digits and at most one decimal point. It then builds the value from an exact integer
 * and an exact power of ten, and falls back to Double.valueOf when the digit count or the exponent
 * leaves the exact range. The parsed number is cached per instance. canConvertTo ranks the target
 * classes that toValue(Class) converts to.
 */
package com.allezo.xml.xpath10.object;

import com.allezo.xml.xpath10.XPathException;

public class XString extends XObject {
    /**
     * Every power of ten from 1e0 to 1e22 is exactly representable in a double, so multiplying or
     * dividing an exact integer by one entry rounds only once.
     */
    private static final double[] SMALL_10_POW = {
        1.0e0,  1.0e1,  1.0e2,  1.0e3,  1.0e4,  1.0e5,  1.0e6,  1.0e7,
        1.0e8,  1.0e9,  1.0e10, 1.0e11, 1.0e12, 1.0e13, 1.0e14, 1.0e15,
        1.0e16, 1.0e17, 1.0e18, 1.0e19, 1.0e20, 1.0e21, 1.0e22
    };

    /**
     * Any integer of up to 15 decimal digits lies below 2^53, so it converts to a double without
     * loss.
     */
    private static final int MAX_DECIMAL_DIGITS = 15;
    /**
     * Nine digits, at most 999,999,999, always fit in an int, so parseLong accumulates that many
     * digits in int arithmetic before switching to long.
     */
    private static final int INT_DECIMAL_DIGITS = 9;


    private static final int MAX_SMALL_10 = SMALL_10_POW.length-1;

    private String value_;
    private double doubleValue_;
    /**
     * A separate flag is needed because NaN is a legitimate cached result and cannot mark the
     * value as unset, since NaN never equals itself.
     */
    private boolean doubleCalculated_;

    public XString(String value) {
        value_ = value;
    }

    public int getType() {
        return XObject.TYPE_STRING;
    }

    public Object toValue() {
        return value_;
    }

    /**
     * Any class that no earlier check matches goes to XNumber.toNumberValue with the parsed
     * number, so a string such as "abc" passes NaN there.
     */
    public Object toValue(Class javaClass) {
        if (XObject.class.isAssignableFrom(javaClass)) {
            return this;
        }

        if (javaClass == String.class  ||  javaClass == Object.class) {
            return value_;
        }

        if (javaClass == char.class  ||  javaClass == Character.class) {
            return toCharacterValue(value_);
        }

        if (javaClass == boolean.class  ||  javaClass == Boolean.class) {
            return toBooleanValue() ? Boolean.TRUE : Boolean.FALSE;
        }

        return XNumber.toNumberValue(toNumberValue(), javaClass);
    }

    //
    // ranks how well this string converts to the given class;
    // a higher value is a better match
    //
    public int canConvertTo(Class javaClass) {
        if (XObject.class.isAssignableFrom(javaClass)) {
            return 9;
        }

        if (javaClass == String.class) {
            return 8;
        }

        if (javaClass == Object.class) {
            return 7;
        }

        if (javaClass == char.class) {
            return 6;
        }

        if (javaClass == Character.class) {
            return 5;
        }

        // All primitive numeric targets share one rank, which sits above boxed Number subclasses.
        if (javaClass == double.class
            || javaClass == float.class
            || javaClass == long.class
            || javaClass == int.class
            || javaClass == short.class
            || javaClass == byte.class) {
            return 4;
        }

        if (Number.class.isAssignableFrom(javaClass)) {
            return 3;
        }

        if (javaClass == boolean.class) {
            return 2;
        }

        if (javaClass == Boolean.class) {
            return 1;
        }

        return 0;
    }


    /**
     * Only a one-character string converts; "" or "ab" throws XPathException.
     */
    public static Character toCharacterValue(String value)
        throws XPathException {

        if (value.length() == 1) {
            return new Character(value.charAt(0));
        }

        throw new XPathException("cannot convert string '"+value+"' to a character");
    }

    public boolean toBooleanValue() {
        return toBooleanValue(value_);
    }

    public static boolean toBooleanValue(String s) {
        // Null and "" are false; any other string, even "false" or " ", is true.
        return s != null  &&  s.length() > 0;
    }

    public double toNumberValue() {
        // value_ is assigned only in the constructor, so the cached parse stays valid for the life
        // of the object.
        if (!doubleCalculated_) {
            doubleValue_ = toNumberValue(value_);
            doubleCalculated_ = true;
        }
        return doubleValue_;
    }

    public static double toNumberValue(String in) {

        in = in.trim();
        int length = in.length();

        //
        // return immediately if it's the empty string
        //
        if (length == 0) {
            return Double.NaN;
        }

        //
        // check for optional whitespace followed by an optional minus sign
        // followed by a non-empty string of digits optionally containing a
        // single decimal point, followed by optional whitespace
        //
        char c;

        //
        // leading whitespace
        //
        int i = 0;
        // The trim removed every character at or below ' ' from both ends, so this loop stops at
        // index 0 and leaves c holding the first character for the sign check.
        while ((c = in.charAt(i)) <= ' '){
            ++i;
        }
        int firstPos = i;

        //
        // trailing whitespace
        //
        int lastPos = length;

        // nLeadZero counts zeros before the first nonzero digit, including zeros after the point
        // ("0.005" gives 3). nTrailZero counts zeros after the latest nonzero digit and is folded
        // into nDigits when another nonzero digit follows ("1050" ends with nDigits 3, nTrailZero
        // 1).
        int nLeadZero  = 0;
        int nTrailZero = 0;
        int nDigits    = 0;
        int firstDigit = -1;
        int lastDigit  = -1;
        int decPoint   = 0;
        int decExponent= 0;
        boolean isNegative    = false;
        boolean signSeen      = false;
        boolean decPointSeen  = false;

        //
        // leading minus
        //
        if (c == '-'){
            signSeen = isNegative = true;
            ++i;
        }    
        for (; i < length; ++i){
            switch (c = in.charAt(i)){
                case '.':
                    // A second decimal point makes the whole string NaN.
                    if (decPointSeen){
                        return Double.NaN;
                    }
                    if (i == firstDigit){
                        ++firstDigit;
                    }
                    decPointSeen = true;
                    decPoint = i;
                    break;
                case '0':
                    if (nDigits > 0){
                        ++nTrailZero;
                    }
                    else{
                        ++nLeadZero;
                    }
                    break;

                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    ++nDigits;
                    if (firstDigit == -1){
                        firstDigit = i;
                    }
                    lastDigit = i;
                    if (nTrailZero > 0){
                        nDigits += nTrailZero;
                        nTrailZero = 0;
                    }
                    break;

                // Any other character above ' ', such as '+', 'e' or a letter, gives NaN.
                // Whitespace is accepted only when nothing but whitespace follows it, so "1 2" is
                // NaN.
                default:
                    lastPos = i;
                    if (c > ' '){
                        return Double.NaN;
                    }
                    while (++i < length){
                        if (in.charAt(i) > ' '){
                            return Double.NaN;
                        }
                    }
                    break;
            }
        }

        if (firstPos == lastPos){
            return Double.NaN;
        }
        // Only zeros and a point were seen: "-0.0" gives -0.0, while ".", "-" or "-." give NaN.
        if (nDigits == 0){
            if (nLeadZero + nTrailZero == 0){
                return Double.NaN;
            }
            else {
                return isNegative ? -0.0 : 0.0;
            }
        }
        // More than 15 significant digits cannot be held exactly in the long-to-double step, so
        // the standard parser handles them.
        if (nDigits > MAX_DECIMAL_DIGITS){
            return parseOldStyle(in);
        }

        // decExponent is the power of ten for which the value equals 0.d1d2... times
        // 10^decExponent. For "-3.5", decPoint is 2 and the sign shifts it by one, giving 1. For
        // "0.005" it is 1 - 3 = -2. For "1200", with no point, it is 2 + 2 = 4.
        if (decPointSeen){
            decExponent = decPoint - nLeadZero;
            if (signSeen){
                --decExponent;
            }
        }
        else{
            decExponent = nDigits + nTrailZero;
        }

        int    lDigits  = Math.min(nDigits, MAX_DECIMAL_DIGITS+1);
        // For "12.5", lValue is 125 and exponent is 2 - 3 = -1, so the result is 125 / 10 = 12.5.
        int    exponent = decExponent - lDigits;
        long   lValue   = parseLong(in, nDigits, lDigits, firstDigit, lastDigit, decPoint);
        double dValue   = (double)lValue;
        if (exponent == 0){
            return (isNegative ? -dValue : dValue);
        }
        else if (exponent >= 0){
            if (exponent <= MAX_SMALL_10){
                double rValue = dValue * SMALL_10_POW[exponent];
                return (isNegative ? -rValue : rValue);
            }
            else{
                // slop moves as many extra powers of ten into dValue as keep it within 15 digits,
                // which is still exact. For "5" followed by 30 zeros: lDigits 1, exponent 30, slop
                // 14, giving 5e14 times 1e16.
                int slop = MAX_DECIMAL_DIGITS - lDigits;
                if (exponent <= MAX_SMALL_10 + slop){
                    dValue *= SMALL_10_POW[slop];
                    double rValue = dValue * SMALL_10_POW[exponent - slop];
                    return (isNegative ? -rValue : rValue);
                }
            }
        }
        else /* (exponent < 0) */ {
            if (exponent >= -MAX_SMALL_10){
                double rValue = dValue / SMALL_10_POW[-exponent];
                return (isNegative ? -rValue : rValue);
            }
        }
        // Exponents beyond these ranges, for example "0." followed by 29 zeros and a "1", reach
        // Double.valueOf.
        return parseOldStyle(in);
    }

    /**
     * Reads lDigits digit characters starting at firstDigit and steps over the decimal point. For
     * "12.5" with lDigits 3, it reads 1 and 2, skips '.', reads 5 and returns 125.
     */
    private static long parseLong(String in, int nDigits, int lDigits, int firstDigit, int lastDigit, int decPoint){
        //
        // parse off as large an integer as we can
        //
        int iDigits = Math.min(lDigits, INT_DECIMAL_DIGITS);
        int  iValue = (int)(in.charAt(firstDigit) - '0');
        int  i      = firstDigit+1;
        int  count  = 1;
        while(count < iDigits){
            if (i == decPoint){
                ++i;
            }
            iValue = (iValue * 10) + (int)(in.charAt(i++) - '0');
            ++count;
        }
        //
        // parse off remaining digits as a long
        //
        long lValue = (long)iValue;
        while(count < lDigits){
            if (i == decPoint){
                ++i;
            }
            lValue = (lValue * 10L) + (long)(in.charAt(i++) - '0');
            ++count;
        }
        return lValue;
    }


    private static double parseOldStyle(String s){
        try {
            // Any exception from Double.valueOf turns into NaN.
            return Double.valueOf(s).doubleValue();
        }
        catch(Exception e) {
            return Double.NaN;
        }
    }

    public String toStringValue() {
        return value_;
    }

    public String toString() {
        return "'" + value_ + "'";
    }

    public boolean compare(Equality equality, String value) {
        // Compares the raw string as given, not its parsed number.
        return (equality.compare(toStringValue(), value));
    }
}
