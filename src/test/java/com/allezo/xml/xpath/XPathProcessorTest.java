/*
 * Tests the path matcher that runs loaded XPaths over a document's tokens, and the SwNode view
 * built over the same loaded paths. Paths are compiled and loaded first; processXPaths then
 * returns a context that holds a count and a node set per path index, and a separate group
 * addressed by the number 7. The @After hook unloads everything, so each test starts with nothing
 * loaded.
 */
package com.allezo.xml.xpath;

import static org.junit.Assert.*;

import com.allezo.xml.Node;
import com.allezo.xml.NodeSet;
import com.allezo.xml.SwNodeSet;
import com.allezo.xml.XMLDocument;
import java.io.ByteArrayInputStream;
import org.junit.After;
import org.junit.Test;

public class XPathProcessorTest {
  static final String XML = "<e:Env xmlns:e=\"urn:e\"><e:Body><item id=\"1\">one</item>"
      + "<item id=\"2\" p=\"q\">t<b>wo</b></item><other/></e:Body></e:Env>";
  /**
   * The first path matches the two items, the second matches all three children of Body by local
   * name, and the third, unprefixed, matches nothing.
   */
  static final String[] PATHS = { "/e:Env/e:Body/item", "/*[local-name()='Env']/*/*", "/Env" };

  static XMLDocument doc() throws Exception {
    return new XMLDocument(new ByteArrayInputStream(XML.getBytes("UTF-8")));
  }

  @After
  public void unload() {
    XPathLoader.unload();
  }

  @Test
  public void processesLoadedPathsOverTheTokens() throws Exception {
    XPathCompiler.compile(PATHS);
    XPathLoader.load(PATHS);
    // Loading with 7 sets up a second group whose results are read through the two-argument
    // overloads.
    XPathLoader.load(new String[] { "/e:Env/e:Body" }, 7);
    RAXContext ctx = new XPathProcessor(doc()).processXPaths();
    assertEquals(2, ctx.getCount(0));
    assertEquals(3, ctx.getCount(1));
    // A path with no match has a count of 0 and a null node set, and it is left out of the
    // matched-path count of 2.
    assertEquals(0, ctx.getCount(2));
    assertNull(ctx.getNodeSet(2));
    assertEquals(2, ctx.getMatchedXPathCount());
    NodeSet items = ctx.getNodeSet(0);
    assertEquals("1", items.getFirstNode().getAttribute("id"));
    // The string value of the second item joins its text and its child's text into "two".
    assertEquals("two", items.getNextNode().getStringValue());
    assertEquals("one", ctx.getFirstTextNodeString(0));
    assertEquals(1, ctx.getCount(7, 0));
    assertEquals("e:Body", ctx.getNodeSet(7, 0).getFirstNode().getQName());
  }

  @Test
  public void walksTheSamePathsThroughSwNodes() throws Exception {
    XPathLoader.load(PATHS);
    // Index 1 selects the second loaded path, so the set holds the three children of Body in
    // document order.
    NodeSet set = new SwNodeSet(doc(), 1);
    assertEquals(3, set.getNodeCount());
    assertEquals("one", set.getFirstNode().getStringValue());
    Node two = set.getNextNode();
    assertEquals(Node.ELEMENT_NODE, two.getNodeType());
    assertEquals("two", two.getStringValue());
    assertEquals("q", two.getAttribute("p"));
    NodeSet attrs = two.getAttributeNodeSet();
    // Attributes come back in document order, id and then p, and the set ends with null.
    assertEquals(2, attrs.getNodeCount());
    Node id = attrs.getFirstNode();
    assertEquals(Node.ATTRIBUTE_NODE, id.getNodeType());
    assertEquals("id", id.getQName());
    assertEquals("2", id.getNodeValue());
    assertEquals("p", attrs.getNextNode().getLocalName());
    assertNull(attrs.getNextNode());
    assertEquals("other", set.getNextNode().getLocalName());
    assertNull(set.getNextNode());
    // The first node of path 1 is the unprefixed first item, so its prefix is null.
    Node body = new SwNodeSet(doc(), 1).getFirstNode();
    assertNull(body.getPrefix());
  }

  @Test
  public void rejectsPathsTheCompilerCannotTake() throws Exception {
    try {
      // The relative second path is refused with code 3040, and the line reported is its one-based
      // position in the array.
      XPathCompiler.compile(new String[] { "/a", "b/c" });
      fail();
    } catch (XPathCompilerException e) {
      assertEquals(3040, e.getCompilerErrorCode());
      assertEquals(2, e.getCompilerErrorLine());
    }
    try {
      // Loading alone refuses a positional predicate, and the error points at the first path.
      XPathLoader.load(new String[] { "/a[1]" });
      fail();
    } catch (XPathCompilerException e) {
      assertEquals(1, e.getCompilerErrorLine());
    }
    try {
      // With no paths loaded, processing fails with status 2990.
      new XPathProcessor(doc()).processXPaths();
      fail();
    } catch (XPathProcessorException e) {
      assertEquals(2990, e.getStatus());
    }
  }
}
