/*
 * Tokenizes a namespaced document with XMLStreamProcessor and looks up elements, attributes and
 * namespace bindings through the returned XMLStreamContext. It then queues insert, replace and
 * delete edits and checks the written output. A mismatched end tag must make tokenizing fail.
 */
package com.allezo.xml;

import static org.junit.Assert.*;

import com.allezo.xml.tokenizer.XMLTokenizerException;
import com.allezo.xml.xpath.XPathContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class XMLStreamProcessorTest {
  static final String XML = "<?xml version=\"1.0\"?><!--c--><p:list xmlns:p=\"urn:p\" xmlns=\"urn:d\">"
      + "<item id=\"1\">one</item><item id=\"2\" p:kind=\"b\" note=\"A&amp;B\">t&amp;w<b>\u00fc</b></item></p:list>";

  static XMLDocument doc(String xml) throws Exception {
    return new XMLDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  @Test
  public void walksNodesOfATokenizedDocument() throws Exception {
    XMLStreamContext ctx = XMLStreamProcessor.tokenize(doc(XML));
    // Only the second item has p:kind="b", so the lookup finds that element.
    Node item = ctx.getElementBySimpleXPath(new XPathContext("kind", "b", "urn:p", "item", "urn:d"));
    assertEquals(Node.ELEMENT_NODE, item.getNodeType());
    assertEquals("item", item.getQName());
    // Entity references stay as written, "&amp;" rather than "&", and the text of the child b is
    // included in the string value.
    assertEquals("t&amp;w\u00fc", item.getStringValue());
    assertEquals("b", item.getAttribute("p:kind"));
    assertEquals("A&amp;B", item.getAttribute("note"));
    NodeSet attrs = item.getAttributeNodeSet();
    // The three attributes are id, p:kind and note, in that order; the namespace declarations sit
    // on p:list, not on item.
    assertEquals(3, attrs.getNodeCount());
    Node kind = attrs.getNode(1);
    assertEquals("p", kind.getPrefix());
    assertEquals("kind", kind.getLocalName());
    Element list = ctx.getEnclosingElement(item);
    assertEquals("p:list", list.getQName());
    assertNull(ctx.getEnclosingElement(list));
    assertEquals("urn:p", ctx.getNamespaceByPrefix(item, "p"));
    // A null prefix resolves to the default namespace declared on p:list.
    assertEquals("urn:d", ctx.getNamespaceByPrefix(item, null));
    assertEquals("p", ctx.getPrefixByNamespace(item, "urn:p"));
    assertNull(ctx.getElementBySimpleXPath(new XPathContext("id", "3", null, null, null)));
  }

  @Test
  public void updatesApplyWhenTheDocumentIsWritten() throws Exception {
    XMLStreamContext ctx = XMLStreamProcessor.tokenize(doc(XML));
    Node n1 = ctx.getElementBySimpleXPath(new XPathContext("id", "1", null, null, null));
    Node n2 = ctx.getElementBySimpleXPath(new XPathContext("id", "2", null, null, null));
    Element one = new XcxElement(ctx.getXMLTokens(), n1.getTokenIndex());
    Element two = new XcxElement(ctx.getXMLTokens(), n2.getTokenIndex());
    // Only the first 6 chars, "<new/>", are inserted; "<x/>" lies past the given length and never
    // shows up in the output.
    ctx.insertXMLTextBeforeElement(one, "<new/><x/>", 0, 6);
    ctx.replaceElementWithXMLText(two, "<two/>", 0, 6);
    // With these flags the written output has neither the XML declaration nor the comment, as the
    // expected strings show.
    ctx.transformInit(XMLStreamContext.XML_DECLARATION | XMLStreamContext.COMMENT);
    assertTrue(ctx.isElementModified(two));
    // Inserting text before an element does not mark that element modified, while replacing an
    // element does.
    assertFalse(ctx.isElementModified(one));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ctx.writeXML(out);
    assertEquals("<p:list xmlns:p=\"urn:p\" xmlns=\"urn:d\"><new/><item id=\"1\">one</item><two/></p:list>", out.toString("UTF-8"));
    ctx.deleteElement(one);
    out.reset();
    // After the delete, the enclosing p:list still holds the earlier insertion "<new/>" but no
    // longer holds item 1.
    ctx.writeXMLElement(out, ctx.getEnclosingElement(one));
    assertEquals("<p:list xmlns:p=\"urn:p\" xmlns=\"urn:d\"><new/><two/></p:list>", out.toString("UTF-8"));
  }

  @Test
  public void rejectsAMalformedDocument() throws Exception {
    try {
      XMLStreamProcessor.tokenize(doc("<a><b></a>"));
      fail();
    } catch (XMLTokenizerException e) {
      assertEquals("Cannot tokenize: the XML document is not well-formed", e.getMessage());
    }
  }
}
