/*
 * Node test that accepts every node and prints as node(); all instances are equal to each other,
 * and it reports no specific node type.
 */
package com.allezo.xml.xpath10.axis.type;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.axis.NodeTestVisitor;
import com.allezo.xml.xpath10.axis.NodeTypeTest;

/**
 * This NodeTypeTest matches everything.
 * 
 */
public final class AllNodeTypeTest extends NodeTypeTest {
	public boolean match(XmlCursor node, int principalType) {
		return true;
	}

	public boolean match(XmlCursor node) {
		return true;
	}

	public boolean match(int nodeType) {
		return true;
	}

	/**
	 * Same low priority as SingleNodeTypeTest, and below the 0 given to a named
	 * processing-instruction test.
	 */
	public double calculatePriority() {
		return -0.5;
	}

	/**
	 * UNDEFINED because a node of any type can match.
	 */
	public int getMatchType(int principalType) {
		return NodeType.UNDEFINED;
	}

	public void accept(NodeTestVisitor visitor) {
		visitor.testNodeType(this, null);
	}

	public boolean equals(Object object) {
		return (object instanceof AllNodeTypeTest);
	}

	public String toString() {
		return "node()";
	}
}
