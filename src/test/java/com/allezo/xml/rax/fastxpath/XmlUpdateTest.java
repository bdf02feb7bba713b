/*
 * Tests the edits XmlUpdate records and writes out. Before each test, XPath group 7 locates the
 * four elements a, b, c and d, and a new XmlUpdate is built on the document. Each test calls
 * transformInit with a maximum edit count, records deletes, inserts or replacements against those
 * nodes, and compares the serialized text. After each test the document is released and the group
 * unloaded.
 */
package com.allezo.xml.rax.fastxpath;

import static org.junit.Assert.*;

import com.allezo.xml.rax.RaxDocument;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class XmlUpdateTest {
  /**
   * The prolog holds a declaration, a comment and a processing instruction, so deleteGlobal has
   * items to drop.
   */
  static final String DOC = "<?xml version=\"1.0\"?>\n<!-- c -->\n<?pi x?>\n<r><a>1</a><b><c/>2</b><d/></r>";
  RaxDocument doc;
  XmlUpdate up;
  FNode a, b, c, d;

  @Before
  public void setUp() throws Exception {
    XPathLoader.load(new String[] {"/r/a", "/r/b", "/r/b/c", "/r/d"}, 7);
    doc = new RaxDocument(DOC.getBytes("UTF-8"));
    XPathResult r = new XPathProcessor(doc).processXPaths();
    a = r.getNodeSet(7, 1).getNode(0);
    b = r.getNodeSet(7, 2).getNode(0);
    c = r.getNodeSet(7, 3).getNode(0);
    d = r.getNodeSet(7, 4).getNode(0);
    up = new XmlUpdate(doc);
  }

  @After
  public void tearDown() throws Exception {
    doc.release();
    XPathLoader.unload(7);
  }

  String doc() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    up.writeXml(out);
    // The cut uses the offset of "<r>" in the unedited input, so it assumes the edits leave the
    // prolog's length unchanged, as every test that calls doc() does.
    return out.toString("UTF-8").substring(DOC.indexOf("<r>"));
  }

  String element(FNode e) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    up.writeXmlElement(out, e);
    return out.toString("UTF-8");
  }

  @Test
  public void deleteInsertAndReplaceAreWritten() throws Exception {
    up.transformInit(10);
    up.deleteElement(a);
    // Inserted text is written verbatim, so "<x/>" becomes markup rather than escaped characters.
    up.insertTextBeforeElement(b, "<x/>");
    up.insertTextAfterElement(b, "é");
    // The two numbers are an offset and a length: offset 2, length 8 takes "<e>3</e>" out of
    // "..<e>3</e>..", dropping the dots.
    up.replaceElementWithXmlText(d, "..<e>3</e>..", 2, 8);
    assertTrue(up.isDocumentModified());
    assertEquals("<r><x/><b><c/>2</b>é<e>3</e></r>", doc());
  }

  @Test
  public void editsNeedAnInitializedTransformWithinItsMaximum() throws Exception {
    // Before transformInit no edit is recorded, so the document stays unmodified.
    up.deleteElement(a);
    assertFalse(up.isDocumentModified());
    up.transformInit(1);
    up.deleteElement(a);
    // With a maximum of 1, this second edit is dropped and d stays in the output.
    up.deleteElement(d);
    assertEquals("<r><b><c/>2</b><d/></r>", doc());
  }

  @Test
  public void aDeletedOrReplacedElementIsNotEditedAgain() throws Exception {
    up.transformInit(10);
    up.replaceElementWithXmlText(b, "<y/>", 0, 4);
    // Edits aimed at the replaced b, or at c inside it, are ignored. An insert after b is still
    // kept, as the expected "<y/>w" shows.
    up.deleteElement(b);
    up.deleteElement(c);
    up.insertTextAfterElement(c, "z");
    up.insertTextAfterElement(b, "w");
    assertEquals("<r><a>1</a><y/>w<d/></r>", doc());
  }

  @Test
  public void modificationsCountForTheElementAndItsAncestors() throws Exception {
    up.transformInit(10);
    // Inserting after c changes only c's parent, so b counts as modified while c itself and its
    // sibling a do not.
    up.insertTextAfterElement(c, "3");
    assertFalse(up.isElementModified(c));
    assertTrue(up.isElementModified(b));
    assertFalse(up.isElementModified(a));
    assertEquals("<b><c/>32</b>", element(b));
    assertEquals("<c/>", element(c));
    up.deleteElement(a);
    // A deleted element writes as the empty string.
    assertEquals("", element(a));
  }

  @Test
  public void deleteGlobalLeavesOutPrologItems() throws Exception {
    up.transformInit(1);
    // The flags are OR'd. The declaration and comment go together with the newlines that followed
    // them, while the processing instruction and its newline remain.
    up.deleteGlobal(XmlUpdate.XML_DECLARATION | XmlUpdate.COMMENT);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    up.writeXml(out);
    assertEquals("<?pi x?>\n<r><a>1</a><b><c/>2</b><d/></r>", out.toString("UTF-8"));
  }
}
