/*
 * Runs a named function in a BSF scripting engine as an XSLT extension function. Each XPath
 * argument is evaluated and turned into a plain Java value, and the engine is called with no
 * target object. The returned value is mapped back to an XPath string, number or boolean, or else
 * wrapped as an external object. Engine failures surface as an XsltException naming the function.
 */
package com.allezo.xml.xslt11.extension;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.object.XBoolean;
import com.allezo.xml.xpath10.object.XNumber;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.object.XString;
import com.allezo.xml.xslt11.XsltException;

import org.apache.bsf.BSFEngine;
import org.apache.bsf.BSFException;

public class ScriptFunction extends ExtensionFunction implements Function
{
    private BSFEngine engine_;

    public ScriptFunction(String functionName, int argumentCount, BSFEngine engine)
    {
        super(functionName, argumentCount);
        engine_ = engine;
    }

    public XObject toXObject(XPathContext context)
    {
        // Left null when there are no arguments, so the engine receives a null array for a
        // zero-argument call.
        Object[] args = null;

        int argCount = arguments_ == null ? 0 : arguments_.length;

        if (argCount > 0) {
            args = new Object[argCount];

            for (int i = 0; i < argCount; i++) {
                args[i] = buildArgument(context, arguments_[i]);
            }
        }

        Object result;

        try {
            // The null first argument means the function is called without a target object.
            result = engine_.call(null, getFunctionType().name, args);
        }
        catch (BSFException e) {
            throw new XsltException("extension function call to '"
                                  + getFunctionType().name + "' failed",
                                    e);
        }

        return buildResult(result);
    }

    //----------------------------------------------------------------
    // Internal methods
    //----------------------------------------------------------------

    private Object buildArgument(XPathContext context, Expression argument)
    {
        // No target type is given, so the value follows the XPath object's own conversion rather
        // than a declared parameter type.
        return argument.toXObject(context).toValue();
    }

    private XObject buildResult(Object result)
    {
        if (result instanceof String) {
            return new XString((String)result);
        }
        else if (result instanceof Number) {
            return new XNumber(((Number)result).doubleValue());
        }
        else if (result instanceof Boolean) {
            return XBoolean.getBoolean((Boolean)result);
        }
        else {
            // Anything else, null included, is wrapped as an external object; unlike the Java
            // variant, a null result does not become an empty node set.
            return new XExternalObject(result);
        }
    }
}
