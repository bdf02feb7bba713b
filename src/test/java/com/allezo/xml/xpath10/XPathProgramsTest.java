/*
 * Runs the XPath command-line tool and the expression-tree printer as separate programs and checks
 * what they print. MODEL passes a system property that selects the model cursor factory; xmlFile
 * writes a small namespaced document to a temporary file that is deleted on exit.
 */
package com.allezo.xml.xpath10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allezo.test.Program;
import com.allezo.xml.xpath10.expr.visitor.ExprTreeWriter;
import com.allezo.xml.xpath10.tool.XPathProcessor;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** Jobs 3 and 4: the XPath command line and the expression tree, started as the README does. */
public class XPathProgramsTest {
  /**
   * The JVM option names the model cursor factory, so the tool reads documents through it.
   */
  private static final String[] MODEL =
      {"-Dcom.allezo.xml.cursor.CursorFactory=com.allezo.xml.model.ModelCursorFactory"};
  private static final String XML = "<lib xmlns:p='urn:p'><book id='b1'><p:price>10.5</p:price></book>"
      + "<book id='b2'><p:price>20</p:price></book></lib>";

  private static String xmlFile() throws Exception {
    Path f = Files.createTempFile("xpath", ".xml");
    f.toFile().deleteOnExit();
    return Files.write(f, XML.getBytes("UTF-8")).toString();
  }

  @Test
  public void evaluatesWithNamespacePrefix() throws Exception {
    String xml = xmlFile();
    Program p = Program.run(MODEL, XPathProcessor.class.getName(),
        "-n", "q", "urn:p", "sum(//q:price) + count(/lib/book[q:price > 15])", xml);
    assertEquals(p.err, 0, p.exitCode);
    assertEquals("31.5", p.out);
    // -v adds a description of the result, including its type, before the node set is printed.
    p = Program.run(MODEL, XPathProcessor.class.getName(), "-v", "//book[2]/@id", xml);
    assertTrue(p.out, p.out.contains("result type : node-set"));
    assertTrue(p.out, p.out.endsWith("nodeset1{1: @id}"));
    p = Program.run(MODEL, XPathProcessor.class.getName(), "-n", "q", "urn:p", "//q:price/text()", xml);
    // Text nodes are listed with a one-based index and their quoted values.
    assertEquals("nodeset2{1: \"10.5\", 2: \"20\"}", p.out);
  }

  @Test
  public void malformedExpressionIsReported() throws Exception {
    // An unclosed predicate must exit non-zero and name the step that failed to parse.
    Program p = Program.run(MODEL, XPathProcessor.class.getName(), "//book[", xmlFile());
    assertTrue(p.exitCode != 0);
    assertTrue(p.err, p.err.contains("XPathParseException: cannot parse LocationStep"));
    // A prefix with no -n binding is reported by name.
    p = Program.run(MODEL, XPathProcessor.class.getName(), "x:a", xmlFile());
    assertTrue(p.err, p.err.contains("no namespace uri defined for prefix 'x'"));
  }

  @Test
  public void printsExpressionTree() throws Exception {
    // The tree indents one tab per level and marks a parenthesised group with ( and ).
    Program p = Program.run(ExprTreeWriter.class.getName(), "-$x * (1 + 2)");
    assertEquals(p.err, 0, p.exitCode);
    assertEquals("[Operation] * \n\t-$x <com.allezo.xml.xpath10.expr.misc.VariableReference>\n"
        + "\t(\n\t\t[Operation]+\n\t\t\t1\n\t\t\t2\n\t)\n", p.out);
  }
}
