package com.allezo.xml.xpath10.object;

import com.allezo.xml.xpath10.XPathException;

import java.io.PrintWriter;

/**
 * Base of XPath values. Type codes serve as array indexes and in Math.min, so their numeric order
 * matters.
 */
abstract public class XObject {

	public static final int TYPE_BOOLEAN = 0;

	public static final int TYPE_NUMBER = 1;

	public static final int TYPE_STRING = 2;

	public static final int TYPE_NODESET = 3;

	public static final int TYPE_VARIABLE = 4;
	
	/**
	 * Count of type codes, one more than the highest.
	 */
	public static final int TYPES = TYPE_VARIABLE + 1;
	
	/**
	 * Indexed by type code, so the order must follow the TYPE_ constants; an unknown code throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] TYPE_NAMES = {
		"boolean", "number", "string", "node-set", "variable"
	};

	abstract public int getType();

	public final String getTypeName() {
		return TYPE_NAMES[getType()];
	}

	public static String getTypeName(int type) {
		return TYPE_NAMES[type];
	}
	
	/**
	 * Converts this object to a Java value.
	 * This is used for converting the value into an object of a specific
	 * type.
	 * @return this object as the corresponding Java value
	 */
	abstract public Object toValue();
	
	/**
	 * Converts this object to the given Java class.
	 * This is used for converting the value into an object of a specific
	 * type.
	 * @param cls the class the object should be converted to
	 * @return this object as the corresponding Java value
	 */
	abstract public Object toValue(Class cls);
	
	/**
	 * Discovers how this object can be converted to a particular Java class.
	 * A larger number means a better match. This is used for providing
	 * data for choosing an extension function.
	 * @return the priority for converting this object to the class given
	 */
	abstract public int canConvertTo(Class cls);
	
	abstract public boolean toBooleanValue();
	
	abstract public double toNumberValue();
	
	abstract public String toStringValue();
	
	public XNodeSet toNodeSet() throws XPathException {
		// Types that do not override this cannot become node sets and throw.
		throw createNodeSetConvException(getType());
	}
	
	/**
	 * Converts this object to another XObject of the given type. 
	 * @param type the type the object should be converted to
	 * @return the correct type of object
	 */
	public XObject toXObject(int type) {
		// The same type returns this object, not a copy.
		if (type == getType()) {
			return this;
		}
		switch (type) {
		case XObject.TYPE_BOOLEAN:
			return XBoolean.getBoolean(toBooleanValue());
		case XObject.TYPE_NUMBER:
			return new XNumber(toNumberValue());
		case XObject.TYPE_STRING:
			return new XString(toStringValue());
		case XObject.TYPE_NODESET:
			return toNodeSet();
		default:
			// TYPE_VARIABLE and any unknown code land here.
			throw new XPathException("cannot convert to type '" + type + "'");
		}
	}
	
	abstract public boolean compare(Equality equality, String value);
	
	public boolean compare(Equality equality, boolean value) {
		return equality.compare(toBooleanValue(), value);
	}
	
	public boolean compare(Equality equality, double value) {
		return equality.compare(toNumberValue(), value);
	}
	
	public boolean compare(Relation relation, double value) {
		return relation.compare(toNumberValue(), value);
	}
	
	public boolean compare(Equality equality, XObject other) {
		// if the other is a node set, then the special comparison must be done
		// see section 3.4; we have to swap it around
		int otherType = other.getType();
		if (otherType == TYPE_NODESET) {
			// Equality is symmetric, so handing the pair to the node set's own comparison gives
			// the same result.
			return other.compare(equality, this);
		} else {
			// The lower code wins: a boolean on either side compares as booleans, otherwise a
			// number compares numerically, otherwise strings. For a number and a string, min(1, 2)
			// = 1, so both become numbers.
			int type = Math.min(getType(), otherType);
			switch (type) {
			case TYPE_NUMBER:
				return equality.compare(toNumberValue(), other.toNumberValue());			
			case TYPE_STRING:
				return equality.compare(toStringValue(), other.toStringValue());			
			default:
				return equality.compare(toBooleanValue(), other.toBooleanValue());			
			}
		}
	}
	
	public boolean compare(Relation relation, XObject other) {
		// if the other is a node set, then the special comparison must be done
		if (other.getType() == TYPE_NODESET) {
			// The relation is reversed because the operands swap: 3 < set becomes set > 3.
			return other.toNodeSet().compare(relation.getReverse(),
					/*the other is swapped here since the relation is swapped*/
					toNumberValue());
		} else {
			return relation.compare(toNumberValue(), other.toNumberValue());
		}
	}	
	
	@Override
	public int hashCode() {
		return toValue().hashCode();
	}


	@Override
	public boolean equals(Object obj) {
		// Equal only when both the types and the Java values match, so number 1 and string "1"
		// differ.
		if (obj instanceof XObject) {
			XObject other = (XObject)obj;
			return (getType() == other.getType()) &&
					toValue().equals(other.toValue());
		} else {
			return false;
		}
	}
	
	public static XPathException createNodeSetConvException(int type) {
		return new XPathException(
				"objects of type '" + getTypeName(type) +
				"' cannot be converted to a node set");
	}

	@Override
	public String toString() {
		return toStringValue();
	}
	
	public void dump(PrintWriter out) {
		out.print(toStringValue());
	}
}
