package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XObject;

/**
 * <code>string(object?)</code>
 */
public class ToString extends StringFunction
{
    public static final FunctionType TYPE = new NodeFunctionType("string", XObject.TYPE_STRING);
    
    public FunctionType getFunctionType()
    {
        return TYPE;
    }
    
    public String toStringValue(XPathContext context)
    {
        //use node to avoid unnecessary construction of Java-string
        return arguments_.length == 0
            ? context.getNode().getNodeValue()
            : arguments_[0].toStringValue(context);
    }
    
    /**
     * When the caller wants result type 2 or the argument already yields it, the argument replaces
     * this wrapper. The call then adds no conversion step.
     */
    protected Expression optimizeImpl(int resultType)
    {
        //if the argument points to a
        //string expression, then replace this expression with the
        //inner string expression
        return arguments_.length != 0
            && (resultType == XObject.TYPE_STRING
                || arguments_[0].getResultType() == XObject.TYPE_STRING) 
                ? (Expression)arguments_[0] : this;    
    }
}
