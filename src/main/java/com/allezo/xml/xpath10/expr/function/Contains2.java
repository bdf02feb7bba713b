package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;

/**
 * <code>contains(string, 'c')</code>
 * (OPTIMIZED)
 * 
 * This class is a specialized optimization of the
 * the Contains function (when it's called
 * with two arguments where the second argument
 * is a constant string that contains one character).
 */
public class Contains2 extends BooleanFunction
{
    /**
     * Holds the single character of the constant second argument. That argument is kept but never
     * evaluated.
     */
    public Contains2(char str2arg)
    {
        c_ = str2arg;
    }

    /**
     * Shares Contains.TYPE, so isFunctionInstance still treats this as a contains call.
     */
    public FunctionType getFunctionType()
    {
        return Contains.TYPE;
    }
    
    public boolean toBooleanValue(XPathContext context)
    {
        return arguments_[0].toStringValue(context).indexOf(c_) != -1;               
    }
    
    private char c_;
}
