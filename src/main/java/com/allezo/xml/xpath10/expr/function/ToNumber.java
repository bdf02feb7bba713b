package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.object.XString;

/**
 * <code>number(string)</code>
 */
public class ToNumber extends NumericFunction
{
    public static final FunctionType TYPE = new NodeFunctionType("number", XObject.TYPE_NUMBER);
    
    public FunctionType getFunctionType()
    {
        return TYPE;
    }
    
    public double toNumberValue(XPathContext context)
    {
        // With no argument, the context node's value is parsed using XString's number rules.
        return arguments_.length == 0
            //use node to avoid unnecessary construction of Java-string
            ? XString.toNumberValue(context.getNode().getNodeValue())
            : arguments_[0].toNumberValue(context);
    }

    /**
     * The wrapper is dropped when the caller wants result type 1 or the argument already produces
     * it. The argument then stands in directly, with no conversion step.
     */
    protected Expression optimizeImpl(int resultType)
    {
        //if the argument points to a
        //numeric expression, then replace this expression with the
        //inner numeric expression
        return arguments_.length != 0
            && (resultType == XObject.TYPE_NUMBER
                || arguments_[0].getResultType() == XObject.TYPE_NUMBER) 
                ? (Expression)arguments_[0] : this;    
    }
}
