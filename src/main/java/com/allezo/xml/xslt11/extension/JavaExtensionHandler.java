/*
 * Exposes the public constructors and public methods of one Java class as extension functions,
 * with no extension elements. A hyphenated XPath name is camel-cased to find methods, and the name
 * new selects constructors. To pick among overloads, MethodMatcher evaluates the argument
 * expressions once and scores each candidate by how well every value converts to its parameter
 * type. The best candidate becomes a JavaFunctionPeer that rebuilds the same argument layout on
 * each call.
 */
package com.allezo.xml.xslt11.extension;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.w3c.xsl.XSLTContext;

/**
 *
 * @exclude
 */
public class JavaExtensionHandler extends ExtensionHandler {

  private Class javaClass_;

  public JavaExtensionHandler(String namespaceUri, Class javaClass) {
    super(namespaceUri);
    javaClass_ = javaClass;
  } // ctor


  public boolean isElementAvailable(String name) {
    return false;
  }


  public boolean isFunctionAvailable(String name) {

    if (name.equals("new")) {
      return javaClass_.getConstructors().length > 0;
    }
    name = camelCaseName(name);

    Method[] methods = javaClass_.getMethods();

    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      // Only the name is compared, so a method counts as available whatever its parameter count.
      if (method.getName().equals(name)) {
        return true;
      }
    }
    return false;
  } // isFunctionAvailable(String)


  public ExtensionFunctionPeer getFunctionPeer(XsltContext context, String name, Expression[] args) {

    name = camelCaseName(name);
    // The matcher evaluates the argument expressions right away, so they are computed here as well
    // as on each later call of the peer.
    MethodMatcher matcher = new MethodMatcher(context, args);
    if (name.equals("new")) {
      Constructor[] ctors = javaClass_.getConstructors();
      for (int i = 0; i < ctors.length; i++) {
        matcher.test(ctors[i]);
      }
    }
    else {
      Method[] methods = javaClass_.getMethods();
      for (int i = 0; i < methods.length; i++) {
        matcher.test(methods[i], name);
      }
    }
    return matcher.getFunctionPeer();
  }


  private static class MethodMatcher {
    private Expression[] argExpr_;
    private XObject[] args_;

    private int argCount_;
    private Constructor bestCtorMatch_;
    private Method bestMethodMatch_;
    /**
     * Holds the per-argument conversion scores of the current best candidate; it starts as zeros,
     * so a first candidate needs every score above 0.
     */
    private int[] argMatch_;
    private boolean hasW3cContext_;
    private boolean hasJdContext_;
    private Expression objectExpr_;

    public MethodMatcher(XsltContext context, Expression[] argExpr) {
      argExpr_ = argExpr;
      argCount_ = (argExpr == null ? 0 : argExpr.length);

      if (argCount_ > 0) {
        args_ = new XObject[argCount_];
        argMatch_ = new int[argCount_];

        for (int i = 0; i < argCount_; i++) {
          args_[i] = argExpr[i].toXObject(context);
        }
      }
    } // ctor

    public void test(Method method, String name) {
      if (method.getName().equals(name) &&
          test(method.getParameterTypes(), method.getModifiers(), true)) {
        bestMethodMatch_ = method;
      }
    }
    public void test(Constructor ctor) {
      if (test(ctor.getParameterTypes(), ctor.getModifiers(), false)) {
        bestCtorMatch_ = ctor;
      }
    }

    public boolean test(Class[] argTypes, int modifiers, boolean isMethod) {

      if ( ! Modifier.isPublic(modifiers)) {
        return false;
      }
      int expectedArgCount = argTypes.length;
      int startActual = 0;
      int startExpected = 0;
      Expression objectExpr = null;
      boolean hasW3cContext = false;
      boolean hasJdContext = false;

      if (isMethod && ! Modifier.isStatic(modifiers)) {
        // An instance method takes its target object from the first XPath argument, which is
        // therefore not matched against a parameter.
        if (startActual >= argCount_) {
          return false;
        }
        objectExpr = argExpr_[startActual++];
      }

      if (expectedArgCount > 0) {
        // A leading context parameter is filled in by the peer, not by an XPath argument, so it is
        // left out of the count and the scoring.
        if (argTypes[0] == XSLTContext.class) {
          hasW3cContext = true;
          startExpected++;
        }
        else
        if (argTypes[0] == XsltContext.class) {
          hasJdContext = true;
          startExpected++;
        }
      }

      // Remaining parameters must equal remaining XPath arguments; e.g. an instance method
      // m(XsltContext, String) called with two arguments gives 2-1 == 2-1 and passes.
      if (expectedArgCount - startExpected != argCount_ - startActual) {
        return false;
      }
      int[] argMatchTest = new int[argCount_];
      
      for (int expected = startExpected, actual = startActual; expected < expectedArgCount; expected++, actual++) {
        argMatchTest[actual] = args_[actual].canConvertTo(argTypes[expected]);
        // A candidate must beat the current best on every compared argument; one better on some
        // and not others is rejected, so the outcome can depend on the order reflection lists
        // candidates.
        if (argMatchTest[actual] <= argMatch_[actual]) {
          return false;
        }
      }
      objectExpr_ = objectExpr;
      argMatch_ = argMatchTest;
      hasJdContext_ = hasJdContext;
      hasW3cContext_ = hasW3cContext;

      return true;
    }

    public ExtensionFunctionPeer getFunctionPeer() {
      // Only one kind is tested per lookup, so the shared flags and target belong to the accepted
      // candidate; null means nothing matched.
      if (bestMethodMatch_ != null) {
        return new JavaFunctionPeer(objectExpr_, bestMethodMatch_, hasJdContext_, hasW3cContext_);
      }
      if (bestCtorMatch_ != null) {
        return new JavaFunctionPeer(bestCtorMatch_, hasJdContext_, hasW3cContext_);
      }
      return null;
    }
  } // class MethodMatcher
} // class JavaExtensionHandler
