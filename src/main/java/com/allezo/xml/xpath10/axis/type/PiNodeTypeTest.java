/*
 * Node test that accepts processing-instruction nodes whose name equals a fixed target string, and
 * prints as processing-instruction('target').
 */
package com.allezo.xml.xpath10.axis.type;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.axis.NodeTestVisitor;
import com.allezo.xml.xpath10.axis.NodeTypeTest;

/**
 * This NodeTypeTest matches any node of type processing instruction, with 
 * a specific target value. 
 * 
 */
public final class PiNodeTypeTest extends NodeTypeTest {
	/**
	 * Must not be null, because match and equals call value_.equals directly.
	 */
	private String value_;
	
    /**
     * Creates new PiNodeTypeTest instance.
     */
	public PiNodeTypeTest(String value) {
		value_ = value;
	}

	/**
	 * Requires both the processing-instruction type and an exact, case-sensitive name match;
	 * principalType is not used.
	 */
	public boolean match(XmlCursor node, int principalType) {
		return ((node.getNodeType() == NodeType.PROCESSING_INSTRUCTION) && (value_.equals(node.getNodeName())));
	}

	/**
	 * Compares only the node name, not its type.
	 */
	public boolean match(XmlCursor node) {
		return value_.equals(node.getNodeName());
	}

	/**
	 * Checks the type only, since a type code carries no name to compare.
	 */
	public boolean match(int nodeType) {
		return (nodeType == NodeType.PROCESSING_INSTRUCTION);
	}

	public double calculatePriority() {
		return 0;
	}

	public int getMatchType(int principalType) {
		return NodeType.PROCESSING_INSTRUCTION;
	}

	public void accept(NodeTestVisitor visitor) {
		visitor.testNodeType(this, value_);
	}

	public boolean equals(Object object) {
		return (object instanceof PiNodeTypeTest) && ((PiNodeTypeTest)object).value_.equals(value_);
	}

	public String toString() {
		return "processing-instruction('"+value_+"')";
	}
}
