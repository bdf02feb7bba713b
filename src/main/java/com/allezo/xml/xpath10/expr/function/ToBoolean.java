/*
 * Implements the XPath boolean() call on one argument: evaluation defers to the argument's own
 * boolean conversion, and optimization can remove the call altogether.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XObject;

/**
 * <code>boolean(string)</code>
 */
public class ToBoolean extends BooleanFunction
{
    public static final FunctionType TYPE = new FunctionType("boolean", XObject.TYPE_BOOLEAN, 1);

    public FunctionType getFunctionType()
    {
        return TYPE;
    }
    
    public boolean toBooleanValue(XPathContext context)
    {
        return arguments_[0].toBooleanValue(context);
    }
    
    /**
     * Returns the inner argument in place of this call when the caller wants a boolean or the
     * argument already yields one, so boolean(a = b) becomes just a = b. With no arguments, this
     * call is kept.
     */
    protected Expression optimizeImpl(int matchType)
    {
        //if the argument points to a
        //boolean expression, then replace this expression with the
        //inner boolean expression
        return arguments_.length != 0
            && (matchType == XObject.TYPE_BOOLEAN
                || arguments_[0].getResultType() == XObject.TYPE_BOOLEAN) 
                ? (Expression)arguments_[0] : this;    
    }
}
