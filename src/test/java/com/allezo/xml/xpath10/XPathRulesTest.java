/*
 * Pins the XPath 1.0 rules the engine follows: string and number conversion, node-set comparison,
 * location paths and predicates, and the core string, number, boolean and node functions. parse
 * declares the prefix p, and eval evaluates an expression against a model cursor placed on the
 * sample document and returns the result as a string. chainedWalk drives a ModelWalker directly,
 * and sumDivCountBecomesAverage checks that the parser rewrites one pattern into a dedicated
 * expression.
 */
package com.allezo.xml.xpath10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.NodeSetExpression;
import com.allezo.xml.xpath10.expr.function.Average;
import com.allezo.xml.xpath10.object.XNumber;
import com.allezo.xml.xpath10.object.XString;
import com.allezo.xml.xpath10.parser.ExpressionParser;
import com.allezo.xml.xpath10.parser.XPathParseException;
import com.allezo.xml.xpath10.walk.ModelWalker;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The rules the XPath jobs rest on: conversions, comparisons and the core function library. */
public class XPathRulesTest {
  /**
   * The internal subset makes b's id attribute an ID, which id() depends on; xml:lang on the root
   * serves lang(), and the spaces and newline in p:c serve normalize-space.
   */
  private static final String XML = "<!DOCTYPE lib [<!ATTLIST b id ID #IMPLIED>]>"
      + "<lib xmlns:p='urn:p' xml:lang='en-GB'><b id='x1' n='1'>one</b><b id='x2' n='2'>two</b>"
      + "<b id='x3' n='3'><p:c>  a \n b  </p:c></b></lib>";

  private static Expression parse(String expr) throws Exception {
    ExpressionParser parser = new ExpressionParser();
    parser.getParseContext().declareNamespace("p", "urn:p");
    return parser.parseExpression(expr);
  }

  private static XmlCursor cursor() throws Exception {
    CursorFactory factory = CursorFactory.newInstance("com.allezo.xml.model.ModelCursorFactory");
    return factory.createCursor(new XmlSource(new ByteArrayInputStream(XML.getBytes("UTF-8"))));
  }

  private static String eval(String expr) throws Exception {
    Expression e = parse(expr);
    XPathContext context = new XPathContext();
    context.setNode(cursor());
    // The context node is the document cursor, at position 1 of a set of size 1.
    context.setPosition(1);
    context.setSize(1);
    return e.toXObject(context).toStringValue();
  }

  @Test
  public void stringToNumber() {
    // Surrounding whitespace is trimmed and a leading dot is accepted, but exponents, empty
    // strings, two decimal points and a space after the sign all give NaN.
    assertEquals(12.5, XString.toNumberValue(" 12.5\n"), 0);
    assertEquals(-0.5, XString.toNumberValue("-.5"), 0);
    assertEquals(1234567890123456789.0, XString.toNumberValue("1234567890123456789"), 0);
    assertTrue(Double.isNaN(XString.toNumberValue("1e3")));
    assertTrue(Double.isNaN(XString.toNumberValue("")));
    assertTrue(Double.isNaN(XString.toNumberValue("1.2.3")));
    assertTrue(Double.isNaN(XString.toNumberValue("- 1")));
  }

  @Test
  public void numberToString() {
    assertEquals("1", XNumber.toStringValue(1.0));
    // Negative zero prints as 0, and large or small magnitudes print in full decimals with no
    // exponent.
    assertEquals("0", XNumber.toStringValue(-0.0));
    assertEquals("0.000001", XNumber.toStringValue(1e-6));
    assertEquals("-1234.5", XNumber.toStringValue(-1234.5));
    assertEquals("100000000000000000000", XNumber.toStringValue(1e20));
    assertEquals("NaN", XNumber.toStringValue(Double.NaN));
    assertEquals("-Infinity", XNumber.toStringValue(Double.NEGATIVE_INFINITY));
  }

  @Test
  public void nodeSetComparisons() throws Exception {
    // each node is compared on its own: = and != can both hold
    assertEquals("true", eval("//b/@n = 2 and //b/@n != 2"));
    // No n equals 4, so the comparison is false for every node.
    assertEquals("false", eval("//b/@n = 4"));
    assertEquals("true", eval("//b = 'two'"));
    // The left side is n = 1 and some right-hand node is greater, so the comparison holds.
    assertEquals("true", eval("//b[1]/@n < //b/@n"));
    assertEquals("false", eval("//b/@n > 3"));
    // an empty set equals nothing, not even another empty set, but compares to booleans by emptiness
    assertEquals("false", eval("//none = //none or //none != //none or //none = ''"));
    assertEquals("true", eval("//none = false() and //b = true()"));
    // An attribute that is absent gives an empty set, so != 'x' is false and no b is counted.
    assertEquals("0", eval("count(//b[@none != 'x'])"));
    // < and > turn strings into numbers, so '10' > '9' compares 10 with 9.
    assertEquals("true", eval("'10' > '9' and not('10' < '9')"));
  }

  @Test
  public void pathsAndPredicates() throws Exception {
    assertEquals("x3", eval("//b[last()]/@id"));
    // Predicates apply in turn: position() > 1 leaves x2 and x3, then [1] takes x2.
    assertEquals("x2", eval("//b[position() > 1][1]/@id"));
    // preceding-sibling is a reverse axis, so [1] is the nearest sibling, x2.
    assertEquals("x2", eval("/lib/b[3]/preceding-sibling::b[1]/@id"));
    // The union drops the duplicate x3: {x2, x3} with {x3} counts 2.
    assertEquals("2", eval("count(//b[@n >= 2] | //b[@id = 'x3'])"));
    // The parentheses turn the path into a set taken in document order, so [1] is the first id.
    assertEquals("x1", eval("(//b/@id)[1]"));
    assertEquals("b", eval("name(//p:c/..)"));
  }

  @Test(timeout = 10000)
  public void chainedWalk() throws Exception {
    // the walk xsl:for-each takes; the first two b have no p:c
    ModelWalker walker = ((NodeSetExpression) parse("lib/b/p:c")).getModelWalker();
    XmlCursor node = cursor();
    String names = "";
    // The walker moves the given cursor itself; the loop stops when the next move returns false.
    for (boolean go = walker.gotoFirstNode(node); go; go = walker.gotoNextNode(node)) {
      names += node.getNodeName() + ",";
    }
    assertEquals("p:c,", names);
  }

  @Test
  public void stringFunctions() throws Exception {
    // Arguments are rounded: start 1.5 becomes 2 and length 2.6 becomes 3, giving characters 2 to
    // 4.
    assertEquals("234", eval("substring('12345', 1.5, 2.6)"));
    // Start 0 with length 3 keeps positions from 0 up to below 3, so only characters 1 and 2
    // remain.
    assertEquals("12", eval("substring('12345', 0, 3)"));
    assertEquals("12345", eval("substring('12345', -42, 1 div 0)"));
    // -Infinity plus Infinity is NaN, so no position qualifies and the result is empty.
    assertEquals("", eval("substring('12345', -1 div 0, 1 div 0)"));
    assertEquals("", eval("substring('12345', 0 div 0, 3)"));
    assertEquals("345", eval("substring('12345', 3)"));
    assertEquals("1999|04/01||abc", eval("concat(substring-before('1999/04/01', '/'), '|', "
        + "substring-after('1999/04/01', '/'), '|', substring-before('abc', 'x'), '|', substring-after('abc', ''))"));
    assertEquals("BAR", eval("translate('bar', 'abr-', 'ABR')"));
    assertEquals("a b", eval("normalize-space(//p:c)"));
    // Only XML whitespace is collapsed; the ideographic space U+3000 stays, while the run of
    // space, tab and space shrinks to one space.
    assertEquals("a\u3000 b\u3000", eval("normalize-space(' a\u3000 \t b\u3000')"));
    assertEquals("3 true false", eval("concat(string-length('one'), ' ', starts-with('one', 'on'), ' ', contains('one', 'x'))"));
  }

  @Test
  public void numberAndBooleanFunctions() throws Exception {
    assertEquals("6", eval("sum(//@n)"));
    // The string value "one" is not a number, so the sum is NaN.
    assertEquals("NaN", eval("sum(//b)"));
    assertEquals("3", eval("round(2.5)"));
    // Halves round toward positive infinity: 2.5 becomes 3 and -2.5 becomes -2.
    assertEquals("-2", eval("round(-2.5)"));
    // floor(-0.5) is -1 and ceiling(-0.5) is -0, so the sum prints as -1.
    assertEquals("-1", eval("floor(-0.5) + ceiling(-0.5)"));
    assertEquals("true", eval("true() and not(false()) and boolean('false') and not(boolean(0 div 0))"));
    assertEquals("true", eval("number('x') != number('x')"));
    // The result takes the dividend's sign: -3 mod 2 is -1.
    assertEquals("-1", eval("-3 mod 2"));
  }

  @Test
  public void nodeFunctions() throws Exception {
    // The tokens may come in any order, but id() returns nodes in document order, so [1] is x2,
    // whose text is two.
    assertEquals("two", eval("id('x3 x2')[1]"));
    assertEquals("2", eval("count(id(//b[@n < 3]/@id))"));
    assertEquals("c urn:p p:c", eval("concat(local-name(//p:c), ' ', namespace-uri(//p:c), ' ', name(//p:c))"));
    // lang matches without regard to case, and matches a language prefix that ends at a hyphen: EN
    // matches en-GB; en-US, the bare e and the empty string do not.
    assertEquals("3", eval("count(//b[lang('EN')])"));
    assertEquals("0", eval("count(//b[lang('en-US')])"));
    assertEquals("0", eval("count(//b[lang('e') or lang('')])"));
  }

  @Test
  public void sumDivCountBecomesAverage() throws Exception {
    // The parser replaces the division with an Average node.
    Expression e = new ExpressionParser().parseExpression("sum(//@n) div count(//@n)");
    assertTrue(e.getClass().getName(), e instanceof Average);
    assertEquals("2", eval("sum(//@n) div count(//@n)"));
    // A different set in the denominator still gives the right result: 6 / 2 = 3.
    assertEquals("3", eval("sum(//@n) div count(//b[@n > 1])"));
  }

  @Test
  public void badFunctionCalls() throws Exception {
    // An unknown function, too few arguments and too many arguments all fail while parsing, with
    // "function" in the message.
    for (String expr : new String[] {"nope(1)", "substring('a')", "true(1)"}) {
      try {
        new ExpressionParser().parseExpression(expr);
        fail(expr);
      } catch (XPathParseException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("function"));
      }
    }
  }
}
