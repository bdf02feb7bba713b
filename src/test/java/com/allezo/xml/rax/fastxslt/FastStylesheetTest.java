/*
 * Tests FastStylesheet against a small XSLT stylesheet. One test runs the class as its own program
 * over temporary XML and XSL files and expects it to report that fast and normal output agree. The
 * other test transforms several order documents with one FastStylesheet instance. It uses a
 * listener to see when a template is built for a document's markup and when an existing one is
 * reused.
 */
package com.allezo.xml.rax.fastxslt;

import static org.junit.Assert.*;

import com.allezo.test.Program;
import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class FastStylesheetTest {
  /**
   * exclude-result-prefixes keeps the o declaration off the output. The root template counts items
   * through an attribute value template and then adds a comment after them.
   */
  static final String XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:o='urn:o' exclude-result-prefixes='o'>"
      + "<xsl:template match='/o:order'><total n='{count(o:item)}'><xsl:apply-templates select='o:item'/>"
      + "<xsl:comment>end</xsl:comment></total></xsl:template>"
      + "<xsl:template match='o:item'><i p='{@price}'><xsl:value-of select='.'/></i></xsl:template></xsl:stylesheet>";

  static String order(String a, String b) {
    // Only the price values and the first item's text vary between calls, and a comment sits
    // between the two items.
    return "<o:order xmlns:o='urn:o'><o:item price='" + a + "'>pen" + a + "</o:item><!-- c --><o:item price='" + b + "'>ink</o:item></o:order>";
  }

  @Test
  public void fastAndNormalTransformationAgree() throws Exception {
    // An entity, a character reference and a CDATA section containing "<" and "&" exercise
    // escaping in both transforms.
    String xml = order("2 &amp; &#x20AC;", "3").replace(">ink<", "><![CDATA[x < y & z]]><");
    Program p = Program.run(FastStylesheet.class.getName(), Program.file(".xml", xml), Program.file(".xsl", XSL));
    // Standard output must be exactly "ok" and a newline, with standard error used as the failure
    // message.
    assertEquals(p.err, "ok\n", p.out);
  }

  @Test
  public void aDocumentWithTheSameMarkupReusesTheTemplate() throws Exception {
    FastStylesheet fs = new FastStylesheet(new XmlSource("x.xsl", XSL.getBytes("UTF-8")));
    String[] created = new String[1];
    // The listener records the URI of whichever document caused a new template to be created.
    fs.setListener((uri, doc) -> created[0] = uri);
    assertEquals("<total n=\"2\"><i p=\"2\">pen2</i><i p=\"3\">ink</i><!--end--></total>", run(fs, order("2", "3"), "a.xml"));
    assertEquals("a.xml", created[0]);
    assertEquals("<total n=\"2\"><i p=\"10\">pen10</i><i p=\"7\">ink</i><!--end--></total>", run(fs, order("10", "7"), "b.xml"));
    // b.xml differs from a.xml only in text values, so no template is created and the recorded URI
    // stays a.xml.
    assertEquals("a.xml", created[0]);
    // markup that differs in a text node's place or in a namespace URI gets its own template
    assertEquals("<total n=\"2\"><i p=\"10\">pen10</i><i p=\"7\"/><!--end--></total>", run(fs, order("10", "7").replace(">ink<", "><"), "c.xml"));
    assertEquals("c.xml", created[0]);
    // With another namespace URI no template matches o:order, so only the text nodes come out:
    // "pen10ink".
    assertEquals("pen10ink", run(fs, order("10", "7").replace("urn:o", "urn:other"), "d.xml"));
    assertEquals("d.xml", created[0]);
  }

  static String run(FastStylesheet fs, String xml, String uri) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    fs.transform(new XmlSource(uri, xml.getBytes("UTF-8")), new XmlResult(out));
    String s = out.toString("UTF-8");
    // Drops everything up to the first "?>", which is the XML declaration of the written result.
    return s.substring(s.indexOf("?>") + 2).trim();
  }
}
