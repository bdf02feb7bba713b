package com.allezo.xml.xpath10.axis.type;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.axis.NodeTestVisitor;
import com.allezo.xml.xpath10.axis.NodeTypeTest;

/**
 * This NodeTypeTest matches any node of a specific type.
 * 
 */
public final class SingleNodeTypeTest extends NodeTypeTest {
	private int type_;
	
    /**
     * Creates new SingleNodeTypeTest instance.
     */
	public SingleNodeTypeTest(int type) {
		type_ = type;
	}

	public boolean match(XmlCursor node, int principalType) {
		// principalType is ignored; only the cursor's own node type is compared with type_.
		return (node.getNodeType() == type_);
	}

	public boolean match(XmlCursor node) {
		// Applies no check beyond the node type, so every cursor passes here.
		return true;
	}

	public boolean match(int nodeType) {
		return (nodeType == type_);
	}

	public int getMatchType(int principalType) {
		return type_;
	}

	public double calculatePriority() {
		return -0.5;
	}

	public void accept(NodeTestVisitor visitor) {
		visitor.testNodeType(this, null);
	}
	
	public boolean equals(Object object) {
		return (object instanceof SingleNodeTypeTest) && (((SingleNodeTypeTest)object).type_ == type_);
	}

	/**
	 * Only TEXT and COMMENT get their own names; any other type prints as "processing-instruction()".
	 */
	public String toString() {
		String value;
		switch (type_) {
			case NodeType.TEXT: {
				value = "text";
				break;
			}
			case NodeType.COMMENT: {
				value = "comment";
				break;
			}
			default: {
				value = "processing-instruction";
				break;
			}
		}
		return value+"()";
	}
}
