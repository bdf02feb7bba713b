/*
 * Evaluates a union of node-set expressions by having each part add its nodes, in order, into one
 * shared mutable node set. That set comes from XNodeSetFactory, built with the caller's ordering
 * and a size hint. The constructor computes the hint by adding up each part's maximum result size.
 * Context dependencies, model-walker support and result node type are each combined across all
 * parts. Visitors are told this is a union and passed true.
 */
package com.allezo.xml.xpath10.expr.path;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.NodeSetExpression;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;
import com.allezo.xml.xpath10.walk.ModelWalker;
import com.allezo.xml.xpath10.walk.UnionWalker;

/**
 * An Expression representing a distinct union of nodesets
 */

public class DistinctUnion extends NodeSetExpression
{
    private Expression[] parts_;
    /**
     * Sum of the parts' maximum result sizes, or 0 when any part reports 0.
     */
    private int maxResultSize_;

    DistinctUnion(Expression[] parts)
    {
        parts_ = parts;
        for (int i = 0; i < parts.length; i++)
        {
            int maxSize = parts[i].getMaxResultSize();
            // For example, sizes 1 and 2 give 3, but sizes 1, 0 and 5 give 0, because the loop
            // stops at the zero.
            if (maxSize == 0)
            {
                maxResultSize_ = 0;
                break;
            }
            maxResultSize_ += maxSize;
        }
    }

    public int getArgumentCount()
    {
        return parts_.length;
    }

    protected Expression getArgumentImpl(int i)
    {
        return parts_[i];
    }

    protected void setArgumentImpl(int i, Expression expr)
    {
        parts_[i] = expr;
    }

    protected int getArgumentTypeImpl(int i, int exprResultType)
    {
        return 3;
    }

    public XNodeSet toNodeSet(XPathContext context, int nodeSetOrdering)
    {
        XMutableNodeSet nodeSet = XNodeSetFactory.create(nodeSetOrdering, maxResultSize_);
        toNodeSet(context, nodeSet);
        return nodeSet;
    }

    public void toNodeSet(XPathContext context, XMutableNodeSet result)
    {
        // Every part writes into the same result, in the order of parts_.
        for (int i = 0; i < parts_.length; i++)
            parts_[i].toNodeSet(context, result);
    }

    public XmlCursor toNode(XPathContext context)
    {
        // Returns the node from the first part that yields one. For example, if parts_[0] gives
        // null and parts_[1] gives a node, that node is returned.
        for (int i = 0; i < parts_.length; i++)
        {
            XmlCursor node = parts_[i].toNode(context);
            if (node != null)
                return node;
        }
        return null;
    }

    public void accept(ExpressionVisitor visitor)
    {
        visitor.union(this, true);
    }

    public int getContextDependencies()
    {
        int dep = 0;
        // Dependency flags from all parts are ORed together.
        for (int i = 0; i < parts_.length; i++)
            dep |= parts_[i].getContextDependencies();
        return dep;
    }

    public boolean canCreateModelWalker()
    {
        for (int i = 0; i < parts_.length; i++)
        {
            if (!parts_[i].canCreateModelWalker())
                return false;
        }
        return true;
    }

    public ModelWalker getModelWalker() 
    {
        ModelWalker[] walkers = new ModelWalker[parts_.length];
        for (int i = 0; i < parts_.length; i++)
            walkers[i] = ((NodeSetExpression)parts_[i]).getModelWalker();

        return new UnionWalker(walkers);
    }

    public int getResultNodeType()
    {
        // Reads parts_[0], so an empty parts array throws ArrayIndexOutOfBoundsException. The
        // shared type is returned only when every part reports the same type.
        int type = parts_[0].getResultNodeType();
        for (int i = 1; i < parts_.length; i++)
        {
            if (type != parts_[i].getResultNodeType())
                return NodeType.UNDEFINED;   // parts differ: any node type
        }
        return type;
    }

}
