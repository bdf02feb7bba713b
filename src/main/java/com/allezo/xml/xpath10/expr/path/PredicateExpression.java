/*
 * Filters the nodes produced by a node-set expression through a predicate. Both public toNodeSet
 * variants evaluate the source expression in document order and, when it is non-empty, hand it to
 * the private overload. That overload sets the context node, size and position for each node and
 * keeps only those where the predicate matches. The caller's context state is saved before the
 * loop and restored after it.
 */
package com.allezo.xml.xpath10.expr.path;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.NodeSetExpression;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;

/**
 * Predicate used for LocationSteps.
 */
public class PredicateExpression extends NodeSetExpression {

    private Expression nodeSetExpr_;
    private Expression predicateExpr_;
    /**
     * Selects how context positions are numbered while the predicate runs.
     */
    private boolean useForwardProximity_;

    /**
     * Constructor.
     * 
     * @param nodeSetExpr the resulting nodeset.
     * @param predicateExpr the predicate.
     * @param useForwardProximity if true, forward proximity is used. This affects the position.
     */ 
    public PredicateExpression(Expression nodeSetExpr, Expression predicateExpr,
            boolean useForwardProximity) {
                nodeSetExpr_ = nodeSetExpr;
                predicateExpr_ = predicateExpr;
                useForwardProximity_ = useForwardProximity;
    }

    // NodeExpression methods

    /**
     * @see com.allezo.xml.xpath10.expr.NodeExpression#toNodeSet
     */
    public XNodeSet toNodeSet(XPathContext context, int nodeSetOrdering) {
        XNodeSet nodeSet = nodeSetExpr_.toNodeSet(context, XNodeSet.ORDER_ORDERED);
        // An empty source is returned as is, so no result set is created and the predicate is
        // never evaluated.
        if (nodeSet.isEmpty()) {
            return nodeSet;
        } else {
            XMutableNodeSet result = XNodeSetFactory.create(nodeSetOrdering);
            toNodeSet(context, nodeSet, result);
            return result;
        }
    }

    /**
     * @see com.allezo.xml.xpath10.expr.NodeExpression#toNodeSet
     */
    public void toNodeSet(XPathContext context, XMutableNodeSet result) {
        XNodeSet stepNodes = nodeSetExpr_.toNodeSet(context, XNodeSet.ORDER_ORDERED);
        if (!stepNodes.isEmpty()) {
            toNodeSet(context, stepNodes, result);
        }
    }

    private void toNodeSet(XPathContext context, XNodeSet stepNodes, XMutableNodeSet result) {
        // Paired with restoreState below, so the node, size and position overwritten in the loop
        // do not leak to the caller.
        context.startNewState();
        int size = stepNodes.size();
        context.setSize(size);
        for (int i = 0; i < size; i++) {
            XmlCursor node = stepNodes.getNode(i);
            context.setNode(node);
            // With size 3 and i = 0, forward proximity gives position 1 and reverse proximity
            // gives 3; the last node gets 3 and 1 respectively.
            int position = useForwardProximity_ ? (i + 1) : (size - i);
            context.setPosition(position);
            if (predicateExpr_.matchesFilter(context)) {
                result.addNode(node);
            }
        }
        context.restoreState();
    }

    // Expression methods

    /**
     * @see com.allezo.xml.xpath10.expr.Expression#getContextDependencies
     */
    public int getContextDependencies() {
        // DEP_CONTEXT_NODE is combined with the dependencies of both child expressions.
        return Expression.DEP_CONTEXT_NODE 
            | nodeSetExpr_.getContextDependencies() | predicateExpr_.getContextDependencies();
    }

    /**
     * @see com.allezo.xml.xpath10.expr.Expression#accept
     */
    public void accept(ExpressionVisitor visitor) {
        visitor.predicate(this, nodeSetExpr_, predicateExpr_, useForwardProximity_);
    }

    /**
     * @see com.allezo.xml.xpath10.expr.Expression#replaceExpression
     */
    public void replaceExpression(Expression oldExpr, Expression newExpr) {
        // Children are matched by identity, and both fields are checked, so an expression held in
        // both places is replaced in each.
        if (nodeSetExpr_ == oldExpr) {
            nodeSetExpr_ = newExpr;
        }
        if (predicateExpr_ == oldExpr) {
            predicateExpr_ = newExpr;
        }
    }
    
}
