package com.allezo.xml.output;

import com.allezo.io.Encoding;
import com.allezo.xml.XmlResult;
import com.allezo.xml.output.stream.Stream;
import com.allezo.xml.output.stream.StreamFactory;

import java.io.IOException;

/**
 * Markup language output.
 */
public abstract class MarkupOutput extends Output {

  //-------------------------------------------------------------------------
  // Fields
  //-------------------------------------------------------------------------
  
  protected static final int BUFFER_SIZE = 4096;
  /**
   * This is the last valid index in a BUFFER_SIZE buffer: 4096 - 1 = 4095.
   */
  protected static final int MAX_POS = BUFFER_SIZE - 1;
  /**
   * The XmlResult used by this output.
   */
  protected XmlResult result_;
  /**
   * The encoding used by this output.
   */
  protected Encoding encoding_;
  /**
   * last output was a new line 
   */
  protected boolean outNewLine_;
  /**
   * output should be flushed frequently
   */
  protected boolean outAutoFlush_;
  /**
   * true if the document should be pretty-printed
   */
  protected boolean indent_;
  /**
   * true if an element node is open
   */
  protected boolean elementStarted_;
  /**
   * Byte-block stream.
   */
  protected Stream stream_;
  /**
   * Namespace support.
   */
  protected NamespaceSupport nsSupport_;
  /**
   * Attributes currently being added to any open element.
   */
  protected AttributeList attributes_;

  /**
   * Last indent for pretty-print.
   */
  private int outIndent_;

  //-------------------------------------------------------------------------
  // Construction
  //-------------------------------------------------------------------------
  
  /**
   * Constructs a new MarkupOutput.
   * @param oformat The output format.
   * @param result The result.
   * @throws IOException IO error.
   */
  public MarkupOutput(OutputFormat oformat, XmlResult result) throws IOException {
    super(oformat, result.getUri());
    result_ = result;
    outIndent_ = 0;
    outNewLine_ = true;
    // This is a virtual call from the constructor. Overrides run before subclass constructors, but
    // outputFormat_ is already set by the super call.
    nsSupport_ = createNamespaceSupport();
    attributes_ = new AttributeList();
    encoding_ = outputFormat_.getEncoding(Encoding.UTF8);
    stream_ = StreamFactory.createStream(result_, encoding_);
    // Console streams are flushed at every println so that the output shows up interactively.
    outAutoFlush_ = (stream_.getOutputStream() == System.out || stream_.getOutputStream() == System.err);
  }

  public Stream getStream() {
    return stream_;
  }

  protected NamespaceSupport createNamespaceSupport() {
    return new NamespaceSupport();
  }

  public void endDocument() throws IOException {
    // Any pending start tag is closed before the trailing newline is written.
    flushNode(false);
    // This guarantees the document ends with exactly one newline.
    if (!outNewLine_) {
      println();
    }
    stream_.flush();
  }
  
  public void addComment(String value) throws IOException {
    // The open start tag is closed first, because a comment cannot appear inside a tag.
    flushNode(true);
    if (indent_) {
      printLineBreak();
    }
    Stream s = stream_;
    s.printSmallByte('<');
    s.printSmallByte('!');
    s.printSmallByte('-');
    s.printSmallByte('-');
    s.printString(value);
    s.printSmallByte('-');
    s.printSmallByte('-');
    s.printSmallByte('>');
  }
  
  public void addAttribute(String name, String prefix, String uri, String value) throws IOException {
    if (!elementStarted_) {
      // Attributes are accepted only while a start tag is still open.
      throw new IOException("cannot add attribute " + name + "='" + value + "' (no element open)");
    }
    if (uri != null) {
      name = nsSupport_.adjustAttributeName(name, prefix, uri);
    }
    attributes_.add(name, value);
  }
  
  /**
   * This implementation stores the namespace in the support.
   * @param prefix The prefix (may be null).
   * @param uri The namespace URI.
   * @param canShadow if true, the namespace is only added while an element
   *                  is open and has no attributes yet.
   * @throws IOException - if the prefix is already bound to another
   *                       namespace URI.
   */
  public void addNamespace(String prefix, String uri, boolean canShadow) throws IOException {
    // A shadowable declaration is silently dropped when no element is open or when attributes have
    // already been added.
    if (canShadow) {
      if (!elementStarted_) {
        return;
      }
      if (attributes_.size() != 0) {
        return;
      }
    }
    // The flag is inverted. canShadow=true becomes SHADOW_ERROR for a conflicting binding, and
    // false becomes SHADOW_ALLOW.
    nsSupport_.addDeclaration(prefix, uri, !canShadow);
  }
  
  public String getNamespacePrefix(String uri) {
    return nsSupport_.getPrefix(uri);
  }

  public void cleanup() throws IOException {
    // result_.cleanup() runs even if the flush throws.
    try {
      if (stream_ != null) {
        stream_.flush();
      }
    } finally {
      result_.cleanup();
    }
  }
  
  //-------------------------------------------------------------------------
  // abstract
  //-------------------------------------------------------------------------
  
  protected abstract void flushNode(boolean isAttProcessed) throws IOException;
  protected abstract void printLineBreak() throws IOException;

  //-------------------------------------------------------------------------
  // String handling
  //-------------------------------------------------------------------------
  
  /**
   * Writes a new line to the stream.
   * @throws IOException IO error.
   */
  protected final void println() throws IOException {
    stream_.printSmallByte('\n');
    outNewLine_ = true;
    if (outAutoFlush_) {
      stream_.flush();
    }
  }

  /**
   * Prints an attribute.
   * @param name The normalized name of the attribute.
   * @param value The value.
   * @throws IOException IO error.
   */
  protected void printAttribute(String name, String value) throws IOException {
    Stream s = stream_;
    s.printSmallByte(' ');
    s.printString(name);
    s.printSmallByte('=');
    s.printSmallByte('\"');
    s.printString(value);
    s.printSmallByte('\"');
  }

  /**
   * Prints a numeric character reference.
   * @param c The character; a high surrogate is combined with next.
   * @param next The following character, or -1 if there is none.
   * @return true if next was consumed as part of a surrogate pair.
   * @throws IOException IO error.
   */
  protected final boolean printCharReference(int c, int next) throws IOException {
    boolean success = false;
    if (c >= 0xD800 && c <= 0xDBFF) {
      if (next >= 0xDC00 && next <= 0xDFFF) {
        // A surrogate pair is combined into one code point. For example, 0xD83D followed by 0xDE00
        // gives 0x3D*0x400 + 0x200 + 0x10000 = 0x1F600, printed as &#128512;.
        c = ((c - 0xD800) * 0x400) + (next - 0xDC00) + 0x10000;
        success = true;
      }
    }
    Stream s = stream_;
    s.printSmallByte('&');
    s.printSmallByte('#');
    s.printString(Integer.toString(c));
    s.printSmallByte(';');
    return success;
  }
  
  /**
   * Prints a numeric character reference for the character at offset.
   * @param c The character at offset.
   * @return The offset of the last character consumed.
   * @throws IOException IO error.
   */
  protected final int printCharReference(char c, String text, int offset, int limit) throws IOException {
    int next = 0;
    // At the last character next is -1, so a trailing high surrogate is printed as its own
    // reference.
    if (offset < limit - 1) {
      next = text.charAt(offset + 1);
    } else {
      next = -1;
    }
    if (printCharReference(c, next)) {
      // The returned offset points at the last consumed character, and the caller still advances
      // past it.
      offset++;
    }
    return offset;
  }

  /**
   * Prints a processing instruction on its own line when indenting; end is "?>" in XML, ">" in
   * HTML.
   */
  protected void printProcessingInstruction(String target, String data, String end)
    throws IOException {
    flushNode(true);
    if (indent_) {
      printLineBreak();
    }
    Stream stream = stream_;
    stream.printSmallByte('<');
    stream.printSmallByte('?');
    stream.printString(target);
    stream.printSmallByte(' ');
    stream.printString(data);
    stream.printString(end);
  }

  /**
   * Prints the document type declaration of the output format for the root element.
   */
  protected void printDocTypeDeclaration(String rootName)
    throws IOException {
    Stream stream = stream_;
    stream.printString("<!DOCTYPE ");
    stream.printString(rootName);
    // With a public identifier this gives <!DOCTYPE root PUBLIC "pub" "sys">, otherwise
    // <!DOCTYPE root SYSTEM "sys">.
    if (outputFormat_.getDocTypePublic() != null) {
      stream.printString(" PUBLIC \"");
      stream.printString(outputFormat_.getDocTypePublic());
      stream.printSmallByte('"');
      // The html method may give a public identifier alone.
      if (outputFormat_.getDocTypeSystem() == null) {
        stream.printSmallByte('>');
        println();
        return;
      }
      stream.printSmallByte(' ');
      stream.printSmallByte('"');
    }
    else {
      stream.printString(" SYSTEM \"");
    }
    stream.printString(outputFormat_.getDocTypeSystem());
    stream.printSmallByte('"');
    stream.printSmallByte('>');
    println();
  }

  protected final void printIndent() throws IOException {
    // Indentation starts content on the line, so the line is no longer fresh.
    outNewLine_ = false;
    stream_.printSmallBytes(' ', outIndent_);
  }

  protected final void increasePrintIndent() {
    // Each level adds two spaces. Increases and decreases must pair up, or the indent can go
    // negative.
    outIndent_ += 2;
  }

  protected final void decreasePrintIndent() {
    outIndent_ -= 2;
  }

}
