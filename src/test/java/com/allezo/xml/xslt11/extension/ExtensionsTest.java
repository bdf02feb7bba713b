/*
 * Checks extension-function calls by running the Stylesheet command line as a separate program.
 * The calls cover a static Java method bound through a java: namespace, constructor and instance
 * methods of an xsl:script class, and this class's own methods that take a context. They also
 * cover EXSLT functions, JavaScript script functions, and the error for a missing method.
 * assertOutput requires exit code 0, showing stderr otherwise, and exact stdout.
 */
package com.allezo.xml.xslt11.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allezo.test.Program;
import com.allezo.xml.xslt11.Stylesheet;
import com.allezo.xml.xslt11.XsltContext;

import org.junit.Test;
import org.w3c.xsl.XSLTContext;

/** Extension functions called from stylesheets run by the XSLT command line. */
public class ExtensionsTest {
  /**
   * The repeated 3 makes the distinct count of n values 3 rather than 4. The first two n values
   * are 3 and 1.
   */
  private static final String XML = "<r><n>3</n><n>1</n><n>3</n><n>2</n></r>";

  /** Runs a text-output stylesheet with the given namespaces, top-level elements and root template. */
  private static Program xslt(String namespaces, String top, String template) throws Exception {
    // Version 1.1 is declared, and namespaces is spliced into the stylesheet start tag. The top
    // elements go before xsl:output, and template becomes the body of the root rule.
    String xsl = Program.file(".xsl", "<xsl:stylesheet version='1.1' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' "
        + namespaces + ">" + top + "<xsl:output method='text'/><xsl:template match='/'>" + template
        + "</xsl:template></xsl:stylesheet>");
    return Program.run(Stylesheet.class.getName(), "-cf", "com.allezo.xml.model.ModelCursorFactory",
        Program.file(".xml", XML), xsl);
  }

  private static void assertOutput(String expected, Program p) {
    assertEquals(p.err, 0, p.exitCode);
    assertEquals(expected, p.out);
  }

  /** Called from a stylesheet: the XSLT 1.1 context and the processor's own context. */
  public static String where(XSLTContext context, String s) {
    return s + context.getContextPosition() + "/" + context.getContextSize();
  }

  /**
   * The contextParameters test expects this to give each selected n's text, 3 and then 1.
   */
  public static String node(XsltContext context) {
    return context.getNode().getNodeValue();
  }

  @Test
  public void staticJavaMethod() throws Exception {
    assertOutput("5", xslt("xmlns:math='java:java.lang.Math'", "", "<xsl:value-of select='math:max(2, 5)'/>"));
  }

  @Test
  public void constructorAndInstanceMethodsOfAnXslScriptClass() throws Exception {
    assertOutput("cba:3", xslt("xmlns:sb='urn:sb'",
        "<xsl:script implements-prefix='sb' language='java' src='java:java.lang.StringBuilder'/>",
        "<xsl:variable name='b' select=\"sb:new('abc')\"/>"
        + "<xsl:value-of select='sb:reverse($b)'/>:<xsl:value-of select='sb:length($b)'/>"));
  }

  @Test
  public void contextParameters() throws Exception {
    // The namespace URI ends with this class's name, which binds prefix t to where and node. The
    // context parameter is not written in the stylesheet, so where is called with only 'n' and
    // node with no arguments.
    assertOutput("n1/2=3,n2/2=1,", xslt("xmlns:t='http://www.allezo.com/" + ExtensionsTest.class.getName() + "'", "",
        "<xsl:for-each select='//n[position() &lt; 3]'>"
        + "<xsl:value-of select=\"t:where('n')\"/>=<xsl:value-of select='t:node()'/>,</xsl:for-each>"));
  }

  @Test
  public void exsltCommonMathAndSets() throws Exception {
    // Trace: the fragment's a values x, y, x have 2 distinct values. m:max over the n values 3, 1,
    // 3, 2 is 3. Distinct n by value gives 3, 1, 2, which counts 3.
    assertOutput("2 3 3", xslt("xmlns:exsl='http://exslt.org/common' xmlns:set='http://exslt.org/sets'"
        + " xmlns:m='http://exslt.org/math'", "<xsl:variable name='v'><a>x</a><a>y</a><a>x</a></xsl:variable>",
        "<xsl:value-of select=\"concat(count(set:distinct(exsl:node-set($v)/a)), ' ', m:max(//n), ' ',"
        + " count(set:distinct(//n)))\"/>"));
  }

  @Test
  public void javaScriptFunction() throws Exception {
    // string(//n) takes the first n, so greet receives "3".
    assertOutput("42 hello 3", xslt("xmlns:js='urn:js'",
        "<xsl:script implements-prefix='js' language='javascript'>"
        + "function twice(x) { return x * 2; } function greet(s) { return 'hello ' + s; }</xsl:script>",
        "<xsl:value-of select=\"concat(js:twice(21), ' ', js:greet(string(//n)))\"/>"));
  }

  @Test
  public void functionAvailableDoesNotCallTheScript() throws Exception {
    // The final js:count() must return 1. That shows the three function-available checks did not
    // run count and increment n.
    assertOutput("true true false 1", xslt("xmlns:js='urn:js'", "<xsl:script implements-prefix='js' language='javascript'>"
        + "var n = 0; function count() { return ++n; } function len(s) { return s.length; }</xsl:script>",
        "<xsl:value-of select=\"concat(function-available('js:count'), ' ', function-available('js:len'), ' ',"
        + " function-available('js:none'), ' ', js:count())\"/>"));
  }

  @Test
  public void missingMethodIsAnError() throws Exception {
    // An unknown method gives exit code 4 and a message naming the namespace URI and the function.
    Program p = xslt("xmlns:math='java:java.lang.Math'", "", "<xsl:value-of select='math:no-such-method(1)'/>");
    assertEquals(4, p.exitCode);
    assertTrue(p.err, p.err.contains("no extension function 'java:java.lang.Math:no-such-method'"));
  }
}
