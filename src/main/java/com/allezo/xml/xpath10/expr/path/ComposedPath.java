/*
 * Evaluates a path lhs/rhs. The left side is read in ORDER_ORDERED form, then the right side is
 * evaluated once with each left node as the context node. When the right side is a location step
 * on a distinct axis, or there is only one left node, each result is appended straight into the
 * output. Otherwise the results are merged pairwise into a combined set. Both loops sit between
 * startNewState and restoreState around their setNode calls.
 */
package com.allezo.xml.xpath10.expr.path;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.operator.NodeSetOperator;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;

/**
 * A <tt>ComposedPath</tt> expression.
 */
public class ComposedPath extends NodeSetOperator
{
	private boolean rhsIsDistinctStep_;
	
	public ComposedPath (Expression lhs, Expression rhs)
	{
		super (lhs, rhs);

		// Decided once here, so canChain needs no axis check on each call.
		rhsIsDistinctStep_ = (rhs instanceof LocationStep) && 
			((LocationStep) rhs).getAxis ().isDistinctAxis ();
	}

	public XNodeSet toNodeSet (XPathContext context, int nodeSetOrdering)
	{
		XNodeSet lhsNodes = lhs_.toNodeSet (context, XNodeSet.ORDER_ORDERED);

		if (lhsNodes.isEmpty ())
		{
			// The empty left set is returned as it is, and the right side is never evaluated.
			return lhsNodes;
		}

		if (!canChain (lhsNodes))
		{
			return toExplicitNodeSet (context, lhsNodes);
		}

		XMutableNodeSet result = XNodeSetFactory.create (nodeSetOrdering);
		toChainedNodeSet (context, lhsNodes, result, nodeSetOrdering);
		return result;
	}

	public void toNodeSet (XPathContext context, XMutableNodeSet result)
	{
		XNodeSet lhsNodes = lhs_.toNodeSet (context, XNodeSet.ORDER_ORDERED);

		if (!lhsNodes.isEmpty ())
		{
			if (!canChain (lhsNodes))
			{
				XNodeSet nodeSet = toExplicitNodeSet (context, lhsNodes);
				result.addNodes (nodeSet);
			}
			else
			{
				// The output set's own ordering is passed down to each right-side evaluation.
				toChainedNodeSet (context, lhsNodes, result, result.getOrdering ());
			}
		}
	}

	private boolean canChain (XNodeSet nodeSet)
	{
		// For example, one left node always chains, while three left nodes chain only when
		// rhsIsDistinctStep_ is set.
		return (rhsIsDistinctStep_ || (nodeSet.size () == 1));
	}

	private void toChainedNodeSet (XPathContext context, XNodeSet lhsNodes, 
		XMutableNodeSet result, int nodeSetOrdering)
	{
		context.startNewState ();

		int size = lhsNodes.size ();

		for (int i = 0; i < size; i++)
		{
			context.setNode (lhsNodes.getNode (i));
			XNodeSet subNodes = rhs_.toNodeSet (context, nodeSetOrdering);
			result.addNodes (subNodes);
		}

		context.restoreState ();
	}
	
	private XNodeSet toExplicitNodeSet (XPathContext context, XNodeSet lhsNodes)
	{
		XNodeSet result = null;
		context.startNewState ();
		int size = lhsNodes.size ();

		for (int i = 0; i < size; i++)
		{
			context.setNode (lhsNodes.getNode (i));
			XNodeSet rhsNodes = rhs_.toNodeSet (context, XNodeSet.ORDER_ORDERED);

			// The first right-side set is taken as it is, and later non-empty sets are each merged
			// into a fresh set, so three left nodes give at most two merges.
			if (i == 0)
			{
				result = rhsNodes;
			}
			else if (rhsNodes.size () > 0)
			{
				XMutableNodeSet temp = XNodeSetFactory.create (XNodeSet.ORDER_ORDERED);
				temp.merge (result, rhsNodes);
				result = temp;
			}
		}

		context.restoreState ();
		return result;
	}
	
	public void accept (ExpressionVisitor visitor)
	{
		visitor.path (this, lhs_, rhs_);
	}
}
