/*
 * Checks whether a parsed stylesheet can use the RAX shortcut by walking it and recording every
 * expression, attribute value template or pattern that reads document nodes in a context this path
 * cannot replay. The screener callbacks send each expression to a nested expression visitor, which
 * is reset before each expression. That visitor tracks whether node access is allowed in the
 * current sub-context and whether a path appeared where it was not allowed. A nested pattern
 * visitor runs step-pattern predicates through the same check. Offending objects collect in one
 * list owned by the analyzer, and analyze throws if that list is non-empty.
 */
package com.allezo.xml.rax.fastxslt;

import com.allezo.xml.xpath10.axis.Axis;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.function.Count;
import com.allezo.xml.xpath10.expr.function.FunctionType;
import com.allezo.xml.xpath10.expr.function.LocalName;
import com.allezo.xml.xpath10.expr.function.Name;
import com.allezo.xml.xpath10.expr.function.NamespaceUri;
import com.allezo.xml.xpath10.expr.function.ToString;
import com.allezo.xml.xpath10.expr.visitor.ExprVisitorImpl;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.AttributeValue;
import com.allezo.xml.xslt11.Stylesheet;
import com.allezo.xml.xslt11.format.Sort;
import com.allezo.xml.xslt11.pattern.Pattern;
import com.allezo.xml.xslt11.template.StylesheetScreener;
import com.allezo.xml.xslt11.template.TemplateRuleList;
import com.allezo.xml.xslt11.template.Variable;

import java.util.ArrayList;

/**
 * Analyze a stylesheet to verify if it is suitable for RAX optimiziation.
 */
class StylesheetAnalyzer extends StylesheetScreener {
    /**
     * Analyze a stylesheet.
     * If (and only if) FastStylesheetException is <b>not</b> thrown,
     * the stylesheet can be optimiized for RAX. 
     */
    public static void analyze(Stylesheet stylesheet)
    	throws FastStylesheetException {
        
        // A fresh analyzer per call means invalidItems_ starts empty and is never shared between
        // stylesheets.
        StylesheetAnalyzer analyzer = new StylesheetAnalyzer();
        stylesheet.accept(analyzer);        
        if (analyzer.invalidItems_.size() > 0) {
            throw new FastStylesheetException(analyzer.invalidItems_);
        }
    }

    
    private static final int ACCESS_ALL     = 0;
    private static final int ACCESS_NODESET = 1;
    private static final int ACCESS_NONE    = 2;

       
    private StylesheetAnalyzer() {
        // The expression visitor is kept in a field so the three-argument visit can reset it and
        // read its flags after each expression.
        setExpressionVisitor(exprAnalyzer_ = new ExprAnalyzer());
        setPatternVisitor(new PatternAnalyzer());
    }


    public void visit(AttributeValue avt) {
        // Attribute value templates accept a node-set result by default.
        visit(avt, true);
    }

    
    public void visit(AttributeValue avt, boolean allowNodeSetResult) {
        // The attribute value is a linked chain, so each link's expression is checked on its own
        // and a failure is recorded against that link rather than the whole chain.
        while (avt != null) {
            visit(avt.getExpression(), allowNodeSetResult, avt);
            avt = avt.getNext();
        }
    }

    
    /**
     * Expressions reached through the generic screener callback must not yield a node-set or
     * variable result; callers that can accept one use the two-argument overload with true.
     */
    public void visit(Expression expr) {
        visit(expr, false, expr);
    }

    
    private void visit(Expression expr, boolean allowNodeSetResult) {
        visit(expr, allowNodeSetResult, expr);
    }

    
    private void visit(Expression expr, boolean allowNodeSetResult, 
                       Object enclosingObject) {

        if (expr != null) {
            // The visitor is reused across expressions, so without this reset a violation in one
            // expression would mark every later one as invalid.
            exprAnalyzer_.reset();
            expr.accept(exprAnalyzer_);
            
            // An item fails if a path appeared where node access was disallowed, or if its static
            // result may be a node-set and the caller forbids that. Example: "count(item)" passes
            // because count allows a path and returns a number, while "price + 1" fails because
            // the path sits under an operator.
            if (exprAnalyzer_.valueAccessViolated_
                || (hasPossibleNodeResult(expr) && !allowNodeSetResult)) {
                invalidItems_.add(enclosingObject);
            }
        }
    }
  

    /**
     * A variable-typed result is not known statically, so it is treated as a possible node-set.
     */
    private boolean hasPossibleNodeResult(Expression expr) {
        int resultType = expr.getResultType();
        return resultType == XObject.TYPE_NODESET
               || resultType == XObject.TYPE_VARIABLE;
    }
    

    /**
     * Only the select expression may yield a node-set; rules, sort and params go through the
     * generic callbacks, so their expressions get the stricter default.
     */
    public void applyTemplates(TemplateRuleList rules, 
                               Expression select, Sort sort, 
                               com.allezo.xml.xslt11.template.Variable[] params) {

        visit(rules);
        visit(select, true);
        visit(sort);
        visit(params);
    }
    

    /**
     * The for-each select may produce a node-set; sort keys and the body are checked with the
     * defaults.
     */
    public void forEach(Expression select, Sort sort, com.allezo.xml.xslt11.template.Template content) {
        visit(select, true);
        visit(sort);
        visit(content);
    }

    
    /**
     * value-of may select a node-set; the output-escaping flag does not affect the check.
     */
    public void valueOf(Expression select, boolean disableOutputEscaping) {
        visit(select, true);
    }
    

    /**
     * nodeAccessAllowed_ is true at the top of each expression and is switched off inside
     * operators, predicates and most function arguments. Each handler restores the previous value
     * on exit, so sibling subexpressions see the enclosing context.
     */
    private class ExprAnalyzer extends ExprVisitorImpl {
      
        private void reset() {
            nodeAccessAllowed_ = true;
            nodeAccessOccurred_ = false;
            valueAccessViolated_ = false;
        }


        /**
         * Both operands are analyzed with node access disallowed, and the saved flag is restored
         * afterwards. As a result "a = 'x'" or "a + 1" is flagged because of the path a.
         */
        private void operator(Expression lhs, Expression rhs) {
            boolean currentNodeAccessAllowed = nodeAccessAllowed_;
            nodeAccessAllowed_ = false;
            
            if (lhs != null) {
                lhs.accept(this);
            }
            if (rhs != null) {
                rhs.accept(this);
            }
            nodeAccessAllowed_ = currentNodeAccessAllowed;
        }


        public void and(Expression expr, Expression lhs, Expression rhs) {
            operator(lhs, rhs);
        }

        public void add(Expression expr, Expression lhs, Expression rhs) {
            operator(lhs, rhs);
        }

        public void compare(Expression expr,
                             Expression lhs, int returnTypeLhs,
                             com.allezo.xml.xpath10.object.Equality eq,
                             Expression rhs, int returnTypeRhs) {

            operator(lhs, rhs);            
        }

        public void compare(Expression expr, 
                             Expression lhs, int returnTypeLhs,
                             com.allezo.xml.xpath10.object.Relation rel,
                             Expression rhs, int returnTypeRhs) {

            operator(lhs, rhs);            
        }

        /**
         * A path descends into its parts only when node access is allowed here; otherwise
         * nodeAccessOccurred has already set the violation and the subtree is skipped.
         */
        public void path(Expression expr, Expression lhs, Expression rhs) {
            if (nodeAccessOccurred()) {
                super.path(expr, lhs, rhs);
            }
        }

        public void path(Expression expr, 
                          com.allezo.xml.xpath10.expr.Expression[] locationSteps) {
                          
            if (nodeAccessOccurred()) {
                super.path(expr, locationSteps);
            }
        }
        
        public void divide(Expression expr, Expression lhs, Expression rhs) {
            operator(lhs, rhs);
        }

        /**
         * Only string(), local-name(), name(), namespace-uri() and count() let their arguments
         * contain paths; any other function disallows them. For example, "sum(item/price)" is
         * flagged while "name(item)" is not.
         */
        public void function(com.allezo.xml.xpath10.expr.function.Function function) {
            FunctionType type = function.getFunctionType();
            
            boolean currentNodeAccessAllowed = nodeAccessAllowed_;
            nodeAccessAllowed_ = (type == ToString.TYPE
                                  || type == LocalName.TYPE
                                  || type == Name.TYPE
                                  || type == NamespaceUri.TYPE
                                  || type == Count.TYPE);
            
            int nArgs = function.getArgumentCount();
            for (int i = 0; i < nArgs; i++) {
                com.allezo.xml.xpath10.expr.Expression arg = function.getArgument(i);
                arg.accept(this);
            }
            
            nodeAccessAllowed_ = currentNodeAccessAllowed;
        }

        /**
         * Step predicates are analyzed with node access off, so "a[b]" is flagged for b. "a[1]"
         * passes because a number literal contains no path.
         */
        public void locationStep(Expression expr, Axis axis, NodeTest nodeTest, 
                                 Expression predicates, boolean forwardAxis, 
                                 boolean unique) {

            if (nodeAccessOccurred() && predicates != null) {                
                boolean currentNodeAccessAllowed = nodeAccessAllowed_;
                nodeAccessAllowed_ = false;
                predicates.accept(this);
                nodeAccessAllowed_ = currentNodeAccessAllowed;
            }
        }

        public void modulo(Expression expr, Expression lhs, Expression rhs) {
            operator(lhs, rhs);
        }

       
        public void multiply(Expression expr, Expression lhs, Expression rhs) {
            operator(lhs, rhs);
        }

        public void negate(Expression expr, Expression innerExpr) {
            operator(null, innerExpr);
        }

        public void or(Expression expr, Expression lhs, Expression rhs) {
            operator(lhs, rhs);
        }

        /**
         * Parentheses do not change the context; the inner expression inherits the current flag.
         */
        public void parenthesis(Expression expr, Expression innerExpr) {
            innerExpr.accept(this);
        }

        /**
         * The filtered node-set is checked in the current context, but the predicate always runs
         * with node access off.
         */
        public void predicate(Expression expr, Expression nodeSetExpr, 
                                     Expression predicateExpr, boolean forwardAxis) {

            nodeSetExpr.accept(this);

            boolean currentValueAccessAllowed = nodeAccessAllowed_;
            nodeAccessAllowed_ = false;
            predicateExpr.accept(this);
            nodeAccessAllowed_ = currentValueAccessAllowed;
        }
        
        public void subtract(Expression expr, Expression lhs, Expression rhs) {
            operator(lhs, rhs);
        }

        /**
         * A union is a node-set, so both sides are visited only when node access is allowed;
         * otherwise the union itself counts as one violation.
         */
        public void union(Expression expr, Expression lhs, Expression rhs) {
            if (nodeAccessOccurred()) {
                lhs.accept(this);
                rhs.accept(this);
            }
        }


        /**
         * Every reached path sets nodeAccessOccurred_. The result tells the caller whether to
         * descend, and a disallowed context also sets valueAccessViolated_.
         */
        private boolean nodeAccessOccurred() {
            nodeAccessOccurred_ = true;
            if (nodeAccessAllowed_) {
                return true;
            }
            else {
                valueAccessViolated_ = true;
                return false;
            }
        }
        

        private boolean nodeAccessAllowed_, nodeAccessOccurred_, valueAccessViolated_;        
    }


    /**
     * Step-pattern predicates may produce node-sets, but any violation inside them is recorded
     * against the whole pattern.
     */
    private class PatternAnalyzer extends com.allezo.xml.xslt11.pattern.PatternScreener {
       public void stepPattern(Pattern pattern, 
                                int principalNodeType, NodeTest nodeTest, 
                                Expression[] predicates, 
                                int sizeIndex, int positionIndex) {
           if (predicates != null) {
                for (int i = 0; i < predicates.length; i++) {
                    StylesheetAnalyzer.this.visit(predicates[i], true, pattern);
                }
           }                                       
       }
    }
    
    
    private ExprAnalyzer exprAnalyzer_;
    /**
     * Holds each offending expression, attribute-value link or pattern, in visiting order, and is
     * handed to the thrown exception.
     */
    private ArrayList invalidItems_ = new ArrayList();
}
