package com.allezo.xml.rax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allezo.xml.XmlParseException;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.rax.cursor.RaxCursor;
import com.allezo.xml.rax.token.ByteTokenList;
import com.allezo.xml.rax.token.XmlTokenList;

import org.junit.Test;

/** The stand-in tokenizer's rules, seen through RaxDocument and RaxCursor. */
public class TokenizerRulesTest {
  static RaxDocument doc(String xml) throws Exception {
    return new RaxDocument(xml.getBytes("UTF-8"));
  }

  static int[] ids(XmlTokenList list) {
    int[] ids = new int[list.size()];
    for (int i = 0; i < ids.length; i++) ids[i] = list.getTokenId(i);
    return ids;
  }

  @Test
  public void markupTokens() throws Exception {
    RaxDocument d = doc("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE p:a><p:a xmlns:p=\"u\" xmlns=\"v\" "
        + "x=\"1&lt;&#65;\" p:y=''><!--c--><?t d?></p:a>");
    ByteTokenList bytes = d.getByteTokenList();
    assertArrayEquals(new int[] {0, 20, 21, 23, 27, 1, 2, 9, 77, 12, 10, 77, 12, 5, 78, 59, 75, 7, 4, 5, 7, 3,
        16, 18, 19, 14, 76}, ids(bytes));
    assertArrayEquals(ids(bytes), ids(d.getCharTokenList()));
    assertEquals("p:a", bytes.getTokenValue(25));
    assertEquals("<A", bytes.getTokenValue(15) + bytes.getTokenValue(16));
    assertEquals(0, bytes.getTokenLength(21));
    assertEquals("urn:x", doc("<a xmlns='urn:x'/>").getCharTokenList().getTokenValue(3));
  }

  @Test
  public void textTokens() throws Exception {
    XmlTokenList t = doc("<a> <b/>\r\n<b/>x\r\ny<![CDATA[z]]>&amp;</a>").getCharTokenList();
    assertArrayEquals(new int[] {0, 2, 3, 80, 2, 13, 81, 2, 13, 15, 17, 59, 14, 76}, ids(t));
    assertEquals("x\ny", t.getTokenValue(9));
    assertEquals("&", t.getTokenValue(11));
    // whitespace outside the document element gives no tokens
    assertArrayEquals(new int[] {0, 16, 2, 13, 76}, ids(doc(" <!--c-->\n<a/>\n").getCharTokenList()));
  }

  @Test
  public void encodings() throws Exception {
    String xml = "<a x=\"\u00e9\">h\u00e9 \ud83d\ude00</a>";
    byte[] utf16 = ("\ufeff<?xml version=\"1.0\" encoding=\"UTF-16\"?>" + xml).getBytes("UTF-16LE");
    byte[] latin1 = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a x=\"\u00e9\">h\u00e9</a>").getBytes("ISO-8859-1");
    for (byte[] b : new byte[][] {xml.getBytes("UTF-8"), utf16, latin1}) {
      RaxDocument d = new RaxDocument(b);
      RaxCursor c = RaxJobTest.cursor(b);
      c.toDocumentElement();
      assertTrue(c.getNodeValue().startsWith("h\u00e9"));
      assertEquals("<a x=\"\u00e9\">" + c.getNodeValue() + "</a>", RaxJobTest.write(c, "xml"));
      assertEquals("h\u00e9", d.getByteTokenList().getTokenValue(d.getByteTokenList().size() - 3).substring(0, 2));
      d.getCharTokenList();
      assertEquals(Boolean.FALSE, d.isAllAscii());
    }
    RaxDocument ascii = doc("<a>x</a>");
    ascii.getCharTokenList();
    assertEquals(Boolean.TRUE, ascii.isAllAscii());
    assertEquals("x", ascii.getByteTokenList().getTokenValue(3));
  }

  @Test
  public void malformedInput() throws Exception {
    String[] bad = {"<a>", "<a></b>", "<a x='1' x='2'/>", "<a x=1/>", "<a>&nope;</a>", "<a/><b/>", "text<a/>",
        "<a><!-- -- --></a>", "<a>]]></a>", "<a>&#0;</a>", "<a:/>", "<a b='<'/>", "<a><?xml version='1.0'?></a>",
        "<a><![CDATA[x</a>", "<!-- only -->"};
    for (String s : bad) assertEquals(s, RaxErrorCode.CANNOT_TOKENIZE, code(s.getBytes("UTF-8")));
    assertEquals(RaxErrorCode.UNSUPPORTED_ENCODING, code("<?xml version='1.0' encoding='EBCDIC'?><a/>".getBytes("UTF-8")));
    assertEquals(RaxErrorCode.DECODER_FAILURE, code(new byte[] {'<', 'a', '>', (byte) 0xff, '<', '/', 'a', '>'}));
    assertEquals(RaxErrorCode.FILE_TOO_SMALL, code(new byte[0]));
    assertTrue(doc("<!DOCTYPE a [<!ENTITY e 'x'>]><a>&e;</a>").getStatistics().hasEntityDeclarations());
  }

  static int code(byte[] b) throws Exception {
    try {
      new RaxDocument(b);
    } catch (XmlParseException e) {
      return e.getErrorCode();
    }
    fail(new String(b));
    return 0;
  }

  @Test
  public void statisticsAndMarkupHash() throws Exception {
    RaxStatistics s = doc("<a xmlns:p='u' x='&amp;'><p:b y='1' z='2'>t&#65;<c/></p:b>\r<!--c--><?p?></a>").getStatistics();
    assertArrayEquals(new int[] {3, 3, 1, 0, 3, 2, 1, 2, 1, 1, 2, 1},
        new int[] {s.getElementCount(), s.getAttributeCount(), s.getNamespaceDeclCount(), s.getDefaultNamespaceDeclCount(),
        s.getMaxElementDepth(), s.getMaxAttributePerElement(), s.getMaxNsDeclPerElement(), s.getElementsWithAttributeCount(),
        s.getElementsWithNsDeclCount(), s.getEntityRefCount(), s.getTextNodeCount(), s.getCharRefCount()});
    assertTrue(s.hasCarriageReturns() && s.hasComments() && s.hasProcessingInstructions());
    String hash = doc("<a x='1'><b>text</b></a>").getStatistics().getMarkupHashString();
    assertEquals(48, hash.length());
    assertEquals(hash, doc("<a x='2'><b>other</b></a>").getStatistics().getMarkupHashString());
    assertFalse(hash.equals(doc("<a y='1'><b>text</b></a>").getStatistics().getMarkupHashString()));
    assertTrue(doc("<a/>").validate());
  }

  @Test
  public void cursorMoves() throws Exception {
    RaxCursor c = RaxJobTest.cursor("<r xmlns:q='urn:q'><q:a i='1'/>t<b>u</b><!--c--></r>".getBytes("UTF-8"));
    c.toDocumentElement();
    assertEquals(4, c.getNodeChildCount());
    assertTrue(c.toFirstChild());
    assertEquals("urn:q", c.getNodeNamespaceUri());
    assertTrue(c.toNextAttribute());
    assertEquals("i", c.getNodeName());
    c.toParent();
    assertTrue(c.toNextSibling() && c.toNextSibling());
    assertEquals("b", c.getNodeName());
    assertTrue(c.toPreviousSibling());
    assertEquals("t", c.getNodeValue());
    assertTrue(c.toNextSibling(4));
    assertEquals("c", c.getNodeValue());
    assertFalse(c.toNextSibling());
    assertTrue(c.toParent());
    assertEquals("r", c.getNodeName());
    assertEquals("<b xmlns:q=\"urn:q\">u</b>", RaxJobTest.write(c.toFirstChild(0) && c.toNextSibling(0) ? c : null, "xml"));
  }

  @Test
  public void raxModelFactoryMatchesModelFactory() throws Exception {
    byte[] b = "<a x='1\r\n2\t3'>&#x1F600;<?p?></a>".getBytes("UTF-8");
    XmlCursor rax = CursorFactory.newInstance("com.allezo.xml.rax.model.RaxModelCursorFactory").createCursor(new XmlSource("file:t", b));
    XmlCursor model = CursorFactory.newInstance("com.allezo.xml.model.ModelCursorFactory").createCursor(new XmlSource("file:t", b));
    assertEquals(RaxJobTest.write(model, "xml"), RaxJobTest.write(rax, "xml"));
    assertEquals(RaxJobTest.write(model, "c14n"), RaxJobTest.write(rax, "c14n"));
  }
}
