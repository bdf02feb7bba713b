/*
 * Represents a call to an extension function inside an XPath expression. The constructor records
 * the argument expressions and an exact-arity signature. On the first evaluation the XsltContext
 * supplies an ExtensionFunctionPeer for the namespace, name and arguments. That peer is cached and
 * invoked with the same argument expressions on every call, and any exception it throws surfaces
 * as an XsltException.
 */
package com.allezo.xml.xslt11.extension;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.expr.function.FunctionType;
import com.allezo.xml.xpath10.expr.function.VariableFunction;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.XsltException;

import java.lang.reflect.InvocationTargetException;

/**
 *
 * @exclude
 */
public class ExtensionFunction extends VariableFunction {

  private String namespaceUri_;
  private String functionName_;
  private ExtensionFunctionPeer peer_;
  private FunctionType type_;

  public ExtensionFunction(String functionName, String namespaceUri, Expression[] arguments) {

    int argCount = (arguments == null ? 0 : arguments.length);

    // An empty or null argument list becomes the shared NULL_ARGUMENTS array, so arguments_ is
    // never null when handed to the peer.
    arguments_ = (argCount > 0 ? arguments : Function.NULL_ARGUMENTS);
    namespaceUri_ = namespaceUri;
    functionName_ = functionName;

    int[] argTypes = new int[argCount];

    for (int i=0; i<argTypes.length; i++) {
      argTypes[i] = arguments[i].getResultType();
    }
    // The name is the namespace in braces followed by the local name; minimum and maximum argument
    // counts are both argCount, so only the arity written in the expression matches.
    type_ = new FunctionType('{' + namespaceUri_ + '}' + functionName_, argTypes, argCount, argCount);
  } // ctor

  /**
   * For subclasses that call their target themselves; setArguments checks the argument count.
   */
  protected ExtensionFunction(String functionName, int argumentCount) {
    functionName_ = functionName;
    type_ = new FunctionType(functionName, XObject.TYPE_VARIABLE, argumentCount);
  }


  public FunctionType getFunctionType() {
    return type_;
  }

  public int getContextDependencies() {
    return Expression.DEP_UNKNOWN;
  }

  public XObject toXObject(XPathContext context) {
    // Lookup needs the XsltContext, so it happens on the first evaluation; the chosen peer is kept
    // and reused for every later call.
    if (peer_ == null) {
      peer_ = XsltContext.cast(context).getExtensionFunctionPeer(namespaceUri_, functionName_, arguments_);
    }
    Throwable exception = null;
    XObject result = null;

    try {
      result = peer_.toXObject(context, arguments_);
    }
    catch (InvocationTargetException e) {
      // Unwraps the reflection wrapper so the reported cause is the exception the extension itself
      // threw.
      exception = e.getTargetException();
    }
    catch (Exception e) {
      exception = e;
    }
    if (exception != null) {
      throw new XsltException("call to extension function '" + type_.name + "' failed", exception);
    }
    return result;
  } // toXObject(XPathContext)

  
  public void accept(ExpressionVisitor visitor) {
    visitor.function(this);
  }

} // class ExtensionFunction
