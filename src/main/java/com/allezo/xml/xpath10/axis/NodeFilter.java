/*
 * Abstract per-node-type match test, plus a shared TrivialNodeFilter instance.
 */
package com.allezo.xml.xpath10.axis;

public abstract class NodeFilter {
	
	public abstract boolean matchType(int nodeType);
	
	public static final NodeFilter TRIVIAL_FILTER = new TrivialNodeFilter();
}
