package com.allezo.xml.xpath10.expr.path;

import com.allezo.xml.xpath10.axis.Axis;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.NodeSetExpression;

/**
 * Represents just a location step portion of a path expression.
 */
public abstract class LocationStep extends NodeSetExpression
{
	// ------------------------------------------------------------------------
	// Variables:

	/**
	 * The axis.
	 */
	protected final Axis axis_;

	/**
	 * The node test.
	 */
	protected final NodeTest nodeTest_;

	/**
	 * The estimated maximum result count for this axis and node test.
	 */
	protected final int maxAxisResultSize_;

	// ------------------------------------------------------------------------
	// Construction:
	
	/**
	 * Create a LocationStep with specified axis and node test.
	 * 
	 * @param axis
	 *			The axis.
	 * @param nodeTest
	 *			The node test.
	 */
	public LocationStep (Axis axis, NodeTest nodeTest)
	{
		/* the axis is optimized for the given node test */
		
		axis_ = axis.optimize (nodeTest);

		// The original node test is kept, paired with the optimized axis.
		nodeTest_ = nodeTest;
		// Derived from the optimized axis, not the one passed in.
		maxAxisResultSize_ = axis_.getMaxResultSize (nodeTest);
	}

	// ------------------------------------------------------------------------
	// Methods:

	/**
	 * Get the axis for this node step expression.
	 * 
	 * @return The axis.
	 */
	public final Axis getAxis ()
	{
		// Returns the optimized axis, which may differ from the one given to the constructor.
		return axis_;
	}

	/**
	 * Get the node test for this node step expression.
	 * 
	 * @return The node test.
	 * @see com.allezo.xml.xpath10.axis.NodeTest
	 */
	public NodeTest getNodeTest ()
	{
		return nodeTest_;
	}

	/**
	 * Get the filter applied to the nodes matched by this location step.
	 * 
	 * @return The filter expression.
	 */
	public Expression getFilter ()
	{
		// Base steps have no filter; FilteredLocationStep overrides this.
		return null;
	}

	// ------------------------------------------------------------------------
	// Overrides:

	public int getMaxResultSize ()
	{
		return maxAxisResultSize_;
	}

	public int getContextDependencies ()
	{
		return Expression.DEP_CONTEXT_NODE;
	}

	public void accept (ExpressionVisitor visitor)
	{
		// location step, no filter
		visitor.locationStep (this, axis_, nodeTest_, null, false, false);
	}
}
