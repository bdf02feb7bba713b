package com.allezo.xml.xpath10.expr.path;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.axis.DocElementAxis;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.NodeSetExpression;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;
import com.allezo.xml.xpath10.walk.ModelWalker;

/**
 * Path expression selecting the document element if it matches a node name
 * test.
 */
public class DocElementPath extends NodeSetExpression
{
	// ------------------------------------------------------------------------
	// Variables:

	private NodeNameTest nodeTest_;

	// ------------------------------------------------------------------------
	// Construction:

	/**
	 * Create a DocElementPath.
	 * 
	 * @param test
	 *            The matching node test.
	 */
	public DocElementPath (NodeNameTest test)
	{
		nodeTest_ = test;
	}

	// ------------------------------------------------------------------------
	// Methods:

	/**
	 * Get the node test.
	 * 
	 * @return The node test.
	 */
	public NodeNameTest getNodeTest ()
	{
		return nodeTest_;
	}

	// ------------------------------------------------------------------------
	// Overrides:

	public int getMinResultSize ()
	{
		// we may find the node but we also may not

		return (nodeTest_.matchesNames () == 1) ? 1 : 0;
	}

	public int getMaxResultSize ()
	{
		// A document has a single document element, so 1 is a fixed upper bound.
		return 1;
	}

	private boolean toDocumentElement (XmlCursor node)
	{
		// Short-circuit: the name test runs only after the cursor has reached the document
		// element.
		return (node.toDocumentElement () && nodeTest_.match (node, 0));
	}

	public XmlCursor toNode (XPathContext context)
	{
		XmlCursor node = context.getNode ();
		return toDocumentElement (node) ? node : null;
	}

	public XNodeSet toNodeSet (XPathContext context, int nodeSetOrdering)
	{
		// Capacity 1 matches getMaxResultSize.
		XMutableNodeSet nodeSet = XNodeSetFactory.create (nodeSetOrdering, 1);
		toNodeSet (context, nodeSet);
		return nodeSet;
	}

	public void toNodeSet (XPathContext context, XMutableNodeSet nodeSet)
	{
		XmlCursor node = context.getNode ();
		// pushPosition and popPosition put the context cursor back where it started, whether or
		// not a node is added.
		node.pushPosition ();

		if (toDocumentElement (node))
		{
			nodeSet.addNode (node);
		}

		node.popPosition ();
	}

	public ModelWalker getModelWalker ()
	{
		return DocElementAxis.INSTANCE.getModelWalker ();
	}

	public boolean canCreateModelWalker ()
	{
		return true;
	}

	public int getContextDependencies ()
	{
		return Expression.DEP_CONTEXT_NODE;
	}

	public void accept (ExpressionVisitor visitor)
	{
		visitor.docElement (this, nodeTest_);
	}

	/**
	 * This expression holds no operand expressions, so there is nothing to replace.
	 */
	public void replaceExpression (Expression oldExpr, Expression newExpr)
	{
		// noop
	}
}
