/*
 * Wraps a reflected Java method or constructor as an XSLT extension function. toXObject converts
 * the XPath arguments into a Java argument array and invokes either the constructor or the method.
 * For an instance method, the target object is computed from object_ when it is set. The Java
 * result is then mapped back to an XPath object. Two flags say whether the first Java parameter
 * receives the XSLT context, either as a JavaXsltContext wrapper or as the XsltContext itself, and
 * argTypes_ drives the conversion of the remaining arguments.
 */
package com.allezo.xml.xslt11.extension;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XBoolean;
import com.allezo.xml.xpath10.object.XEmptyNodeSet;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;
import com.allezo.xml.xpath10.object.XNumber;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.object.XSingleNodeSet;
import com.allezo.xml.xpath10.object.XString;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.XsltException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JavaFunction extends ExtensionFunction
{
    /**
     * Expression for the target object of a method call. When it is set, the first XPath argument
     * is skipped while building the Java arguments.
     */
    private Expression object_;

    /**
     * Each constructor sets exactly one of these two: the first sets the constructor, the second
     * sets the method.
     */
    private Method method_;
    private Constructor constructor_;

    private Class[] argTypes_;
    private boolean hasJdContext_;
    private boolean hasW3cContext_;

    public JavaFunction(Constructor constructor, boolean hasJdContext, boolean hasW3cContext)
    {
        super(constructor.getName(), constructor.getParameterTypes().length);
        constructor_ = constructor;
        argTypes_ = constructor.getParameterTypes();
        hasJdContext_ = hasJdContext;
        hasW3cContext_ = hasW3cContext;
    }

    public JavaFunction(Expression object, Method method, boolean hasJdContext,
                        boolean hasW3cContext)
    {
        super(method.getName(), getArgCount(object, method, hasJdContext, hasW3cContext));
        object_ = object;
        method_ = method;
        argTypes_ = method.getParameterTypes();
        hasJdContext_ = hasJdContext;
        hasW3cContext_ = hasW3cContext;
    }

    private static int getArgCount(Expression object, Method method, boolean hasJdContext,
                                   boolean hasW3cContext)
    {
        // Counts XPath arguments as Java parameters, plus one for a target object, minus one for a
        // context parameter. For f(XsltContext, String) with a target, 2 + 1 - 1 gives 2.
        int count = method.getParameterTypes().length;
        return count
                + (object != null ? 1 : 0)
                + (hasJdContext || hasW3cContext ? -1 : 0);
    }

    public XObject toXObject(XPathContext context)
    {
        Object result = null;
        Object[] args = buildArguments(context, arguments_);
        Throwable exception = null;

        try {
            if (method_ != null) {
                Object object = null;
                if (object_ != null) {
                    object = object_.toXObject(context).toValue();
                }
                result = method_.invoke(object, args);
            }
            else {
                result = constructor_.newInstance(args);
            }
        }
        catch (InvocationTargetException e) {
            // The exception raised inside the called code is unwrapped, so the XsltException
            // carries it rather than the reflection wrapper.
            exception = e.getTargetException();
        }
        catch (Exception e) {
           // Other reflection failures, such as wrong argument types or inaccessible members, are
           // wrapped as they are.
           exception = e;
        }

        if (exception != null) {
            throw new XsltException("call to extension function '"
                                  + getFunctionType().name + "' failed",
                                    exception);
        }

        return buildResult(result);
    }

    private Object[] buildArguments(XPathContext context, Expression[] arguments)
    {
        int argumentCount = arguments == null ? 0 : arguments.length;
        // The inverse of getArgCount. With 2 XPath arguments, a context parameter and a target
        // object, 2 + 1 - 1 gives 2 Java arguments.
        argumentCount += (hasJdContext_ || hasW3cContext_ ? 1 : 0) +
                         (object_ != null ? -1 : 0);

        // Stays null when there are no Java arguments; reflection accepts null for a parameterless
        // call.
        Object[] args = null;

        if (argumentCount > 0) {
            args = new Object[argumentCount];

            int iJavaArgs = 0;
            int iExprArgs = 0;

            // The wrapped context takes precedence when both flags are set. Either way, the
            // context fills Java slot 0.
            if (hasW3cContext_) {
                args[iJavaArgs++] = new JavaXsltContext(XsltContext.cast(context));
            }
            else if (hasJdContext_) {
                args[iJavaArgs++] = XsltContext.cast(context);
            }

            // When there is a target object, the first XPath argument is skipped; toXObject
            // evaluates the target separately from object_.
            if (object_ != null) {
                iExprArgs++;
            }

            while (iJavaArgs < argumentCount) {
                XObject xobject = arguments[iExprArgs++].toXObject(context);
                // Each value is converted to the declared type of the Java parameter at the same
                // index.
                args[iJavaArgs] = xobject.toValue(argTypes_[iJavaArgs]);
                iJavaArgs++;
            }
        }

        return args;
    }

    private XObject buildResult(Object result)
    {
        if (result == null) {
            // A null from a void method becomes an empty node set. A null from a method with a
            // return type is kept as an external object holding null.
            if (method_.getReturnType() == void.class) {
                return XEmptyNodeSet.INSTANCE;
            }
            else {
                return new XExternalObject(null);
            }
        }
        else if (result instanceof String) {
            return new XString((String)result);
        }
        else if (result instanceof Number) {
            // Every Number is widened to double; for example, an Integer 3 becomes the XPath
            // number 3.0.
            return new XNumber(((Number)result).doubleValue());
        }
        else if (result instanceof Boolean) {
            return XBoolean.getBoolean((Boolean)result);
        }
        else if (result instanceof XObject) {
            return (XObject)result;
        }
        else if (result instanceof XmlCursor) {
            return new XSingleNodeSet((XmlCursor)result);
        }
        else if (result instanceof XmlCursor[]) {
            XmlCursor[] list = (XmlCursor[])result;
            int length = list.length;
            // The array is copied in its own order into a set created as ordered and sized to the
            // array length.
            XMutableNodeSet nodeSet = XNodeSetFactory.create(XNodeSet.ORDER_ORDERED, length);
            for (int i = 0; i < length; i++) {
                nodeSet.addNode(list[i]);
            }
            return nodeSet;
        }
        else {
            // Any other Java value is kept, wrapped as an external object.
            return new XExternalObject(result);
        }
    }
}
