/*
 * Holds at most one node: the set is empty while node_ is null, and the cursor constructor and
 * addNode keep the result of duplicate() rather than the caller's cursor.
 */
package com.allezo.xml.xpath10.object;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.model.Node;

public class XSingleNodeSet extends XMutableNodeSet {
	
	public XSingleNodeSet() {
	}
	
	public XSingleNodeSet(XmlCursor cursor) {
		node_ = cursor.duplicate();
	}

	public XSingleNodeSet(Node node) {
		node_ = node.toCursor();
	}

	@Override
	public int size() {
		return (node_ == null) ? 0 : 1;
	}
	
	@Override
	public boolean isEmpty() {
		return node_ == null;
	}
	
	@Override
	public void addNode(XmlCursor node) {
		// A second add throws instead of replacing the stored node.
		if (node_ != null) {
			throw new IllegalArgumentException(
					"cannot add more than one node to this nodeset");
		}
		node_ = node.duplicate();
	}

	@Override
	public XmlCursor getNode(int index) {
		// Only index 0 of a filled set is valid; any index on an empty set throws.
		if ((index != 0) || (node_ == null)) {
			throw new IllegalArgumentException(
					"invalid node index: " + index);
		} 
		return node_;
	}
	
	private XmlCursor node_;	
	
}
