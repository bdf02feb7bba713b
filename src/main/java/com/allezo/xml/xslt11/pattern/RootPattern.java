/*
 * Matches only the document root node, as the pattern "/" does, and reports itself to a pattern
 * visitor as a root pattern.
 */
package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.NodeType;
import com.allezo.xml.xpath10.XPathContext;

/**
 * Pattern for "/"
 * 
 */
public class RootPattern extends Pattern {
	public static final Pattern INSTANCE = new RootPattern();

	private RootPattern() {
	}

	public boolean match(XPathContext context) {
		return context.getNode().getNodeType() == NodeType.ROOT;
	}

	public void accept(PatternVisitor visitor) {
		visitor.rootPattern(this);
	}

}
