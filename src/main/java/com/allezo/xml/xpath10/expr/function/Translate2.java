package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;

/**
 * <code>translate(string, 's', 'S')</code>
 * (OPTIMIZED)
 * 
 * This class is a specialized optimization of the
 * the Translate function (when it's called
 * with two arguments with constants strings of
 * exactly one character.
 */
public class Translate2 extends StringFunction
{
   
    public Translate2 (char arg2, char arg3)
    {
        cOld_ = arg2;
        cNew_ = arg3;
    }

    public FunctionType getFunctionType()
    {
        return Translate.TYPE;
    }
    
    public String toStringValue(XPathContext context)
    {
        // String.replace swaps every occurrence of cOld_. The second and third arguments are kept
        // but not evaluated.
        return arguments_[0].toStringValue(context).replace(cOld_, cNew_);
    }
    
    private char cOld_, cNew_;                
}
