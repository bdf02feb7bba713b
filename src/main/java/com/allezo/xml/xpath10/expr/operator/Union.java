/*
 * Builds the union of two node-set expressions. The create factory folds two simple location steps
 * whose axes merge into one step with a combined node test, and otherwise builds a Union.
 * Evaluation reads each operand in ORDER_ORDERED form and skips the merge when either side is
 * empty. Otherwise it merges both sides into one set sized for the two together.
 */
package com.allezo.xml.xpath10.expr.operator;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.axis.Axis;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.axis.NodeTestUnion;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.path.SimpleLocationStep;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;

/**
 * A <tt>Union</tt> expression.
 */
public class Union extends NodeSetOperator
{
	public static Expression create (Expression expr1, Expression expr2)
	{
		if (expr1 instanceof SimpleLocationStep &&
			expr2 instanceof SimpleLocationStep)
		{
			SimpleLocationStep step1 = (SimpleLocationStep) expr1;
			SimpleLocationStep step2 = (SimpleLocationStep) expr2;
			Axis merged1 = step1.getAxis ();
			Axis merged2 = step2.getAxis ();
			// merge gives null when the two axes cannot be combined; the code then falls through
			// to building a plain Union.
			Axis merged = merged1.merge (merged2);

			if (merged != null)
			{
				NodeTest unionTest = new NodeTestUnion (step1.getNodeTest (), 
					step2.getNodeTest ());
				return new SimpleLocationStep (merged, unionTest);
			}
		}

		return new Union (expr1, expr2);
	}

	public Union (Expression lhs, Expression rhs)
	{
		super (lhs, rhs);
	}

	public XNodeSet toNodeSet (XPathContext context, int nodeSetOrdering)
	{
		// Operands are read ORDER_ORDERED; only the merged set is created with the requested
		// ordering.
		XNodeSet set1 = lhs_.toNodeSet (context, XNodeSet.ORDER_ORDERED);
		int size1 = set1.size ();

		if (size1 == 0)
		{
			// An empty left side makes the union equal to the right side, which is read once with
			// the requested ordering.
			return rhs_.toNodeSet (context, nodeSetOrdering);
		}

		XNodeSet set2 = rhs_.toNodeSet (context, XNodeSet.ORDER_ORDERED);
		int size2 = set2.size ();

		if (size2 == 0)
		{
			// set1 is returned as read, in ORDER_ORDERED form, rather than copied into the
			// requested ordering.
			return set1;
		}

		/* sized to hold both operand sets */
		XMutableNodeSet result = XNodeSetFactory.create (nodeSetOrdering, size1 + size2);
		result.merge (set1, set2);
		return result;
	}

	/**
	 * Appends into a set owned by the caller instead of returning a new one. On the general path
	 * the union is first built in a temporary ORDER_ORDERED set, so result only receives nodes
	 * that are already merged.
	 */
	public void toNodeSet (XPathContext context, XMutableNodeSet result)
	{
		XNodeSet set1 = lhs_.toNodeSet (context, XNodeSet.ORDER_ORDERED);
		int size1 = set1.size ();

		if (size1 == 0)
		{
			rhs_.toNodeSet (context, result);
			return;
		}

		XNodeSet set2 = rhs_.toNodeSet (context, XNodeSet.ORDER_ORDERED);
		int size2 = set2.size ();

		if (size2 == 0)
		{
			result.addNodes (set1);
			return;
		}

		/* sized to hold both operand sets */
		XMutableNodeSet union = XNodeSetFactory.create (XNodeSet.ORDER_ORDERED, size1 + size2);
		union.merge (set1, set2);
		result.addNodes (union);
	}

	public void accept (ExpressionVisitor visitor)
	{
		visitor.union (this, lhs_, rhs_);
	}
}
