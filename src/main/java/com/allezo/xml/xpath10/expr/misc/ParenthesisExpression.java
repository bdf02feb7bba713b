package com.allezo.xml.xpath10.expr.misc;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;

/**
 * This expression is returned when an expression is wrapped with parentheses.
 * It forwards everything to the wrapped expression and reports itself to
 * visitors as a parenthesis.
 */
public class ParenthesisExpression extends ProxyExpression {

    public ParenthesisExpression(Expression expr) {
        super(expr);
    }

    /**
     * Unlike ProxyExpression, reports itself so visitors can tell that parentheses were present.
     */
    public void accept(ExpressionVisitor visitor) {
        visitor.parenthesis(this, expr_);
    }

    /**
     * Strips only one level; nested parentheses need repeated calls.
     */
    public Expression removeWrapper() {
        return expr_;
    }

}
