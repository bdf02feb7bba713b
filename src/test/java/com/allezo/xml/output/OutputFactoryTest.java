/*
 * Parses small documents into model cursors and writes them back with the xml, html, text and c14n
 * output methods, checking escaping, the XML declaration, indenting and character encodings.
 */
package com.allezo.xml.output;

import static org.junit.Assert.assertEquals;

import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.model.ModelCursorFactory;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import org.junit.Test;

public class OutputFactoryTest {
  private static XmlCursor parse(String xml) throws Exception {
    return new ModelCursorFactory().createCursor(new XmlSource(xml.getBytes("UTF-8")));
  }

  private static String write(String xml, OutputFormat format) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    parse(xml).writeTo(format, new XmlResult(out));
    return out.toString("UTF-8");
  }

  @Test
  public void xmlMethodWritesModel() throws Exception {
    String xml = "<a x=\"1&amp;2\"><b/>t&lt;\u00e9<!--c--><?p d?></a>";
    // The xml method adds a UTF-8 declaration and a newline, and the body comes back exactly as it
    // was written.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml,
        write(xml, new OutputFormat("xml")));
  }

  @Test
  public void htmlMethodWritesEmptyElementsAndRawScript() throws Exception {
    OutputFormat format = new OutputFormat("html");
    format.setIndent(false);
    // The html method writes <br/> as <br> and leaves "<" inside a script unescaped, while "&lt;"
    // in ordinary text stays escaped.
    assertEquals("<html><body>a<br>&lt;<script>if (1 < 2) x();</script></body></html>\n",
        write("<html><body>a<br/>&lt;<script>if (1 &lt; 2) x();</script></body></html>", format));
    format.setIndent(true);
    // With indenting on, each nesting level is indented by two spaces.
    assertEquals("<html>\n  <head>\n    <title>t</title>\n  </head>\n</html>\n",
        write("<html><head><title>t</title></head></html>", format));
  }

  @Test
  public void textMethodWritesOnlyText() throws Exception {
    // Only text is written, with "&lt;" resolved, so "a", "<" and "b" run together.
    assertEquals("a<b", write("<r>a<x>&lt;</x>b</r>", new OutputFormat("text")));
  }

  @Test
  public void writerResultAndCharacterReferences() throws Exception {
    StringWriter w = new StringWriter();
    OutputFormat format = new OutputFormat("xml");
    format.setOmitXmlDeclaration(true);
    parse("<a>\u00e9</a>").writeTo(format, new XmlResult(w));
    assertEquals("<a>\u00e9</a>", w.toString());
    // The surrogate pair is written as a single character reference for its code point, not as two
    // references.
    assertEquals("<a>&#128512;</a>", write("<a>\ud83d\ude00</a>", format));
    format.setEncoding("US-ASCII");
    // US-ASCII cannot hold é, so it is written as &#233;.
    assertEquals("<a>&#233;</a>", write("<a>\u00e9</a>", format));
  }

  @Test
  public void c14nMethodWritesUtf8Characters() throws Exception {
    // c14n writes attributes in double quotes and characters as raw UTF-8, with no declaration.
    assertEquals("<a b=\"\u00e9\">\ud83d\ude00</a>", write("<a b='\u00e9'>\ud83d\ude00</a>", new OutputFormat("c14n")));
  }

  @Test
  public void isoLatin1EncodingWritesLatin1Bytes() throws Exception {
    OutputFormat format = new OutputFormat("xml");
    format.setOmitXmlDeclaration(true);
    format.setEncoding("ISO-Latin-1");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    parse("<a>caf\u00e9</a>").writeTo(format, new XmlResult(out));
    // Read back as ISO-8859-1 the bytes match, so "ISO-Latin-1" is taken as an encoding with one
    // byte per character.
    assertEquals("<a>caf\u00e9</a>", out.toString("ISO-8859-1"));
  }
}
