package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.NodeType;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.axis.NodeTest;

/**
 * A step-pattern. This matches a name or a type test.
 */
public class StepPattern extends Pattern {
	protected final NodeTest nodeTest_;

	protected final int principalNodeType_;

	/**
	 * The node test is kept as given and used for both matching and priority.
	 */
	public StepPattern(boolean useChildAxis, NodeTest nodeTest) {
		nodeTest_ = nodeTest;
		// principal node type: element on the child axis, attribute otherwise
		principalNodeType_ = useChildAxis ? NodeType.ELEMENT
				: NodeType.ATTRIBUTE;
	}

	public boolean match(XPathContext context) {
		return nodeTest_.match(context.getNode(), principalNodeType_);
	}

	/**
	 * The priority comes entirely from the node test, so the axis has no effect on it.
	 */
	public double calculatePriority() {
		return nodeTest_.calculatePriority();
	}

	public void accept(PatternVisitor visitor) {
		visitor.stepPattern(this, principalNodeType_, nodeTest_, null, -1, -1);
	}
}
