/*
 * Maps an extension namespace URI to the handler that serves it. The EXSLT common, math and sets
 * namespaces map to fixed Java classes. Any other URI is reduced to its last segment and loaded as
 * a class. That class is either instantiated directly, when it is itself an ExtensionHandler, or
 * wrapped in a JavaExtensionHandler that exposes its public members. Each path returns null when
 * the class cannot be loaded or instantiated.
 */
package com.allezo.xml.xslt11.extension;

/**
 * @exclude
 */

public abstract class ExtensionHandlerFactory {

  private static final String URI_EXSLT_COMMON     = "http://exslt.org/common";
  private static final String URI_EXSLT_MATH       = "http://exslt.org/math";
  private static final String URI_EXSLT_SETS       = "http://exslt.org/sets";
  private static final String URI_EXSLT_FUNCTIONS  = "http://exslt.org/functions";

  private static final String URI_JD               = "http://www.allezo.com/";

  public static ExtensionHandler create(String namespaceUri) {

    if (namespaceUri.equals(URI_EXSLT_COMMON)) {
      return createJavaExtensionHandler(URI_EXSLT_COMMON, "com.allezo.xml.xslt11.extension.exslt.CommonFunctions");
    }
    if (namespaceUri.equals(URI_EXSLT_MATH)) {
      return createJavaExtensionHandler(URI_EXSLT_MATH, "com.allezo.xml.xslt11.extension.exslt.MathFunctions");
    }
    if (namespaceUri.equals(URI_EXSLT_SETS)) {
      return createJavaExtensionHandler(URI_EXSLT_SETS, "com.allezo.xml.xslt11.extension.exslt.SetFunctions");
    }

    // The class name is what follows the last '/' and then the last ':', so a URI ending in
    // /java.util.Date or :java.util.Date yields java.util.Date.
    String className = namespaceUri;
    int pos = className.lastIndexOf('/');
    if (pos != -1) {
      className = className.substring(pos+1);
    }
    pos = className.lastIndexOf(':');
    if (pos != -1) {
      className = className.substring(pos+1);
    }

    Class javaClass = getClass(className);
    if (javaClass != null) {
      if (ExtensionHandler.class.isAssignableFrom(javaClass)) {
        // A handler class is built through its no-argument constructor and keeps whatever
        // namespace that constructor passes to ExtensionHandler, not namespaceUri.
        return createExtensionHandler(javaClass);
      }
      return new JavaExtensionHandler(namespaceUri, javaClass);
    }

    return null;
  }

  private static Class getClass(String className) {
    try {
      // Any Exception from loading, such as an unknown class name, yields null, so create falls
      // through to returning null.
      return Class.forName(className);
    }
    catch (Exception e) {
      return null;
    }
  } // getClass(String)


  private static JavaExtensionHandler createJavaExtensionHandler(String uri, String className) {
    Class javaClass = getClass(className);
    return (javaClass != null ? new JavaExtensionHandler(uri, javaClass) : null);
  }

  private static ExtensionHandler createExtensionHandler(String className) {
    return createExtensionHandler(getClass(className));
  }

  private static ExtensionHandler createExtensionHandler(Class javaClass) {
    try {
      // newInstance needs an accessible no-argument constructor; any failure yields null.
      return (ExtensionHandler) javaClass.newInstance();
    }
    catch (Exception e) {
      return null;
    }
  } // createExtensionHandler(Class)

} // class ExtensionHandlerFactory
