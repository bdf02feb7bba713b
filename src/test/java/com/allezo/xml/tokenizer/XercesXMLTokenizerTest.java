/*
 * Checks that the Xerces-based tokenizer produces the same token stream from a file path, a file
 * URL, a URL whose path has spaces, a byte stream and a Reader. The helper tokens drains one token
 * buffer at a time and releases the tokenizer afterwards. A 64-character buffer size forces the
 * small document across several buffers. Other tests cover input-buffer sizing on a large
 * document, peeking the first token, and the error codes for malformed XML and unreadable paths.
 */
package com.allezo.xml.tokenizer;

import static org.junit.Assert.*;

import com.allezo.tokenizer.InputBuffer;
import com.allezo.tokenizer.Token;
import com.allezo.tokenizer.TokenBuffer;
import com.allezo.tokenizer.TokenBufferPool;
import com.allezo.tokenizer.TokenizerException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import org.junit.Test;

public class XercesXMLTokenizerTest {
  /**
   * The sample mixes an XML declaration, an attribute, a non-ASCII character and an entity
   * reference, so each kind of token appears.
   */
  static final String XML = "<?xml version=\"1.0\"?>\n<list a=\"x\">\u00e9<i>one</i><i>t&amp;w</i></list>";

  /** id:text of each token with text, read block by block. */
  static String tokens(XercesXMLTokenizer t, int[] blocks) throws Exception {
    StringBuilder sb = new StringBuilder();
    // blocks[0] counts token buffers, rising after each one is drained; zero-length tokens are
    // skipped so only tokens carrying text are recorded.
    for (TokenBuffer b; (b = t.nextTokenBuffer()) != null; blocks[0]++)
      for (Token k; (k = b.nextToken()) != null; )
        if (k.length > 0) sb.append(k.id).append(':').append(k.value, 0, k.length).append(' ');
    t.release();
    return sb.toString();
  }

  @Test
  public void tokenizesFileUrlStreamAndReaderInBlocks() throws Exception {
    File f = File.createTempFile("tok", ".xml");
    f.deleteOnExit();
    Files.write(f.toPath(), XML.getBytes("UTF-8"));
    String path = f.getPath();
    // Shrinking the pool's buffer size splits even this short document into several blocks;
    // finally restores the larger size for other tests.
    TokenBufferPool.setBufferSize(64);
    try {
      XercesXMLTokenizer t = new XercesXMLTokenizer();
      int[] blocks = new int[1];
      t.execute(null, path, null, null, null, null);
      String file = tokens(t, blocks);
      // The entity reference splits the text t&w into three tokens: the text before it, the entity
      // name, and the text after it.
      assertEquals("20:1.0 2:list 5:a 78:x 79:\u00e9 2:i 79:one 14:i 2:i 79:t 59:amp 79:w 14:i 14:list ", file);
      assertTrue(blocks[0] > 1);
      t.tokenize(f.toURI().toURL());
      assertEquals(file, tokens(t, blocks));
      // Spaces in both the directory and the file name appear escaped in the URL, and the
      // tokenizer must still open the file.
      File spaced = new File(Files.createTempDirectory("a b").toFile(), "c d.xml");
      spaced.deleteOnExit();
      Files.write(spaced.toPath(), XML.getBytes("UTF-8"));
      t.tokenize(spaced.toURI().toURL());
      assertEquals(file, tokens(t, blocks));
      t.tokenize(new ByteArrayInputStream(XML.getBytes("UTF-8")));
      assertEquals(file, tokens(t, blocks));
      // The Reader is passed in the fifth argument of execute, with the path left null.
      t.execute(null, null, null, null, new StringReader(XML), null);
      assertEquals(file, tokens(t, blocks));
    } finally {
      TokenBufferPool.setBufferSize(200 * 1024);
    }
  }

  @Test
  public void keepsInputBuffersOfALargeDocumentToItsLengthAndPeeksFirst() throws Exception {
    // The loop appends until the document passes 120000 characters, mixing two- and three-byte
    // UTF-8 characters with an entity reference.
    StringBuilder sb = new StringBuilder("<d>");
    while (sb.length() < 120000) sb.append("<i>\u00fc&amp;\u20ac\u20ac\u20ac\u20ac\u20ac\u20ac\u20ac\u20ac</i>");
    String xml = sb.append("</d>").toString();
    XercesXMLTokenizer t = new XercesXMLTokenizer();
    t.tokenize(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    int buffers = 0, chars = 0;
    // getInputLength is halved to count characters at two bytes each; the two buffers together
    // must cover exactly the document's length.
    for (InputBuffer b; (b = t.nextInputBuffer()) != null; buffers++) chars += b.getInputLength() / 2;
    assertEquals(2, buffers);
    assertEquals(xml.length(), chars);
    t.tokenize(new ByteArrayInputStream(XML.getBytes("UTF-8")));
    // Peeking gives the first token's id without consuming it, so the next token has the same id.
    assertEquals(XMLToken.XML_DECL_VERSION, t.peekTokenID());
    assertEquals(XMLToken.XML_DECL_VERSION, t.nextToken().id);
    t.release();
  }

  @Test
  public void reportsMalformedDocumentsAndUnreadableFiles() throws Exception {
    XercesXMLTokenizer t = new XercesXMLTokenizer();
    try {
      // The end tag on the second line closes a different element than the open one.
      t.tokenize(new ByteArrayInputStream("<a>\n<b></a>".getBytes("UTF-8")));
      fail();
    } catch (XMLTokenException e) {
      assertEquals(XMLTokenException.ERR_UNMATCHED_END_TAG, e.error);
      assertEquals(2, e.offset);
      assertEquals("End tag does not match the start tag", e.getMessage());
    }
    try {
      // A path that cannot be read fails with the same error code through both tokenize and
      // execute.
      t.tokenize("/nonexistent/x.xml");
      fail();
    } catch (TokenizerException e) {
      assertEquals(TokenizerException.ERROR_UNABLE_TO_READ_INPUT, e.error);
      assertEquals("I/O error", e.getMessage());
    }
    try {
      t.execute(null, "/nonexistent/x.xml", null, null, null, null);
      fail();
    } catch (TokenizerException e) {
      assertEquals(TokenizerException.ERROR_UNABLE_TO_READ_INPUT, e.error);
    }
  }
}
