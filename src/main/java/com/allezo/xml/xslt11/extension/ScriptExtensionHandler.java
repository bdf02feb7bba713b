/*
 * Serves an extension namespace whose functions are written in a scripting language run through
 * Apache BSF. addScript loads the engine for the language on its first call and executes each
 * script in it, so the functions those scripts define become callable. The engine exists only
 * after that first call, so lookups need a prior addScript. Availability is probed with a typeof
 * check, and each lookup returns a ScriptFunctionPeer bound to the shared engine.
 */
package com.allezo.xml.xslt11.extension;

import com.allezo.xml.util.XmlUtil;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xslt11.XsltContext;

import org.apache.bsf.BSFEngine;
import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;

/**
 *
 * @exclude
 */
public class ScriptExtensionHandler extends ExtensionHandler {

  private BSFEngine bsfEngine_;
  private String language_;

  public ScriptExtensionHandler(String namespaceUri, String language) {
    
    super(namespaceUri);
    language_ = language;
  }


  public String getLanguage() {
    return language_;
  }

  public void addScript(String script) throws BSFException {

    if (bsfEngine_ == null) {
      BSFManager bsfManager = new BSFManager();
      bsfEngine_ = bsfManager.loadScriptingEngine(language_);
    }

    bsfEngine_.exec("ExtensionScript", Integer.MIN_VALUE, Integer.MIN_VALUE, script);
  } // addScript(String)


  public boolean isElementAvailable(String name) {
    return false;
  }


  public ExtensionFunctionPeer getFunctionPeer(XsltContext context, String name, Expression[] args) {

    // Hyphenated names are camel-cased, e.g. format-date becomes formatDate, the same name
    // isFunctionAvailable checks.
    name = camelCaseName(name);
    return new ScriptFunctionPeer(name, bsfEngine_);
  }


  public boolean isFunctionAvailable(String name) {

    name = camelCaseName(name);
    try {
      // asks the engine whether a global function of that name is defined, without calling it;
      // only a plain name is put into the expression
      return XmlUtil.isNCName(name) && name.indexOf('.') < 0 && Boolean.TRUE.equals(bsfEngine_.eval(
          "ExtensionScript", Integer.MIN_VALUE, Integer.MIN_VALUE, "typeof " + name + " == 'function'"));
    }
    catch (Exception e) {
      return false;
    }
  }

} // class ScriptExtensionHandler
