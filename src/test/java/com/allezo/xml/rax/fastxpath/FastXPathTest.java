/*
 * Tests the compiled-XPath path from end to end. A set of expressions is compiled under group
 * number 5 and written to a temporary file. The compiler's in-memory state is then reset, and the
 * file is loaded back before a document is processed. The result is queried by group and by a
 * 1-based expression index for counts, node sets and node details, and single-element lookups by
 * attribute value are checked. A second test expects a rejected expression to report an error code
 * and the 1-based line where it sits.
 */
package com.allezo.xml.rax.fastxpath;

import static org.junit.Assert.*;

import com.allezo.xml.rax.RaxDocument;

import org.junit.Test;

public class FastXPathTest {
  /**
   * Default namespace urn:d applies only to note, while both items and the root use prefix o for
   * urn:o; the second item has an escaped attribute and an empty child after its text.
   */
  static final String DOC = "<o:order xmlns:o='urn:o' xmlns='urn:d'><o:item id='1'>pen &amp; ink</o:item>"
      + "<o:item id='2' n='a &amp; b'>ink<b/></o:item><note>n</note></o:order>";

  @Test
  public void compileWriteLoadAndProcessAGroup() throws Exception {
    // Index 1 is the first expression, so getCount(5, 1) counts the two items, index 3 the root's
    // three children, and index 4 nothing since x never occurs.
    XPathCompiler.compile(new String[] {"/o:order/o:item", "/*/note", "/*[local-name()='order']/*", "/o:order/x"}, 5);
    java.io.File f = java.io.File.createTempFile("xpaths", ".xpc");
    f.deleteOnExit();
    String file = f.getPath();
    XPathCompiler.write(file);
    // Resetting first proves that everything the processor uses afterwards comes from the written
    // file, not from the earlier compile.
    XPathCompiler.reset();
    XPathLoader.preCompiledLoad(file);
    RaxDocument doc = new RaxDocument(DOC.getBytes("UTF-8"));
    try {
      XPathResult r = new XPathProcessor(doc).processXPaths();
      assertEquals(2, r.getCount(5, 1));
      assertEquals(1, r.getCount(5, 2));
      assertEquals(3, r.getCount(5, 3));
      assertEquals(0, r.getCount(5, 4));
      // Three of the four expressions match at least once, which gives the count of 3.
      assertEquals(3, r.getMatchedXPathCount(5));
      assertEquals("pen & ink", r.getFirstTextNodeString(5, 1));
      FNodeSet items = r.getNodeSet(5, 1);
      FNode ink = items.getNode(1);
      assertEquals("o:item", ink.getQName());
      // The second item's string value is its text alone, because its empty child b adds no
      // characters.
      assertEquals("ink", ink.getXPathValue());
      assertEquals("2", ink.getAttributeValue("id"));
      assertEquals("a & b", ink.getAttributeValue("n"));
      assertEquals("urn:o", ink.getNamespace());
      assertEquals("o", ink.getPrefix("urn:o"));
      assertEquals("o:order", ink.getEnclosingElement().getQName());
      FNode note = r.getNodeSet(5, 2).getNode(0);
      assertEquals("urn:d", note.getNamespace());
      // note's parent is the root order, whose own enclosing element is null.
      assertNull(note.getEnclosingElement().getEnclosingElement());
      assertFalse(r.isSoap(new int[1]));
      FNode byAttr = new XPathProcessor(doc).processSimpleXPath(new SimpleXPath("id", "2", null, "item", "urn:o"));
      assertEquals(ink.getTokenIndex(), byAttr.getTokenIndex());
      assertEquals(ink.getTokenIndex(), new XPathProcessor(doc).processSimpleXPath(new SimpleXPath("n", "a & b", null, null, null)).getTokenIndex());
      // When no element carries the attribute value, the lookup returns null rather than throwing.
      assertNull(new XPathProcessor(doc).processSimpleXPath(new SimpleXPath("id", "3", null, null, null)));
    } finally {
      doc.release();
      // Group 5 is unloaded in finally so the loaded expressions do not outlive this test even
      // when an assertion fails.
      XPathLoader.unload(5);
    }
  }

  @Test
  public void rejectedXPathGivesStatusAndLine() throws Exception {
    try {
      // The unclosed predicate is the second string of the array, and the error line reports that
      // 1-based position as 2.
      XPathLoader.load(new String[] {"/a", "/a/b[", "/c"}, 6);
      fail();
    } catch (XPathCompilerException e) {
      assertEquals(3020, e.getErrorCode());
      assertEquals(2, e.getErrorLine());
    }
    try {
      XPathCompiler.compile("/a\n\nb/c\n".getBytes("UTF-8"));
      fail();
    } catch (XPathCompilerException e) {
      assertEquals(3040, e.getErrorCode());
      assertEquals(3, e.getErrorLine());
    }
  }
}
