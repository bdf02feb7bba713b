/*
 * Matches a call's with-params against a template rule's declared parameters by name. Each matched
 * with-param takes its parameter's index and is kept, and the declared parameters left unmatched
 * are kept as those still needing their default value. getOptimizedWithParams then screens the
 * matched with-params with the nested VarAnalyzer. It returns the ones that must be evaluated, or
 * null when screening rules optimisation out.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.xpath10.Variable;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.visitor.ExprScreener;

import java.util.ArrayList;

public class ParamMap
{
    public ParamMap(TemplateRule rule, XsltVariable[] withParams)
    { this(rule.getParameters(), withParams); }

    public ParamMap(XsltVariable[] defaultParams, XsltVariable[] withParams)
    {
        // With no declared parameters both results stay null, so every with-param is dropped.
        if (defaultParams != null && defaultParams.length > 0)
        {
            // A null with-params array counts as empty, so every declared parameter falls to its
            // default.
            if (withParams == null) { withParams = XsltVariable.EMPTY_LIST; }

            int suppliedCount = 0;
            // supplied records which declared parameters matched; suppliedCount sizes the array of
            // defaults built below.
            boolean[] supplied = new boolean[defaultParams.length];
            ArrayList matchedWithParams = 
                new ArrayList(withParams.length);

            for(int i = 0; i < defaultParams.length; i++)
            {
                XsltVariable defaultParam = defaultParams[i];
                // Only the first with-param with the same name is used, and with-params that match
                // no declared parameter are never kept.
                XsltVariable withParam = findParam(withParams, defaultParam);
                if (withParam != null)
                {
                    supplied[i] = true;
                    ++suppliedCount;

                    // So the value of the with-param can be evaluated using the
                    // index of the corresponding parameter.
                    withParam.setIndex(defaultParam);
                    matchedWithParams.add(withParam);
                }
            }

            // Stays null rather than becoming an empty array when nothing matched.
            if (matchedWithParams.size() > 0)
            { resultWithParams_ = XsltVariable.toArray(matchedWithParams); }

            // Example: declared a, b, c with only b supplied gives suppliedCount 1 and a defaults
            // array of length 2 holding a and c in declared order. If all are supplied, the
            // defaults stay null.
            if (suppliedCount < defaultParams.length)
            { // some default parameters are not supplied-values,
              // therefore weed out the supplied ones and we get
              // back our parameters that can be default valued.

                resultDefaultParams_ = 
                    new XsltVariable[defaultParams.length - suppliedCount];

                int next = 0;
                for (int i = 0; i < defaultParams.length; ++i)
                {
                    if (!supplied[i])
                    { resultDefaultParams_[next++] = defaultParams[i]; }
                }
            }
        }
    }

    private XsltVariable findParam(XsltVariable[] withParams, 
        XsltVariable defaultParam)
    {
        for (int i = 0; i < withParams.length; ++i)
        {
            if (withParams[i].hasSameName(defaultParam))
            { return withParams[i]; }
        }
        return null;
    }

    public XsltVariable[] getDefaultParams()
    { return resultDefaultParams_; }

    public XsltVariable[] getWithParams()
    { return resultWithParams_; }

    /**
     * Returns null when there are no matched with-params or when any one fails screening;
     * otherwise it returns those that still need evaluating.
     */
    public XsltVariable[] getOptimizedWithParams()
    {
        if (resultWithParams_ == null) { return null; }
        // A single with-param is returned as is, without screening.
        if (resultWithParams_.length == 1) { return resultWithParams_; }

        ArrayList recursiveWithParams = new ArrayList();

        VarAnalyzer va = new VarAnalyzer(resultWithParams_);
        for (int i = 0; i < resultWithParams_.length; ++i)
        {
            if (!va.analyze(resultWithParams_[i], recursiveWithParams))
            { return null; }
        }

        return XsltVariable.toArray(recursiveWithParams);
    }

    /**
     * Expression visitor reused for each with-param of one call. It clears optPossible_ when the
     * value is a template body or reads another with-param of the same call. It clears
     * needsEvaluation_ when the expression refers to the parameter itself at level 0.
     */
    private static class VarAnalyzer
    extends ExprScreener
    {
        public VarAnalyzer(XsltVariable[] withParams)
        { withParams_ = withParams; }

        public boolean analyze(XsltVariable param, ArrayList recursiveWithParams)
        {
            // Both flags are reset on each call, because one analyzer instance screens every
            // with-param in turn.
            optPossible_ = true;
            needsEvaluation_ = true;

            if (param.getTemplate() != null)
            { optPossible_ = false; }
            else if ((expr_ = param.getExpression()) != null)
            {
                param_ = param;

                setLevel(0);
                expr_.accept(this);
            }

            // Added only if still optimisable and not a plain level-0 self reference.
            if (needsEvaluation_ && optPossible_)
            { recursiveWithParams.add(param); }

            return optPossible_;
        }

        public void variableReference(Expression expr, Variable var)
        {
            if (!var.equals(param_))
            {
                for (int i = 0; i < withParams_.length; ++i)
                {
                    // Reading any other with-param of this call makes optimisation impossible.
                    if (var.equals(withParams_[i]))
                    {
                        optPossible_ = false;
                        return;
                    }
                }
            }
            else
            {
                if (getLevel() == 0) { needsEvaluation_ = false; }
            }
        }

        private boolean optPossible_;
        private boolean needsEvaluation_;
        private XsltVariable param_;
        private Expression expr_;
        private XsltVariable[] withParams_;
    }

    /**
     * Null when no with-param matched a declared parameter.
     */
    private XsltVariable[] resultWithParams_;
    /**
     * Null when there are no declared parameters or all of them were supplied.
     */
    private XsltVariable[] resultDefaultParams_;
}
