/*
 * Parses documents into RaxDocument and walks and writes them through RaxCursor, comparing the
 * results with the model cursors. It covers node values, attribute normalization, namespace
 * declarations in c14n and c14n-exclusive output, the bytes kept by the xml writer, cursor moves,
 * and the error for a mismatched end tag.
 */
package com.allezo.xml.rax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allezo.xml.XmlParseException;
import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.rax.cursor.RaxCursor;
import com.allezo.xml.rax.cursor.RaxCursorFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** A document parsed by the accelerator stand-in, walked and written by a RaxCursor. */
public class RaxDocumentTest {
  /**
   * The document holds CRLF line ends, a comment, a processing instruction, an entity and a
   * character reference, a CRLF inside an attribute, a CDATA section and both forms of empty
   * element.
   */
  static final String DOC = "<?xml version=\"1.0\"?>\r\n<!--c--><?go now?>\r\n"
      + "<p:r xmlns:p=\"urn:p\" xmlns=\"urn:d\" a=\"x &amp; &#x41;\r\ny\"><![CDATA[<c>]]>t\r\n<e/><f></f></p:r>";

  static String write(XmlCursor c, String method) throws Exception {
    return write(c, new OutputFormat(method));
  }

  static String write(XmlCursor c, OutputFormat f) throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // The format passed in is changed, so the declaration stays off for any later write that uses
    // the same format.
    f.setValue(OutputFormat.OMIT_XML_DECLARATION, Boolean.TRUE);
    c.writeTo(f, new XmlResult(bos));
    return bos.toString("UTF-8");
  }

  static RaxCursor cursor(byte[] xml) throws Exception {
    return new RaxCursorFactory().createCursor("file:t.xml", new RaxDocument(xml));
  }

  @Test
  public void parsesWalksAndWrites() throws Exception {
    RaxCursor c = cursor(DOC.getBytes("UTF-8"));
    XmlCursor model = CursorFactory.newInstance("com.allezo.xml.model.ModelCursorFactory")
        .createCursor(new XmlSource("file:t.xml", DOC.getBytes("UTF-8")));
    assertTrue(c.toDocumentElement());
    assertEquals("urn:p", c.getNodeNamespaceUri());
    assertTrue(c.toNextAttribute());
    // "&amp;" and "&#x41;" are resolved and the CRLF in the value becomes one space; the namespace
    // declarations are not walked as attributes.
    assertEquals("x & A y", c.getNodeValue());
    c.toDocumentElement();
    // The element's value joins the CDATA content and the text, with the CRLF turned into "\n";
    // the empty elements add nothing.
    assertEquals("<c>t\n", c.getNodeValue());
    // The start tag is rebuilt, with the default namespace declaration first and the attribute
    // re-escaped, while the CDATA section, the CRLF and both empty-element forms are written as
    // they were.
    assertEquals("<p:r xmlns=\"urn:d\" xmlns:p=\"urn:p\" a=\"x &amp; A y\"><![CDATA[<c>]]>t\r\n<e/><f></f></p:r>",
        write(c, "xml"));
    c.toRoot();
    for (String method : new String[] {"c14n", "c14n-exclusive"}) {
      assertEquals(method, write(model, method), write(c, method));
    }
    // Exclusive c14n drops the comment, ends the processing instruction with a newline, turns
    // CDATA into escaped text and moves xmlns="urn:d" down to e and f, the elements that use it.
    assertEquals("<?go now?>\n<p:r xmlns:p=\"urn:p\" a=\"x &amp; A y\">&lt;c&gt;t\n"
        + "<e xmlns=\"urn:d\"></e><f xmlns=\"urn:d\"></f></p:r>", write(c, "c14n-exclusive"));
  }

  @Test
  public void namespaceDeclarationsAndEndTags() throws Exception {
    // In d1, xmlns='' on b undoes no default and is dropped, while on d it undoes urn:u from c and
    // is kept.
    String d1 = "<a><b xmlns=''>x</b><c xmlns='urn:u'><d xmlns=''/></c></a>";
    String c1 = "<a><b>x</b><c xmlns=\"urn:u\"><d xmlns=\"\"></d></c></a>";
    String d2 = "<a xmlns='urn:d'><b xmlns=''><c>t</c></b></a >";
    String p = "<p:a xmlns:p=\"urn:u\"><p:b xmlns:p=\"urn:v\"><p:c xmlns:p=\"urn:u\"></p:c></p:b></p:a>";
    // The xml:lang on a reaches c in the subset, redeclared namespaces are kept wherever their URI
    // changes, and exclusive c14n drops the default namespace that no element uses.
    String[][] cases = { // document, method ("sub": from the document element's first grandchild,
        // "#default": the default namespace is an inclusive prefix), output
        {d1, "c14n", c1}, {d1, "c14n-exclusive", c1}, {d1, "c14n-exclusive #default", c1}, {d2, "sub c14n", "<c>t</c>"},
        {"<a xml:lang='x&amp;&quot;\u00e9'><b><c>t</c></b></a>", "sub c14n", "<c xml:lang=\"x&amp;&quot;\u00e9\">t</c>"},
        {"<a xmlns='urn:u'><b xmlns='urn:v'><c xmlns='urn:u'>t</c></b></a >", "c14n",
            "<a xmlns=\"urn:u\"><b xmlns=\"urn:v\"><c xmlns=\"urn:u\">t</c></b></a>"},
        {p, "c14n-exclusive", p},
        {"<p:a xmlns:p='urn:p' xmlns='urn:d' owner='x'/>", "c14n-exclusive", "<p:a xmlns:p=\"urn:p\" owner=\"x\"></p:a>"}};
    for (String[] t : cases) {
      byte[] xml = t[0].getBytes("UTF-8");
      // Every case runs on a RaxCursor, a model cursor and a RaxModel cursor, and the assertion
      // message names the cursor.
      for (XmlCursor c : new XmlCursor[] {cursor(xml),
          CursorFactory.newInstance("com.allezo.xml.model.ModelCursorFactory").createCursor(new XmlSource("file:t.xml", xml)),
          CursorFactory.newInstance("com.allezo.xml.rax.model.RaxModelCursorFactory").createCursor(new XmlSource("file:t.xml", xml))}) {
        if (t[1].startsWith("sub ")) {
          c.toDocumentElement();
          c.toFirstChild();
          c.toFirstChild();
        }
        OutputFormat f = new OutputFormat(t[1].replaceAll("sub | #default", ""));
        if (t[1].endsWith("#default")) f.setC14nInclusivePrefixList(new ArrayList<>(Arrays.asList("")));
        assertEquals(c.getCursorName() + " " + t[0] + " " + t[1], t[2], write(c, f));
      }
    }
    // the byte writer: the end tag keeps its '>', the subtree below xmlns='' is in no namespace
    RaxCursor c = cursor(d2.getBytes("UTF-8"));
    // The document element's start tag is rewritten with double quotes, but b's start tag keeps
    // the single quotes from the document bytes.
    assertEquals("<a xmlns=\"urn:d\"><b xmlns=''><c>t</c></b></a>", write(c, "xml"));
    c.toDocumentElement();
    c.toFirstChild();
    c.toFirstChild();
    assertEquals("<c>t</c>", write(c, "xml"));
  }

  /** Each step on fresh cursors: the accelerator's cursor caches element ends in its tokens. */
  static String moves(XmlCursor c, int step) throws Exception {
    c.toDocumentElement();
    c.toFirstChild();
    // Step 0 reads e's string value and its child count.
    if (step == 0) return c.getNodeValue() + c.getNodeChildCount();
    c.toFirstChild();
    // Step 1 tries to move before c, the first child, and reports whether it moved and which node
    // it is on.
    if (step == 1) return c.toPreviousSibling() + c.getNodeName();
    // Saves the position at c, so the last move can be retried from there after walking forward.
    XmlCursor.Position start = c.getPosition();
    while (c.getNodeType() != 7) c.toNextNode();
    boolean fromEnd = c.toNextSibling();
    c.setPosition(start);
    return fromEnd + " " + c.toNextSibling() + c.getNodeName();
  }

  @Test
  public void cursorMovesAsTheModelDoes() throws Exception {
    byte[] xml = "<r><e a='x&amp;y'><c>1</c></e>2</r>".getBytes("UTF-8");
    for (int step = 0; step < 3; step++) {
      XmlCursor model = CursorFactory.newInstance("com.allezo.xml.model.ModelCursorFactory")
          .createCursor(new XmlSource("file:t.xml", xml));
      assertEquals("step " + step, moves(model, step), moves(cursor(xml), step));
    }
  }

  @Test
  public void malformedDocumentGivesCodeAndMessage() throws Exception {
    try {
      // The constructor parses at once, so the malformed document fails before any cursor is made.
      new RaxDocument("<a>\n<b></a>".getBytes("UTF-8"));
      fail();
    } catch (XmlParseException e) {
      assertEquals(RaxErrorCode.CANNOT_TOKENIZE, e.getErrorCode());
      assertTrue(e.getMessage(), e.getMessage().endsWith("end tag does not match the start tag 'b' at line 2, column 4"));
    }
  }
}
