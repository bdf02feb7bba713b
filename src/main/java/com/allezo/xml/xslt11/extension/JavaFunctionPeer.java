/*
 * Invokes a Java constructor or method chosen by JavaExtensionHandler. On each call the XPath
 * arguments are evaluated again and converted to the parameter types. The engine supplies an
 * optional leading context object, and for instance methods the first argument is the target
 * rather than a parameter. The return value is mapped back to an XPath string, number, boolean,
 * node set or wrapped external object, and reflection exceptions propagate to the caller.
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

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/** Supports calling an extension function implemented as a Java
 *  constructor or method.
 *
 */
public class JavaFunctionPeer extends ExtensionFunctionPeer {

    /**
     * The expression yielding the target of an instance method; it is null for static methods and
     * constructors.
     */
    private Expression object_;
    private java.lang.reflect.Method method_;
    private Constructor constructor_;
    private Class[] argTypes_;
    private boolean hasJdContext_;
    private boolean hasW3cContext_;


    public JavaFunctionPeer(Constructor constructor, boolean hasJdContext, boolean hasW3cContext) {

      constructor_ = constructor;
      argTypes_ = constructor.getParameterTypes();
      hasJdContext_ = hasJdContext;
      hasW3cContext_ = hasW3cContext;
    } // ctor
     

    public JavaFunctionPeer(Expression object, Method method, boolean hasJdContext, boolean hasW3cContext) {

      object_ = object;
      method_ = method;
      argTypes_ = method.getParameterTypes();
      hasJdContext_ = hasJdContext;
      hasW3cContext_ = hasW3cContext;
    }

    private static int getArgCount(Expression object, Method method, boolean hasJdContext, boolean hasW3cContext) {

      int count = method.getParameterTypes().length;

      if (object != null) {
        count++;
      }
      if (hasJdContext || hasW3cContext) {
        count--;
      }
      return count;
    }


    public XObject toXObject(XPathContext context, Expression[] arguments) throws Exception {

      Object result = null;
      Object[] args = buildArguments(context, arguments);

      if (method_ != null) {
        Object object = null;
        if (object_ != null) {
          // The target is evaluated again on every call and unwrapped to a plain Java value; a
          // static method gets null, which invoke ignores.
          object = object_.toXObject(context).toValue();
        }
        result = method_.invoke(object, args);
      }
      else {
        result = constructor_.newInstance(args);
      }

      return buildResult(result);
    }

    private Object[] buildArguments(XPathContext context, Expression[] arguments) {

      // Java argument count is the XPath count, plus one for a context parameter, minus one for
      // the target; e.g. instance m(XsltContext, String) with two XPath arguments gives 2+1-1 = 2.
      int argumentCount = (arguments == null ? 0 : arguments.length);

      if (hasJdContext_ || hasW3cContext_) {
        argumentCount++;
      }
      if (object_ != null) {
        argumentCount--;
      }

      Object[] args = null;

      // With no Java arguments args stays null, which Method.invoke and Constructor.newInstance
      // accept for a parameterless call.
      if (argumentCount > 0) {

        args = new Object[argumentCount];

        int iJavaArgs =  0;
        int iExprArgs = 0;

        // The W3C interface receives an adapter over the engine's context, while a parameter of
        // the engine's own type receives the context directly; either way it fills slot 0.
        if (hasW3cContext_) {
          args[iJavaArgs++] = new JavaXsltContext(XsltContext.cast(context));
        }
        else
        if (hasJdContext_) {
          args[iJavaArgs++] = XsltContext.cast(context);
        }

        if (object_ != null) {
          // Skips the XPath argument already used as the target, so expression and Java indexes
          // run one apart.
          iExprArgs++;
        }

        for ( ; iJavaArgs < argumentCount; iJavaArgs++) {
          XObject xobject = arguments[iExprArgs++].toXObject(context);
          // Each value is converted to the declared type of the same Java slot, so argTypes_ must
          // line up with the layout built above.
          args[iJavaArgs] = xobject.toValue(argTypes_ [iJavaArgs]);
        }
      }
      return args;
    } // buildArguments(...)


    private XObject buildResult(Object result) {

      if (result == null) {

        // A void method yields the empty node set; a null from a method with a return type becomes
        // an external object wrapping null.
        if (method_.getReturnType() == void.class) {
          return XEmptyNodeSet.INSTANCE;
        }
        return new XExternalObject(null);
      }
      if (result instanceof String) {
        return new XString((String) result);
      }
      if (result instanceof Number) {
        // Every Number goes through double, so a Long above 2^53 loses precision, e.g.
        // 9007199254740993 becomes 9007199254740992.
        return new XNumber(((Number) result).doubleValue());
      }
      if (result instanceof Boolean) {
        return XBoolean.getBoolean((Boolean) result);
      }
      if (result instanceof XObject) {
        return (XObject) result;
      }
      if (result instanceof XmlCursor) {
        return new XSingleNodeSet((XmlCursor) result);
      }
      if (result instanceof XmlCursor[]) {
        XmlCursor[] list = (XmlCursor[]) result;
        int length = list.length;

        // Array order is kept; the set is created as ordered with room for every element.
        XMutableNodeSet nodeSet = XNodeSetFactory.create(XNodeSet.ORDER_ORDERED, length);

        for (int i = 0; i < length; i++) {
          nodeSet.addNode(list[ i]);
        }
        return nodeSet;
      }

      return new XExternalObject(result);
    }
}
