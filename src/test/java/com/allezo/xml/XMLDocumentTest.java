/*
 * Tokenizes a small UTF-8 document read from a stream and again from a mapped buffer, and checks
 * that both give the same tokens and that offsets and lengths count UTF-8 bytes.
 */
package com.allezo.xml;

import static org.junit.Assert.*;

import com.allezo.util.buffer.MappedBuffer;
import com.allezo.xml.tokenizer.XMLToken;
import com.allezo.xml.tokenizer.XMLTokens;
import java.io.ByteArrayInputStream;
import org.junit.Test;

public class XMLDocumentTest {
  /**
   * Lists each token as its ID and the document text it spans, so the tokens of two documents can
   * be compared as strings.
   */
  static String tokens(XMLDocument doc) {
    XMLTokens tokens = new XMLTokens(doc);
    int[] ctx = tokens.getIteratorContext(0);
    StringBuilder sb = new StringBuilder();
    for (XMLToken t; (t = tokens.getNextToken(ctx)) != null; )
      sb.append(t.getID()).append(':').append(doc.getDocumentSubstring(t.getStartOffset(), t.getLength())).append(' ');
    return sb.toString();
  }

  @Test
  public void tokensAndSubstrings() throws Exception {
    byte[] xml = "<a x=\"1\">h\u00e9<b/></a>".getBytes("UTF-8");
    XMLDocument doc = new XMLDocument(new ByteArrayInputStream(xml));
    XMLTokens tokens = new XMLTokens(doc);
    assertEquals("0: 2:a 5:x 78:1 7: 3: 79:h\u00e9 2:b 13: 14:a 76: ", tokens(doc));
    long[] ref = new long[2];
    XMLDocument caller = new XMLDocument(MappedBuffer.getBuffer(xml.length, ref).put(xml).flip(), ref[0], 0, xml.length);
    assertEquals(tokens(doc), tokens(caller));
    assertArrayEquals(xml, caller.getFragmentByteArray(0));
    assertEquals(11, tokens.getNumTokens());
    assertEquals(XMLToken.CHARACTER_DATA, tokens.getTokenID(12));
    // "hé" is 3 bytes in UTF-8: h takes one byte and é takes two.
    assertEquals(3, tokens.getTokenByteLength(12));
    // The start tag takes bytes 0 to 8 and "hé" bytes 9 to 11, so byte 12 starts "<b/>".
    assertEquals("<b/>", new String(doc.getDocumentBytes(12, 4), "UTF-8"));
    doc.release();
  }
}
