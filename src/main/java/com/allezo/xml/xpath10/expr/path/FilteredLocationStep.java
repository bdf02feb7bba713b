/*
 * Evaluates one location step with a predicate folded into the axis walk. The walker visits
 * candidate nodes, and each node that passes the node test gets the next position number before
 * the filter decides whether to keep it. The create factory returns null when a filter cannot be
 * folded. Unique filters stop the walk at the first kept node. On an axis that is not forward,
 * unique filters use the axis's proximity walker.
 */
package com.allezo.xml.xpath10.expr.path;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.walk.ModelWalker;

/**
 * A location step that also specifies a filter on the resulting set of nodes.
 */
public class FilteredLocationStep extends LocationStep
{
	// ------------------------------------------------------------------------
	// Factory:

	public static FilteredLocationStep create (SimpleLocationStep step, Expression filter)
	{
		// Stays null in every case not folded below.
		FilteredLocationStep result = null;

		// Filters that depend on the context size are never folded into a step.
		if (!filter.hasContextDependencies (Expression.DEP_CONTEXT_SIZE))
		{
			boolean isUniqueFilter = filter.isUniqueFilter ();

			// Forward axes accept any filter. Elsewhere a unique filter is folded with the
			// proximity walker and a non-positional filter with the ordinary walker, while a
			// positional non-unique filter is refused, e.g. a numeric filter on a non-forward axis
			// yields null.
			if (step.getAxis ().isForwardAxis ())
			{
				result = new FilteredLocationStep (step, filter, isUniqueFilter, 
					false);
			}
			else if (isUniqueFilter)
			{
				result = new FilteredLocationStep (step, filter, true, true);
			}
			else if (!isPositionFilter (filter))
			{
				result = new FilteredLocationStep (step, filter, false, false);
			}
		}

		return result;
	}
	
	private static boolean isPositionFilter (Expression filter)
	{
		// A filter counts as positional when it reads the context position or its result type is
		// number or variable.
		if (filter.hasContextDependencies (Expression.DEP_CONTEXT_POSITION))
		{
			return true;
		}

		int resultType = filter.getResultType ();
		return ((resultType == XObject.TYPE_NUMBER) ||
			(resultType == XObject.TYPE_VARIABLE));
	}

	private FilteredLocationStep (SimpleLocationStep step, Expression filter,
		boolean isUniqueFilter, boolean useProximityFilter)
	{
		super (step.getAxis (), step.getNodeTest ());
		filter_ = filter;
		isUniqueFilter_ = isUniqueFilter;
		useProximityFilter_ = useProximityFilter;
	}
	
	// ------------------------------------------------------------------------
	// Variables:

	private Expression filter_;
	private boolean isUniqueFilter_;
	private boolean useProximityFilter_;

	// ------------------------------------------------------------------------
	// Overrides:

	public Expression getFilter ()
	{
		return filter_;
	}

	public int getMaxResultSize ()
	{
		return isUniqueFilter_ ? 1 : super.getMaxResultSize ();
	}

	public XNodeSet toNodeSet (XPathContext context, int nodeSetOrdering)
	{
		// The capacity comes from the axis estimate computed in LocationStep, not from
		// getMaxResultSize, which a unique filter narrows to 1.
		XMutableNodeSet nodeSet = XNodeSetFactory.create (nodeSetOrdering, 
			maxAxisResultSize_);

		toNodeSet (context, nodeSet);
		return nodeSet;
	}

	public void toNodeSet (XPathContext context, XMutableNodeSet nodeSet)
	{
		XmlCursor contextNode = context.getNode ();
		// The walker moves contextNode itself. A new context state is therefore started, the node
		// is set again and its cursor position is saved, and popPosition and restoreState undo all
		// of this at the end.
		context.startNewState ();
		context.setNode (contextNode);
		contextNode.pushPosition ();
		ModelWalker walker;

		if (useProximityFilter_)
		{
			walker = axis_.getProximityModelWalker ();
		}
		else
		{
			walker = axis_.getModelWalker ();
		}

		/* only the first match is needed for a unique filter or for
		ordering 4 */

		boolean stopAtFirstNode = 
			isUniqueFilter_ || (nodeSet.getOrdering () == 4);

		int principalType = axis_.getPrincipalNodeType ();
		int position = 0;

		if (walker.gotoFirstNode (contextNode))
		{
			do
			{
				if (nodeTest_.match (contextNode, principalType))
				{
					// Position counts only nodes that pass the node test and starts at 1, so the
					// third such node sees position 3 whatever the walker skipped.
					position++;
					context.setPosition (position);

					if (filter_.matchesFilter (context))
					{
						nodeSet.addNode (contextNode);

						if (stopAtFirstNode)
						{
							// Breaking skips gotoNextNode, so the cursor stays on the kept node
							// until popPosition restores it.
							break;
				        }
					}
				}
			}
			while (walker.gotoNextNode (contextNode));
		}

		contextNode.popPosition ();
	    context.restoreState ();
	}

	public int getContextDependencies ()
	{
		// The filter's dependencies, such as context position, are added to the step's dependency
		// on the context node.
		return super.getContextDependencies () |
			filter_.getContextDependencies ();
	}

	public void accept (ExpressionVisitor visitor)
	{
		visitor.locationStep (this, axis_, nodeTest_, filter_, useProximityFilter_, 
			isUniqueFilter_);
	}

	// ------------------------------------------------------------------------

	public void replaceExpression (Expression oldExpr, Expression newExpr)
	{
		// Only the filter can be replaced, since the axis and node test are final in LocationStep.
		if (filter_ == oldExpr)
		{
			filter_ = newExpr;
		}
	}
}
