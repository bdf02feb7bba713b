package com.allezo.xml.xslt11.extension;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xslt11.XsltContext;

/**
 *
 * @exclude
 */
public abstract class ExtensionHandler {

  private String namespaceUri_;

  public ExtensionHandler(String namespaceUri) {
    namespaceUri_ = namespaceUri;
  } // ctor


  public boolean implementsUri(String namespaceUri) {
    return namespaceUri_.equals(namespaceUri);
  }


  public abstract boolean isFunctionAvailable(String functionName);
  public abstract boolean isElementAvailable(String functionName);
  public abstract ExtensionFunctionPeer getFunctionPeer(XsltContext context, String name, Expression[] args);


  /**
   * Utility method to convert an extension method name to camel case
   * i.e. some-function-name ==> someFunctionName
   */
  public static String camelCaseName(String name) {

    int pos = name.indexOf('-');

    if (pos == -1) {
      return name;
    }

    StringBuffer buffer = new StringBuffer();

    while (true) {
      if (pos > 0) {
        buffer.append(name.substring(0, pos));
      }
      if (pos < name.length()-1) {
        buffer.append(Character.toUpperCase(name.charAt(pos+1)));
      }
      // always consume the dash and the character after it
      name = name.substring(Math.min(pos+2, name.length()));
      pos = name.indexOf('-');
      if (pos != -1) {
        continue;
      }
      buffer.append(name.substring(pos+1));
      break;
    }
    return buffer.toString();
  } // camelCaseName(String)

} // class ExtensionHandler
