package com.allezo.xml.xpath10.expr.path;

import com.allezo.xml.xpath10.axis.DescendantAxis;
import com.allezo.xml.xpath10.axis.DescendantOrSelfAxis;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.axis.NodeTypeTest;
import com.allezo.xml.xpath10.expr.Expression;

import java.util.ArrayList;

/**
 * Creates optimized paths.
 * <ul>
 * <li>creates chains of location steps: a relative path.
 * <li>creates new location steps from 'root/child' and '//child' paths.
 * <li>creates an expression that always starts from the root, regardless of the context node. 
 * </ul>
 */
public class PathFactory {

    /**
     * Creates an (optimized) path.
     * 
     * @param steps List of path steps.
     * @return path expression created.
     */
    public static Expression createPath(ArrayList steps) {
        int size = steps.size();
        // An empty step list cannot form a path and is rejected.
        if (size == 0) {
            throw new IllegalArgumentException("no path steps");
        }
        if (size == 1) {
            // A single step is returned as is, without merging or wrapping.
            return (Expression) steps.get(0);
        }
        Expression[] s = new Expression[size];
        steps.toArray(s);
        // Merges in place: lastLhs marks the last kept entry, and each rhs is folded into it when
        // possible or else becomes the next kept entry. A merged result may merge again with the
        // following step. For example, [descendant-or-self::node(), child::b, child::c] becomes
        // [descendant::b, child::c].
        int nextRhs = 1;
        int lastLhs = 0;
        while (nextRhs < s.length) {
            Expression rhs = s[nextRhs++];
            Expression merged = mergeSteps(s[lastLhs], rhs);
            if (merged != null) {
                s[lastLhs] = merged;
            } else {
                s[++lastLhs] = rhs;
            }
        }
        // Only the first lastLhs + 1 entries are kept; the rest of the array is stale.
        size = lastLhs + 1;
        Expression expr = s[0];
        for (int i = 1; i < size; i++) {
            expr = createPathNoMerge(expr, s[i]);
        }
        return expr;
    }

    /**
     * Creates a path (optimized as two steps of the path above).
     * Merges lhs and rhs on the fly. 
     * 
     * @param lhs left-hand side.
     * @param rhs right-hand side.
     * @return path.
     */
    public static Expression createPath(Expression lhs, Expression rhs) {
        Expression merged = mergeSteps(lhs, rhs);
        return (merged != null) ? merged : createPathNoMerge(lhs, rhs);
    }

    /**
     * Creates new path. No merge possible.
     */
    private static Expression createPathNoMerge(Expression lhs, Expression rhs) { 
        // A chain is built only when rhs is a LocationStep and canChain accepts the pair;
        // otherwise ComposedPath is used.
        if (rhs instanceof LocationStep) {
            LocationStep rhsStep = (LocationStep) rhs;
            if (LocationStepChain.canChain(lhs, rhsStep)) {
                return new LocationStepChain(lhs, rhsStep);
            }
        }
        return new ComposedPath(lhs, rhs);
    }

    /**
     * Merge steps.
     * <ul>
     * <li> creates '/a' from 'root/a'.
     * <li> creates 'descendant::a' from '//a'.
     * </ul>
     * @param lhs Left-hand side.
     * @param rhs Right-hand side.
     * @return merged expression or null if not possible.
     */
    public static Expression mergeSteps(Expression lhs, Expression rhs) {
        // 'root/a' -> '/a'
        if (lhs == RootPath.INSTANCE
            && rhs instanceof SimpleLocationStep) {
            SimpleLocationStep step = (SimpleLocationStep) rhs;
            if (step.getAxis().isChildAxis()
                &&  step.getNodeTest().matchesNames() != NodeTest.NO) {
                return new DocElementPath((NodeNameTest) step.getNodeTest());
            }
        }
        // '//b' -> 'descendant::b'
        if (lhs instanceof SimpleLocationStep
            && rhs instanceof SimpleLocationStep) {
            SimpleLocationStep lhsStep = (SimpleLocationStep) lhs;
            SimpleLocationStep rhsStep = (SimpleLocationStep) rhs;
            // These identity checks against singletons match only the exact
            // descendant-or-self::node() step that '//' expands to.
            if (lhsStep.getAxis() == DescendantOrSelfAxis.INSTANCE
                && lhsStep.getNodeTest() == NodeTypeTest.ALL
                && rhsStep.getAxis().isChildAxis()) {
                return new SimpleLocationStep(DescendantAxis.INSTANCE, rhsStep.getNodeTest());
            }
        }
        return null;
    }
 
}
