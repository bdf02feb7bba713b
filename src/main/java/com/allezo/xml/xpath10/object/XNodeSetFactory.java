/*
 * Picks a mutable node-set class from an ORDER_* value: counted, summarized and convertible
 * orderings get their own classes, and any other ordering gets a single-node set when maxSize is
 * 1, otherwise a list set.
 */
package com.allezo.xml.xpath10.object;

public abstract class XNodeSetFactory {
	
	public static XMutableNodeSet create(int nodeSetOrdering, int maxSize) {
		switch (nodeSetOrdering) {
		case XNodeSet.ORDER_COUNTED:
			return new XCountNodeSet();
		case XNodeSet.ORDER_SUMMARIZED:
			return new XSumNodeSet();
		case XNodeSet.ORDER_CONVERTIBLE:
			return new XConvertibleNodeSet();
		}
		// the ordering is a simple list - use maxSize to select a strategy
		if (maxSize == 1) {
			return new XSingleNodeSet();
		} else {
			return new XListNodeSet(nodeSetOrdering, maxSize);
		}
	}
	
	/**
	 * A maxSize of -1 never selects the single-node set.
	 */
	public static XMutableNodeSet create(int nodeSetOrdering) {
		return create(nodeSetOrdering, -1);
	}

}
