/*
 * Exercises the processor through the standard JAXP TrAX API. The tests cover factory lookup,
 * parameters and output properties, reusable Templates, the identity transformer, configuration
 * errors, and each Source and Result kind. They also cover include resolution, xsl:document into a
 * DOM, namespaced attributes, and SAX-built templates and handlers. Most tests share one
 * stylesheet that counts the n elements into an out element whose who attribute comes from a
 * namespaced parameter. OUT is that stylesheet's result on XML with the default parameter.
 */
package com.allezo.xml.xslt11.trax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allezo.test.Program;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** TrAX through TransformerFactory.newInstance(), with its sources and results. */
public class TraxTest {
  /**
   * The parameter is in namespace urn:p, so Java code sets it by the name {urn:p}who, and its
   * default is nobody. exclude-result-prefixes keeps the p declaration off the out element.
   */
  private static final String XSL =
      "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:p='urn:p'"
      + " exclude-result-prefixes='p'><xsl:param name='p:who' select=\"'nobody'\"/>"
      + "<xsl:template match='/'><out who='{$p:who}'><xsl:value-of select='count(//n)'/></out>"
      + "</xsl:template></xsl:stylesheet>";
  private static final String XML = "<r><n>1</n><n>2</n></r>";
  private static final String OUT = "<out who=\"nobody\">2</out>";

  /**
   * JUnit builds a new instance for each test, so the URI resolver set in one test does not reach
   * the others.
   */
  private final TransformerFactory factory = TransformerFactory.newInstance();

  private static Source text(String xml) {
    return new StreamSource(new StringReader(xml));
  }

  /**
   * The reader must be namespace aware for the xsl elements it delivers to be recognized by
   * namespace.
   */
  private static XMLReader reader() throws Exception {
    SAXParserFactory spf = SAXParserFactory.newInstance();
    spf.setNamespaceAware(true);
    return spf.newSAXParser().getXMLReader();
  }

  /** Transforms with omitted xml declaration and returns the text written. */
  private static String run(Transformer t, Source in) throws Exception {
    StringWriter out = new StringWriter();
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    t.transform(in, new StreamResult(out));
    return out.toString().trim();
  }

  @Test
  public void newInstanceFindsTheProcessorAndRunsAStylesheet() throws Exception {
    // newInstance must resolve to this package's TransformerFactoryImpl. Setting the parameter by
    // its namespaced name then changes the who attribute from nobody to me.
    assertEquals(TransformerFactoryImpl.class, factory.getClass());
    Transformer t = factory.newTransformer(text(XSL));
    t.setParameter("{urn:p}who", "me");
    assertEquals("me", t.getParameter("{urn:p}who"));
    assertEquals("<out who=\"me\">2</out>", run(t, text(XML)));
    assertEquals("yes", t.getOutputProperty(OutputKeys.OMIT_XML_DECLARATION));
  }

  @Test
  public void templatesAreReusedAndTheIdentityCopies() throws Exception {
    Templates templates = factory.newTemplates(text(XSL));
    assertEquals(OUT, run(templates.newTransformer(), text(XML)));
    assertEquals("<out who=\"nobody\">3</out>",
        run(templates.newTransformer(), text("<r><n/><n/><n/></r>")));
    // A transformer made without a stylesheet copies the input unchanged.
    assertEquals(XML, run(factory.newTransformer(), text(XML)));
  }

  @Test
  public void brokenStylesheetIsAConfigurationError() {
    try {
      factory.newTemplates(text("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
          + "<xsl:template match='/'><xsl:value-of select='count(('/></xsl:template></xsl:stylesheet>"));
      fail();
    } catch (TransformerConfigurationException e) {
      // The configuration error's message must quote the unparsable expression.
      assertTrue(e.getMessage(), e.getMessage().contains("count(("));
    }
  }

  @Test
  public void sourcesOfEachKind() throws Exception {
    Templates templates = factory.newTemplates(text(XSL));
    File file = new File(Program.file(".xml", XML));
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Document dom = dbf.newDocumentBuilder().parse(file);
    // The same Templates must give OUT from a file stream, a namespace-aware DOM and a SAX reader.
    Source[] sources = {
      new StreamSource(file),
      new DOMSource(dom),
      new SAXSource(reader(), new InputSource(new StringReader(XML))),
    };
    for (Source source : sources)
      assertEquals(source.getClass().getName(), OUT, run(templates.newTransformer(), source));
    // a stylesheet read from a DOM, and one built from SAX events
    Document xslDom = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(XSL)));
    assertEquals(OUT, run(factory.newTransformer(new DOMSource(xslDom)), text(XML)));
    // The cast requires the factory to implement SAXTransformerFactory. The handler builds
    // Templates from the parse events fed to it.
    TemplatesHandler th = ((SAXTransformerFactory) factory).newTemplatesHandler();
    XMLReader xr = reader();
    xr.setContentHandler(th);
    xr.parse(new InputSource(new StringReader(XSL)));
    assertEquals(OUT, run(th.getTemplates().newTransformer(), text(XML)));
  }

  @Test
  public void uriResolverServesIncludes() throws Exception {
    // The resolver ignores href and serves the shared stylesheet for any include, with href as its
    // system id. The including stylesheet has no templates of its own, so the whole output comes
    // from the included one.
    factory.setURIResolver((href, base) -> new StreamSource(new StringReader(XSL), href));
    Transformer t = factory.newTransformer(text("<xsl:stylesheet version='1.0'"
        + " xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:include href='urn:part'/></xsl:stylesheet>"));
    assertEquals(OUT, run(t, text(XML)));
  }

  @Test
  public void resultsOfEachKind() throws Exception {
    Templates templates = factory.newTemplates(text(XSL));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    templates.newTransformer().transform(text(XML), new StreamResult(bytes));
    // endsWith is used because the declaration is not omitted here and precedes the out element.
    assertTrue(bytes.toString("UTF-8").endsWith(OUT));

    File file = File.createTempFile("trax", ".xml");
    file.deleteOnExit();
    templates.newTransformer().transform(text(XML), new StreamResult(file));
    assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").endsWith(OUT));

    DOMResult dom = new DOMResult();
    templates.newTransformer().transform(text(XML), dom);
    // The DOMResult is given no node, and the test expects the transformer to supply a Document.
    assertEquals("nobody", ((Document) dom.getNode()).getDocumentElement().getAttribute("who"));

    StringBuilder events = new StringBuilder();
    // The handler records each element's local name and who attribute, plus all character data.
    // That turns the result into out nobody 2.
    templates.newTransformer().transform(text(XML), new SAXResult(new DefaultHandler() {
      public void startElement(String uri, String local, String qName, Attributes atts) {
        events.append(local).append(' ').append(atts.getValue("who"));
      }
      public void characters(char[] ch, int start, int length) {
        events.append(' ').append(ch, start, length);
      }
    }));
    assertEquals("out nobody 2", events.toString());
  }

  @Test
  public void domResultTakesASubDocument() throws Exception {
    DOMResult dom = new DOMResult();
    // The xsl:document output goes to its own href, and the DOM result must still receive r as its
    // document element.
    factory.newTransformer(text("<xsl:stylesheet version='1.1' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='/'><r><xsl:document href='sub/out.xml'><s/></xsl:document></r></xsl:template>"
        + "</xsl:stylesheet>")).transform(text(XML), dom);
    assertEquals("r", ((Document) dom.getNode()).getDocumentElement().getNodeName());
  }

  @Test
  public void attributesKeepTheDefaultNamespace() throws Exception {
    // An unprefixed attribute is in no namespace even inside a default namespace. The output is
    // therefore parsed and the attributes are looked up by namespace, which requires them to be
    // serialized with a prefix.
    String out = run(factory.newTransformer(text("<xsl:stylesheet version='1.0'"
        + " xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'><r>"
        + "<s xmlns='urn:u'><xsl:attribute name='a' namespace='urn:u'>1</xsl:attribute></s>"
        + "<xsl:element name='t' namespace='urn:u'><xsl:attribute name='b' namespace='urn:u'>2</xsl:attribute>"
        + "</xsl:element></r></xsl:template></xsl:stylesheet>")), text(XML));
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(out)));
    assertEquals("1", ((Element) doc.getElementsByTagNameNS("urn:u", "s").item(0)).getAttributeNS("urn:u", "a"));
    assertEquals("2", ((Element) doc.getElementsByTagNameNS("urn:u", "t").item(0)).getAttributeNS("urn:u", "b"));
  }

  @Test
  public void saxTransformerHandlerTransformsParsedEvents() throws Exception {
    // The parameter is set on the handler's transformer, and the result is set before parsing,
    // because events are transformed as the reader delivers them.
    TransformerHandler handler = ((SAXTransformerFactory) factory).newTransformerHandler(factory.newTemplates(text(XSL)));
    handler.getTransformer().setParameter("{urn:p}who", "sax");
    StringWriter out = new StringWriter();
    handler.setResult(new StreamResult(out));
    XMLReader xr = reader();
    xr.setContentHandler(handler);
    xr.parse(new InputSource(new StringReader(XML)));
    assertTrue(out.toString(), out.toString().endsWith("<out who=\"sax\">2</out>"));
  }
}
