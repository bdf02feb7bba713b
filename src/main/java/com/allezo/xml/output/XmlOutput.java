/*
 * Serializes the output calls as XML text on the stream that MarkupOutput sets up. A start tag is
 * held open after startElement; flushNode closes it with '>' when content follows, or with '/>'
 * when the element ends first, and then endElement writes no end tag. Text is escaped through
 * 128-entry tables for ASCII, wrapped in a CDATA section for CDATA-section elements, and written
 * as character references where the encoding cannot print it. With indenting on, line breaks and
 * indentation go before tags only while no non-whitespace text has been written since the last
 * break.
 */
package com.allezo.xml.output;

import com.allezo.xml.XmlResult;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.output.stream.Stream;

import java.io.IOException;

public final class XmlOutput extends MarkupOutput {
    public XmlOutput(OutputFormat outputFormat, 
      XmlResult xmlDestination)
      throws IOException {
        super(outputFormat, xmlDestination);
        level_ = new XmlLevel();
        level_.level = -1;
        indent_ = outputFormat_.getIndent(false);
        // Unless omitted, the XML declaration comes first: version defaults to "1.0", encoding is
        // the encoding's name, and standalone appears as "yes" or "no" only when set.
        if (!outputFormat_.getOmitXmlDeclaration(false)) {
            stream_.printString("<?xml");
            printAttribute("version",
              outputFormat_.getVersion("1.0"));
            printAttribute("encoding", encoding_.getName());
            if (outputFormat_.getStandalone() != null) {
                printAttribute("standalone",
                  outputFormat_.getStandalone().booleanValue()? "yes": "no");
            }
            stream_.printSmallByte('?');
            stream_.printSmallByte('>');
            println();
        }
        // A document type declaration is wanted only when a system identifier is set; flushElement
        // writes it before the first start tag, using that element's name.
        printDocTypeDeclaration_ = outputFormat_.getDocTypeSystem() != null;
    }
    public void startElement(String namespaceUri, String name, NamespaceDecl namespaceContext, boolean isCDataSectionElement)
      throws IOException {
        // flushNode(true) closes the parent's pending start tag with '>' because this element is
        // its content, or ends a CDATA section left open by earlier text.
        flushNode(true);
        elementStarted_ = true;
        nsSupport_.startElement(namespaceUri, namespaceContext, level_.namespaceContext);
        XmlLevel level = (level_ = (XmlLevel) level_.increase());
        level.name = name;
        // Stays true until content is added, which lets endElement skip the end tag.
        level.isEmpty = true;
        level.namespaceContext = namespaceContext;
        level.isCDataSectionElement = isCDataSectionElement;
    }
    public void endElement() 
       throws IOException {
        // flushNode(false) writes a still-pending start tag as "<name/>" and marks the level
        // empty: startElement("a") then endElement() gives "<a/>", while text in between gives
        // "<a>text</a>".
        flushNode(false);
        nsSupport_.endElement();
        Stream stream = stream_;
        if (!indent_) {
            if (!level_.isEmpty) {
                stream.printSmallByte('<');
                stream.printSmallByte('/');
                stream.printString(level_.name);
                stream.printSmallByte('>');
            }
        }
        else {
            // The indent is reduced even for an empty element, matching the increase flushElement
            // made when it wrote the start tag.
            decreasePrintIndent();
            if (!level_.isEmpty) {
                // printLineBreak puts the end tag on its own line only when no non-whitespace text
                // came since the last break, so mixed content stays on one line.
                printLineBreak();
                stream.printSmallByte('<');
                stream.printSmallByte('/');
                stream.printString(level_.name);
                stream.printSmallByte('>');
            }
        }
        level_ = (XmlLevel) level_.decrease();
    }
    private void printAttributes()
      throws IOException {
        // The attribute table also escapes '"', the value delimiter. Newline is written as "&#xa;"
        // so attribute-value normalization does not turn it into a space.
        boolean[] escapeChars = ESCAPE_ATTR_CHAR;
        Stream stream = stream_;
        // Each attribute goes out as a space and name="value", in the order added.
        int size = attributes_.size();
        for(int i = 0; i < size; i++) {
            stream.printSmallByte(' ');
            stream.printString(attributes_.getName(i));
            stream.printSmallByte('=');
            stream.printSmallByte('"');
            String value = attributes_.getValue(i);
            printEscapedText(value, 0, value.length(), escapeChars);
            stream.printSmallByte('"');
        }
    }
    public void addProcessingInstruction(String target, String data)
      throws IOException {
        printProcessingInstruction(target, data, "?>");
    }
    public void addTextUnescaped(String textString)
      throws IOException {
        // Swaps the text table for one that escapes nothing, so markup characters go out as they
        // are, then restores the normal table.
        escapeTextChar_ = ESCAPE_NO_CHAR;
        addText(textString);
        escapeTextChar_ = ESCAPE_TEXT_CHAR;
    }
    public void addText(String text)
      throws IOException {
        int length = text.length();
        if (length == 0) return;
        // A pending start tag is closed with '>' before text, and the first text of a run opens a
        // CDATA section in a CDATA-section element; flushNode closes it later.
        if (elementStarted_) flushElement(true);
        if (!textPrinted_) {
            textPrinted_ = true;
            if (level_.isCDataSectionElement) {
                stream_.printString("<![CDATA[");
            }
        }
        int i = 0;
        // With indenting, whitespace before the first non-whitespace text is copied raw, and a
        // string of only whitespace ends here. For "  a<b" the two spaces go out as they are, i
        // becomes 2, and the rest prints as "a&lt;b".
        if (indent_ && !nonWhitespaceTextPrinted_) {
            boolean[] whitespaceChar = WHITESPACE_CHAR;
            for(; i < length; i++) {
                char c = text.charAt(i);
                // Characters from 128 up are outside the table and count as non-whitespace.
                if (c >= 128 || !whitespaceChar[c]) {
                    nonWhitespaceTextPrinted_ = true;
                    break;
                }
                stream_.printSmallByte(c);
            }
            if (i == length) {
                return;
            }
        }
        if (level_.isCDataSectionElement) {
            printCDataText(text, i, length);
        }
        else {
            printEscapedText(text, i, length, escapeTextChar_);
        }
    }
    private void printNormalText(String text, int i, int length)
      throws IOException {
        boolean[] escapeChar = escapeTextChar_;
        Stream stream = stream_;
        for(; i < length; i++) {
            char c;
            if ((c = text.charAt(i)) < 128) {
                if (!escapeChar[c]) {
                    stream.printSmallByte(c);
                }
                else {
                    stream.printSmallByte('&');
                    switch(c) {
                        case 60: // '<'
                            stream.printSmallByte('l');
                            stream.printSmallByte('t');
                            break;
                        case 62: // '>'
                            stream.printSmallByte('g');
                            stream.printSmallByte('t');
                            break;
                        case 38: // '&'
                            stream.printSmallByte('a');
                            stream.printSmallByte('m');
                            stream.printSmallByte('p');
                            break;
                    }
                    stream.printSmallByte(';');
                }
            }
            else if (!encoding_.isPrintable(c)) {
                int next = i < length - 1? text.charAt(i + 1): -1;
                if (printCharReference(c, next)) i++;
            }
            else {
                stream.printChar(c);
            }
        }
    }
    private void printCDataText(String text, int i, int length)
      throws IOException {
        Stream stream = stream_;
        for(; i < length; i++) {
            char c;
            if ((c = text.charAt(i)) < 128) {
                // A "]]>" in the data closes the section after "]]" and opens a new one for ">":
                // "a]]>b" becomes "a]]]]><![CDATA[>b", which reads back as "a]]>b". The check
                // needs two more characters, so a trailing "]]" is copied unchanged.
                if (c == ']' && i + 2 < length
                  && text.charAt(i + 1) == ']'
                  && text.charAt(i + 2) == '>') {
                    stream.printString("]]]]><![CDATA[>");
                    i += 2;
                }
                else {
                    stream.printSmallByte(c);
                }
            }
            else if (!encoding_.isPrintable(c)) {
                // A character reference cannot sit inside CDATA, so the section is closed around
                // it and reopened; the index printCharReference returns replaces i.
                stream.printString("]]>");
                i = printCharReference(c, text, i, length);
                stream.printString("<![CDATA[");
            }
            else {
                stream.printChar(c);
            }
        }
    }
    /**
     * The table picks which ASCII characters become references: the text table covers '<', '>' and
     * '&', the attribute table adds '"' and newline, and the empty table writes all ASCII raw.
     */
    private void printEscapedText(String text, int i, int length, boolean[] escapeChar)
      throws IOException {
        Stream stream = stream_;
        for(; i < length; i++) {
            char c;
            if ((c = text.charAt(i)) < 128) {
                if (!escapeChar[c]) {
                    stream.printSmallByte(c);
                }
                else {
                    stream.printSmallByte('&');
                    switch(c) {
                        case 60: // '<'
                            stream.printSmallByte('l');
                            stream.printSmallByte('t');
                            break;
                        case 62: // '>'
                            stream.printSmallByte('g');
                            stream.printSmallByte('t');
                            break;
                        case 38: // '&'
                            stream.printSmallByte('a');
                            stream.printSmallByte('m');
                            stream.printSmallByte('p');
                            break;
                        case 34: // '"'
                            stream.printSmallByte('q');
                            stream.printSmallByte('u');
                            stream.printSmallByte('o');
                            stream.printSmallByte('t');
                            break;
                        // Newline becomes "&#xa;" and falls through to the shared ';'.
                        case 10: // '\n'
                            stream.printSmallByte('#');
                            stream.printSmallByte('x');
                            stream.printSmallByte('a');
                            /* fall through */
                        default:
                            break;
                    }
                    stream.printSmallByte(';');
                }
            }
            else if (!encoding_.isPrintable(c)) {
                // An unprintable character becomes a character reference, and the index
                // printCharReference returns replaces i.
                i = printCharReference(c, text, i, length);
            }
            else {
                stream.printChar(c);
            }
        }
    }
    protected void printLineBreak()
      throws IOException {
        // Breaks and indents only when no non-whitespace text has been written since the previous
        // break, then clears that flag for the next tag.
        if (!nonWhitespaceTextPrinted_) {
            if (!outNewLine_) println();
            printIndent();
        }
        nonWhitespaceTextPrinted_ = false;
    }
    protected void flushNode(boolean addContent)
      throws IOException {
        // addContent decides how a pending start tag is closed; with no pending tag it ends the
        // open text run, closing the CDATA section if this level uses one.
        if (elementStarted_) {
            flushElement(addContent);
        }
        else if (textPrinted_) {
            textPrinted_ = false;
            if (level_.isCDataSectionElement) {
                stream_.printString("]]>");
            }
        }
    }
    private void flushElement(boolean addContent)
      throws IOException {
        elementStarted_ = false;
        // isEmpty is false when content follows and true when the element ends without any, so
        // endElement knows whether an end tag is needed.
        level_.isEmpty = !addContent;
        Stream stream = stream_;
        // The document type declaration goes out once, just before the root start tag, and is
        // named after it.
        if (printDocTypeDeclaration_) {
            printDocTypeDeclaration_ = false;
            printDocTypeDeclaration(level_.name);
        }
        if (indent_) {
            printLineBreak();
            stream.printSmallByte('<');
            stream.printString(level_.name);
            // The indent grows after the start tag so child tags sit one step deeper; endElement
            // reduces it again.
            increasePrintIndent();
        }
        else {
            stream.printSmallByte('<');
            stream.printString(level_.name);
        }
        // Namespace declarations gathered by nsSupport_ are written as attributes ahead of the
        // ordinary ones.
        for (NamespaceSupport.Declaration d = nsSupport_.getElementDeclarations(); d != null; d = d.next) {
            printAttribute(d.getName(), d.uri);
        }
        if (attributes_.size() > 0) {
            printAttributes();
            // attributes_ is shared by all elements, so it is emptied for the next start tag.
            attributes_.clear();
        }
        if (!addContent) {
            stream.printSmallByte('/');
        }
        stream.printSmallByte('>');
    }
    public String getRootPath() {
        return level_ == null? null: level_.getRootPath();
    }
    /**
     * Tables indexed by char value 0 to 127; callers check c < 128 first, and larger characters
     * take the printability path instead.
     */
    private static final boolean[] WHITESPACE_CHAR;
    private static final boolean[] ESCAPE_NO_CHAR,
                                   ESCAPE_ATTR_CHAR,
                                   ESCAPE_TEXT_CHAR;
    /**
     * One level per open element: the namespace context passed to a child's startElement, whether
     * its text is wrapped in CDATA, and whether its start tag closed with '/>'.
     */
    private static class XmlLevel extends ResultLevel {
        public ResultLevel create() { return new XmlLevel(); }
        public NamespaceDecl namespaceContext;
        public boolean isCDataSectionElement;
        public boolean isEmpty;
    }
    private XmlLevel level_;
    private boolean printDocTypeDeclaration_;
    /**
     * True once non-whitespace text has been written since the last line break; it suppresses
     * breaks and indentation so mixed content is not changed.
     */
    private boolean nonWhitespaceTextPrinted_;
    /**
     * True while a text run is open in the current element; tells flushNode to close a CDATA
     * section.
     */
    private boolean textPrinted_;
    /**
     * Current text table; addTextUnescaped swaps it out for one call only.
     */
    private boolean[] escapeTextChar_ = ESCAPE_TEXT_CHAR;

    static {
        WHITESPACE_CHAR = new boolean[128];
        WHITESPACE_CHAR[9] = true;  // 0x9
        WHITESPACE_CHAR[32] = true; // 0x20
        WHITESPACE_CHAR[10] = true; // 0xa
        WHITESPACE_CHAR[13] = true; // 0xd
        ESCAPE_TEXT_CHAR = new boolean[128];
        ESCAPE_TEXT_CHAR[60] = true; // '<'
        ESCAPE_TEXT_CHAR[62] = true; // '>'
        ESCAPE_TEXT_CHAR[38] = true; // '&'
        // ESCAPE_NO_CHAR stays all false, so unescaped text writes every ASCII character raw.
        ESCAPE_NO_CHAR = new boolean[128];
        ESCAPE_ATTR_CHAR = new boolean[128];
        ESCAPE_ATTR_CHAR[60] = true; // '<'
        ESCAPE_ATTR_CHAR[62] = true; // '>'
        ESCAPE_ATTR_CHAR[38] = true; // '&'
        ESCAPE_ATTR_CHAR[34] = true; // '"'
        ESCAPE_ATTR_CHAR[10] = true; // '\n'
    }

}
