/*
 * Walks an XPath expression tree with a visitor and reports each qualifying location path, single
 * step or document-element step to a NodeContext. Each report carries the outermost expression,
 * the holder that directly contains the path, and the result type expected there. Operators and
 * typed arguments are descended into by temporarily swapping holder_ and resultType_, then
 * restoring them. The right operand of "or" is recorded in the context's conditional mode. Paths
 * containing a step whose filter the FilterAnalyzer maps to -1 are not reported.
 */
package com.allezo.xml.xslt11.parser.group;

import com.allezo.xml.xpath10.axis.Axis;
import com.allezo.xml.xpath10.axis.DocElementAxis;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionHolder;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.expr.function.FunctionType;
import com.allezo.xml.xpath10.expr.path.DocElementPath;
import com.allezo.xml.xpath10.expr.path.LocationStep;
import com.allezo.xml.xpath10.expr.visitor.ExprVisitorImpl;
import com.allezo.xml.xpath10.object.Equality;
import com.allezo.xml.xpath10.object.Relation;
import com.allezo.xml.xpath10.object.XObject;

/*
 * - analyzes path by descending from top-level expressions
 */
public class PathAnalyzer
{
    /*
     * - start step analysis from expr.
     */
    public synchronized void analyze(Expression expr, ExpressionHolder holder, 
        int resultType, NodeContext ctx)
    {
        // These fields are set before the walk because every visitor callback reads them through
        // addPathExpr.
        topExpr_ = expr;
        holder_ = holder;
        resultType_ = resultType;
        context_ = ctx;
        
        expr.accept(visitor_);
    }
    
    private void addPathExpr(Expression expr, LocationStepInfo[] steps)
    {
        // holder_ and resultType_ here reflect the innermost operator or argument being visited,
        // not necessarily the values passed to analyze.
        context_.addPathExpr(topExpr_, expr, holder_, resultType_, steps);
    }
    
    private LocationStepInfo toLocationStepInfo(Expression expr)
    {
        if (expr instanceof LocationStep)
        {
            LocationStep lstep = (LocationStep) expr;
            // A step without a filter keeps 0 and is always converted.
            int positionFilter = 0;
            
            if (lstep.getFilter() != null)
            {
                // A result of -1 means the predicate cannot be used, and the step is rejected
                // below.
                positionFilter = filterAnalyzer_.analyze(lstep.getFilter());
            }
            if (positionFilter != -1)
            {
                return new LocationStepInfo(lstep, positionFilter);
            }
        }
        else
        if (expr instanceof DocElementPath)
        {
            // - document element
            return new LocationStepInfo(DocElementAxis.INSTANCE,
                ((DocElementPath) expr).getNodeTest(), 0);
        }
        // Null tells callers the step does not qualify. path() then drops the whole path, and
        // locationStep() records nothing.
        return null;
    }
  
    /**
     * Arithmetic operators visit both operands with type 1, "and" with type 0, and comparisons and
     * functions with the declared argument types.
     */
    private class Visitor extends ExprVisitorImpl
    {
        /*
         * - result expressions
         * - result type 0 is boolean, 1 is numeric
         */
        public void add(Expression expr, Expression left, Expression right)
        {
            operator(expr, left, right, 1);
        }
        public void and(Expression expr, Expression left, Expression right)
        {
            operator(expr, left, right, 0);
        }
        public void compare(Expression expr, Expression left, int leftType,
            Equality op, Expression right, int rightType)
        {
            // Each side is descended only if its declared type is boolean, number or string. For
            // example, a node-set side of "a = b" is not analyzed.
            for (int i = 0; i < 2; i++)
            {           
                Expression argument = (i == 0) ? left : right;
                int resultType = (i == 0) ? leftType : rightType;
                argumentCheckType(expr, argument, resultType);
            }       
        }
        public void compare(Expression expr, Expression left, int leftType,
            Relation op, Expression right, int rightType)
        {
            for (int i = 0; i < 2; i++)
            {           
                Expression argument = (i == 0) ? left : right;
                int resultType = (i == 0) ? leftType : rightType;
                argumentCheckType(expr, argument, resultType);
            }       
        }
        public void docElement(Expression expr, NodeNameTest nodeNameTest)
        {
            addPathExpr(expr, new LocationStepInfo[]
            {
                new LocationStepInfo(DocElementAxis.INSTANCE, nodeNameTest, 0)
            });
        }
        public void divide(Expression expr, Expression left, Expression right)
        {
            operator(expr, left, right, 1);
        }
        public void function(Function func)
        {
            FunctionType fType  = func.getFunctionType();
            int argCount        = func.getArgumentCount();
            
            for (int i = 0; i < argCount; i++)
            {
                // The expected type of argument i comes from the function's signature, so only
                // arguments typed boolean, number or string are analyzed.
                argumentCheckType(func, func.getArgument(i), fType.getArgumentType(i));
            }
        }
        public void locationStep(Expression expr, Axis axis, NodeTest nodeTest, Expression predicate,
            boolean useForwardProximity, boolean isUniqueFilter) 
        {
            /*
             * - simple (top-level) location step
             */
            LocationStepInfo lsInfo = toLocationStepInfo(expr);
            // A single step whose filter is rejected produces no record.
            if (lsInfo != null)
            {
                addPathExpr(expr, new LocationStepInfo[] {lsInfo});
            }
        }
        public void modulo(Expression expr, Expression left, Expression right)
        {
            operator(expr, left, right, 1);
        }
        public void multiply(Expression expr, Expression left, Expression right)
        {
            operator(expr, left, right, 1);
        }
        public void negate(Expression expr, Expression argument)
        {
            argument(expr, argument, 1);
        }
        public void or(Expression expr, Expression left, Expression right)
        {
            int resultType = 0;
            
            // The left operand is always evaluated, so it is analyzed in the current mode.
            argument(expr, left, resultType);

            // - the right operand is a conditional expression, since it will not always
            // be executed
            boolean oldMode = context_.getConditionalMode();
            // The old mode is saved and restored, so an "or" nested in a conditional branch stays
            // conditional afterwards.
            context_.setConditionalMode(true);
            argument(expr, right, resultType);
            context_.setConditionalMode(oldMode);       
        }
        public void parenthesis(Expression expr, Expression argument)
        {
            // - argument of parenthesis must be the same as result
            argument(expr, argument, resultType_);
        }
        public void path(Expression expr, Expression[] steps)
        { 
            // - top-level path
            LocationStepInfo[] infoSteps = new LocationStepInfo[steps.length];
            // Every step must convert. For "a/b[...]/c", if the middle filter yields -1, the loop
            // returns at i = 1 and nothing is reported.
            for (int i = 0; i < infoSteps.length; i++)
            {
                infoSteps[i] = toLocationStepInfo(steps[i]);
                if (infoSteps[i] == null)
                {
                    // - step does not qualify for path analysis (i.e. predicates)
                    return;
                }
            }
            addPathExpr(expr, infoSteps);
        }
        public void subtract(Expression expr, Expression left, Expression right)
        {
            operator(expr, left, right, 1);
        }

        /*
         * - operations
         */
        private void operator(Expression expr, Expression left, Expression right, int type)
        {
            // Saving and restoring means sibling nodes visited after this operator see the outer
            // holder and type again. Without it, later paths would be attributed to this operator.
            int oldResultType = resultType_;
            ExpressionHolder oldHolder = holder_;
            // The operator itself becomes the holder, so a recorded path can later be replaced
            // inside it.
            holder_ = expr;
            resultType_ = type;
            left.accept(this);
            right.accept(this);
            resultType_ = oldResultType;
            holder_ = oldHolder;
        }

        /*
         * - does argument-analysis with precisely adapted result types 
         */
        private void argument(Expression expr, Expression argument, int resultType)
        {
            // Same save/swap/restore as operator, but for one operand with a caller-chosen type.
            int oldResultType = resultType_;
            ExpressionHolder oldHolder = holder_;
            holder_ = expr;
            resultType_ = resultType;
            argument.accept(this);
            resultType_ = oldResultType;
            holder_ = oldHolder;
        }

        /*
         * - does argument-analysis only for boolean, number and string result types; others are ignored
         */
        private void argumentCheckType(Expression expr, Expression argument, int resultType)
        {
            // Any other type, such as a node-set, leaves the argument and everything under it
            // unanalyzed.
            switch (resultType)
            {
            case XObject.TYPE_BOOLEAN:
            case XObject.TYPE_NUMBER:
            case XObject.TYPE_STRING:
                argument(expr, argument, resultType);
                break;
            default:
                break;
            }
        }
    }
    /**
     * A single visitor instance is reused. Its state lives in the outer fields, which is why
     * analyze is synchronized.
     */
    private Visitor visitor_ = new Visitor();
    
    private FilterAnalyzer filterAnalyzer_ = new FilterAnalyzer();
    
    private NodeContext context_;
    private Expression topExpr_;
    private ExpressionHolder holder_;
    /**
     * Set by analyze, then swapped by operator and argument during descent.
     */
    private int resultType_;    // expected result type
}
