/*
 * Calls a global function in a BSF scripting engine. Each XPath argument is evaluated and
 * unwrapped to a plain Java value, and the function is called by name with no target object. The
 * result becomes an XPath string, number or boolean, or otherwise an external object.
 */
package com.allezo.xml.xslt11.extension;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XBoolean;
import com.allezo.xml.xpath10.object.XNumber;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.object.XString;

import org.apache.bsf.BSFEngine;

/** Supports calling an extension function implemented in a scripting
 *  language.
 *
 */
public class ScriptFunctionPeer extends ExtensionFunctionPeer {

  private BSFEngine engine_;
  private String functionName_;


  public ScriptFunctionPeer(String functionName, BSFEngine engine) {
    functionName_ = functionName;
    engine_       = engine;
  }


  public XObject toXObject(XPathContext context, Expression[] arguments) throws Exception {

    Object[] args = null;

    int argCount = arguments.length;

    // With no arguments, args stays null and is passed to the engine as such.
    if (argCount > 0) {

      args = new Object[argCount];
      for (int i = 0; i < argCount; i ++) {
        args[i] = buildArgument(context, arguments[i]);
      }
    }

    Object result = engine_.call(null, functionName_, args);

    return buildResult(result);
  } // toXObject(XPathContext, Expression[])


  private Object buildArgument(XPathContext context, Expression argument) {

    return argument.toXObject(context).toValue();
  } // buildArgument(XPathContext, Expression)


  private XObject buildResult(Object result) {

    if (result instanceof String) {
      return new XString((String) result);
    }
    if (result instanceof Number) {
      return new XNumber(((Number) result).doubleValue());
    }
    if (result instanceof Boolean) {
      return XBoolean.getBoolean((Boolean) result);
    }
    // Anything else, including a null result, is wrapped so it can travel through XPath
    // expressions and unwrap again when passed to a later extension call.
    return new XExternalObject(result);
  } // buildResult(Object)

}
