package com.allezo.xml.xpath10.object;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathException;

import java.io.PrintWriter;

/**
 * Base of all node-set values. Subclasses supply size() and getNode(); every scalar conversion
 * goes through the string value of the first node, or of each node for comparisons.
 */
public abstract class XNodeSet extends XObject {
	
	/** Indicates the nodes must be kept in the order required by XPath. */
	 public static final int ORDER_ORDERED = 0;
	
	/** Indicates the ordering is undefined. */
	public static final int ORDER_UNORDERED = 1;
	
	/** Only the number of nodes is significant; the contents are not defined. */
	public static final int ORDER_COUNTED = 2;
	
	/** Only the sum of the node's string values is significant. */
	public static final int ORDER_SUMMARIZED = 3;
	
	/** 
	 * If there is only one node in the set, then the actual nature
	 * if the ordering is not important since only one node can
	 * appear in any order. This makes "ordering" irrelevant.
	 * Otherwise, the ordering must conform to that required by XPath.
	 */
	public static final int ORDER_CONVERTIBLE = 4;

	@Override
	public int getType() {
		return TYPE_NODESET;
	}
	
	/**
	 * Determines the ordering of this node set.
	 * @return one of the <code>ORDER_*</code> constants.
	 * @see #isOrdered()
	 */	
	public int getOrdering() {
		// in general we don't know how this is ordered so we play it safe
		return ORDER_ORDERED;
	}
	
	/**
	 * Returns <code>true</> if this set of nodes must be treated as a
	 * properly ordered nodeset (e.g. as nodesets normally appear in Xpath).
	 * This method is more efficient than checking the ordering since some
	 * optimizations also can treat nodesets with one node as ordered.
	 * @return <code>true</> if the ordering should be maintained.
	 */
	public boolean isOrdered() {
		return isOrdered(getOrdering());
	}
	
	/**
	 * Returns <code>true</code> if treatment as ordered is required.
	 * @param ordering one of the <code>ORDER_*</code> constants
	 * @return <code>true</code> for ordered or convertible orderings
	 */
	public static boolean isOrdered(int ordering) {
		// CONVERTIBLE counts as ordered; every other code, including UNORDERED, COUNTED and
		// SUMMARIZED, returns false.
		return (ordering == ORDER_CONVERTIBLE) || (ordering == ORDER_ORDERED);
	}

	@Override
	public Object toValue() {
		return this;
	}

	@Override
	public int canConvertTo(Class javaClass) {
		// Higher numbers are better matches and 0 means no conversion. The ranking prefers keeping
		// the set, then a single node, then its string, ahead of numbers and booleans.
		if (XObject.class.isAssignableFrom(javaClass)) {
			return 11;
		} else if (XNodeSet.class.isAssignableFrom(javaClass)) {
			return 10;
		} else if (XmlCursor.class.isAssignableFrom(javaClass)) {
			return 9;
		} else if (javaClass == String.class) {
			return 8;
		} else if (javaClass == Object.class) {
			return 7;
		} else if (javaClass == Character.TYPE) {
			return 6;
		} else if (javaClass == Character.class) {
			return 5;
		} else if ((javaClass == Double.TYPE) || (javaClass == Float.TYPE) ||
				(javaClass == Long.TYPE) || (javaClass == Integer.TYPE) ||
				(javaClass == Short.TYPE) || (javaClass == Byte.TYPE)) {
			return 4;
		} else if (Number.class.isAssignableFrom(javaClass)) {
			return 3;
		} else if (javaClass == Boolean.TYPE) {
			return 2;
		} else if (javaClass == Boolean.class) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public Object toValue(Class javaClass) {
		if (XObject.class.isAssignableFrom(javaClass)) {
			return this;
		} else if (XmlCursor.class.isAssignableFrom(javaClass)) {
			// A node target takes the first node, so an empty set throws rather than returning
			// null.
			if (isEmpty()) throw new XPathException(
					"cannot convert an empty NodeSet to a Node");
			return getNode(0);
		} else if (javaClass == String.class) {
			return toStringValue();
		} else if ((javaClass == Character.TYPE) || (javaClass == Character.class)) {
			return XString.toCharacterValue(toStringValue());
		} else if ((javaClass == Boolean.TYPE) || (javaClass == Boolean.class)) {
			return toBooleanValue() ? Boolean.TRUE : Boolean.FALSE;
		} else {
			// Any other class goes through number conversion of the first node's string value,
			// which yields null for classes it does not handle.
			return XNumber.toNumberValue(toNumberValue(), javaClass);
		}
	}

	@Override
	public boolean toBooleanValue() {
		// A node set is true exactly when it holds at least one node.
		return ! isEmpty();
	}

	@Override
	public double toNumberValue() {
		return XString.toNumberValue(toStringValue());
	}
	
	/**
	 * Converts the node at the given index to a number.
	 * Subclasses may optimize and cache this; the nodes should not be modified.
	 * @param i the index of the node to convert
	 * @return the numeric value
	 */
	public double toNumberValue(int i) {
		return XString.toNumberValue(toStringValue(i));
	}

	@Override
	public String toStringValue() {
		// Only the first node counts; an empty set converts to the empty string.
		return isEmpty() ? "" : toStringValue(0);
	}

	/**
	 * Converts a single node to a string. This can be called instead of
	 * toStringValue(), which converts the first node, if the index of
	 * the node being examined is already known.
	 * @param i the index of the node to convert
	 * @return the string value
	 */
	public String toStringValue(int i) {
		return getNode(i).getNodeValue();		
	}
	
	@Override
	public XNodeSet toNodeSet() {
		return this;
	}
	
	/**
	 * Returns the number of nodes in this nodeset.
	 * @return the size of the set
	 */
	public abstract int size();
	
	/**
	 * Indicates whether the set is empty.
	 * This is more efficient than checking if <code>size() == 0</code>.
	 * @return <code>true</> if there are no nodes in the set
	 */
	public boolean isEmpty() {
		return size() == 0;
	}
	
	/**
	 * Gets the node at the given position within the set.
	 * The node returned should not be modified.
	 * @param index the index of the node required
	 * @return the node at that index
	 */
	public abstract XmlCursor getNode(int index);
	
	/**
	 * Computes the sum of the 'node values' of all the nodes in this nodeset.
	 * A subclass might implement an optimizer in which
	 * the strings are not stored or copied into memory at any point.
	 * @return the sum of all the nodes in this nodeset
	 */
	public double getNodeSum() {
		// An empty set sums to 0. Each node's string value is converted on its own and added.
		double sum = 0;
		int size = size();
		for (int i=0; i<size; i++) {
			sum += XString.toNumberValue(toStringValue(i));
		}
		return sum;
	}
	
	/**
	 * Finds the position of a node in this set.
	 * @param node the node to search for
	 * @return the index of the node, or -1 if it was not found
	 */
	public int indexOf(XmlCursor node) {
		int size = size();
		for (int i=0; i<size; i++) {
			// Matching uses XmlCursor.equals and returns the first hit, so a node present twice
			// reports its lower index.
			if (getNode(i).equals(node)) return i;
		}
		return -1;
	}
	
	/**
	 * Checks whether a specific node is in this set.
	 * @param node the node to look for
	 * @return <code>true</code> if the node was found.
	 */
	public boolean contains(XmlCursor node) {
		int size = size();
		for (int i=0; i<size; i++) {
			if (getNode(i).equals(node)) return true;
		}
		return false;
	}
	
	/**
	 * Checks whether a specific node value is in this set.
	 * @param value the value to check for
	 * @return <code>true</> if the value was present in any node
	 */
	public boolean contains(String value) {
		int size = size();
		for (int i=0; i<size; i++) {
			// Compares each node's own value, not toStringValue(i), so a subclass override of that
			// method is not consulted here.
			if (getNode(i).getNodeValue().equals(value)) return true;
		}
		return false;
	}
	
	private int docId_;
	private boolean docIdKnown_;
	
	int getDocId() {
		// Until an id is known, the first node's document id is fetched and cached;
		// an empty set keeps reporting 0.
		if (! docIdKnown_ && ! isEmpty()) {
			docId_ = getNode(0).getDocumentId();
			docIdKnown_ = true;
		}
		return docId_;
	}
	
	void setDocId(int docId) {
		docId_ = docId;
		docIdKnown_ = true;
	}
	
	void setMultiDocId() {
		// Marks the set as spanning several documents; getDocId() then reports 0.
		docId_ = 0;
		docIdKnown_ = true;
	}

	@Override
	public boolean compare(Equality equality, String value) {
		int size = size();
		for (int i=0; i<size; i++) {
			// True as soon as any single node satisfies the comparison; an empty set is always
			// false.
			if (equality.compare(toStringValue(i), value)) return true;
		}
		return false;
	}


	@Override
	public boolean compare(Equality equality, double value) {
		int size = size();
		for (int i=0; i<size; i++) {
			if (equality.compare(toNumberValue(i), value)) return true;
		}
		return false;
	}

	public boolean compare(Equality equality, XNodeSet nodes) {
		int len1 = size();
		int len2 = nodes.size();
		String[] values2 = new String[len2];
		// True if any pair of nodes, one from each set, satisfies the comparison; if either set is
		// empty the result is false.
		for (int n1 = 0; n1 < len1; n1++) {
			String value1 = toStringValue(n1);
			for (int n2 = 0; n2 < len2; n2++) {
				// The other set's string values are cached during the first outer pass so each is
				// converted once, not len1 times. This relies on pass n1 == 0 filling every n2
				// before any later pass reads them.
				if (n1 == 0) values2[n2] = nodes.toStringValue(n2);
				if (equality.compare(value1, values2[n2])) return true;
			}
		}
		return false;
	}

	@Override
	public boolean compare(Equality equality, XObject other) {
		switch (other.getType()) {
		case XObject.TYPE_BOOLEAN:
			// Against a boolean the set itself is converted, so only emptiness matters, not node
			// values.
			return compare(equality, other.toBooleanValue());
		case XObject.TYPE_NUMBER:
			return compare(equality, other.toNumberValue());
		case XObject.TYPE_STRING:
			return compare(equality, other.toStringValue());
		// toNodeSet() throws XPathException for types that do not override it.
		default:
			// any other type of object is convertible to a nodeset
			return compare(equality, other.toNodeSet());
		}
	}
	
	@Override
	public boolean compare(Relation relation, double value) {
		int size = size();
		for (int i = 0; i < size; i++) {
			if (relation.compare(toNumberValue(i), value)) return true;
		}
		return false;
	}

	public boolean compare(Relation relation, XNodeSet nodes) {
		int len1 = size();
		int len2 = nodes.size();
		double[] values2 = new double[len2];
		for (int n1 = 0; n1 < len1; n1++) {
			double value1 = toNumberValue(n1);
			for (int n2 = 0; n2 < len2; n2++) {
				// Same caching as the equality version, with numbers instead of strings.
				if (n1 == 0) values2[n2] = nodes.toNumberValue(n2);
				if (relation.compare(value1, values2[n2])) return true;
			}
		}
		return false;
	}

	@Override
	public boolean compare(Relation relation, XObject other) {
		// if the other is a node set, then the special comparison must be done
		if (other.getType() == TYPE_NODESET) {
			return compare(relation, other.toNodeSet());
		} else {
			// Any other type, including strings and booleans, is compared as a number against each
			// node.
			return compare(relation, other.toNumberValue());
		}
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append('{');
		for (int i=0; i<size(); i++) {
			if (i > 0) s.append(", ");
			s.append(getNode(i));
		}
		s.append('}');
		return s.toString();
	}
	
	@Override
	public void dump(PrintWriter out) {
		int size = size();
		
		// Output looks like nodeset2{1: a, 2: @b}. The size follows "nodeset" directly, and
		// entries are numbered from 1.
		out.print("nodeset");
		out.print(size);
		out.print("{");
		for (int i = 0; i < size; i++) {
			if (i > 0) out.print(", ");
			out.print(i+1);
			out.print(": ");
			XmlCursor node = getNode(i);
			switch (node.getNodeType()) {
			case NodeType.ATTRIBUTE:
				// prefix with '@', then print the name like an element
				out.print('@');
			case NodeType.ELEMENT:
				out.print(node.getNodeName());
				break;
			case NodeType.TEXT:
				out.print('\"');
				out.print(node.getNodeValue());
				out.print('"');
				break;
			default:
				String name = node.getNodeTypeName();
				out.print(name);
				break;
			}
		}
		out.print('}');
	}
	
}
