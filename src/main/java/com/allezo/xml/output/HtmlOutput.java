/*
 * Serializes output events as HTML text. startElement only pushes an HtmlLevel and marks a start
 * tag as pending. flushNode prints that tag once the next content, child or end tag arrives, so
 * attributes added in between still land inside it. The level_ stack carries the name, namespace
 * context and empty, raw-text and child-element flags of each open element. When indenting,
 * hasChildElement and nonWhitespaceTextPrinted_ decide where line breaks go.
 */
package com.allezo.xml.output;

import com.allezo.xml.XmlResult;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.output.stream.Stream;
import com.allezo.xml.util.XmlUtil;

import java.io.IOException;

/**
 * Streams HTML text, the html output method: no XML declaration, empty elements such as br
 * without end tag, script and style content unescaped, processing instructions closed by '>'.
 */
public final class HtmlOutput extends MarkupOutput {
    public HtmlOutput(OutputFormat outputFormat, XmlResult result)
      throws IOException {
        super(outputFormat, result);
        level_ = new HtmlLevel();
        // Starting at -1 puts the document element at level 0, so the level > 0 test never marks a
        // parent for it.
        level_.level = -1;
        indent_ = outputFormat_.getIndent(true);
        printDocTypeDeclaration_ = outputFormat_.getDocTypeSystem() != null
            || outputFormat_.getDocTypePublic() != null;
    }
    public void startElement(String namespaceUri, String name, NamespaceDecl namespaceContext, boolean isCDataSectionElement)
      throws IOException {
        // This closes the parent's pending start tag before this element's tag becomes pending.
        flushNode(true);
        elementStarted_ = true;
        nsSupport_.startElement(namespaceUri, namespaceContext, level_.namespaceContext);
        HtmlLevel level = (level_ = (HtmlLevel) level_.increase());
        level.name = name;
        level.namespaceContext = namespaceContext;
        // Only elements in no namespace are HTML elements.
        String lowerName = namespaceUri == null ? name.toLowerCase() : "";
        level.isEmptyElement = isOneOf(lowerName, EMPTY_ELEMENTS);
        level.isRawText = isOneOf(lowerName, RAW_TEXT_ELEMENTS);
        level.hasChildElement = false;
        if (level.level > 0) {
            ((HtmlLevel) level.previous()).hasChildElement = true;
        }
    }
    public void endElement()
      throws IOException {
        // An element with no content still needs its start tag, printed here before the end tag.
        flushNode(false);
        nsSupport_.endElement();
        if (indent_) {
            decreasePrintIndent();
        }
        // Empty elements such as br get only the start tag, never an end tag.
        if (!level_.isEmptyElement) {
            // A line break before the end tag comes only after child elements, so "<p>text</p>"
            // stays on one line.
            if (indent_ && level_.hasChildElement) {
                printLineBreak();
            } else {
                nonWhitespaceTextPrinted_ = false;
            }
            Stream stream = stream_;
            stream.printSmallByte('<');
            stream.printSmallByte('/');
            stream.printString(level_.name);
            stream.printSmallByte('>');
        }
        level_ = (HtmlLevel) level_.decrease();
    }
    public void addProcessingInstruction(String target, String data)
      throws IOException {
        printProcessingInstruction(target, data, ">");
    }
    public void addTextUnescaped(String text)
      throws IOException {
        flushNode(true);
        stream_.printString(text);
        outNewLine_ = false;
    }
    public void addText(String text)
      throws IOException {
        if (text.length() == 0) return;
        // Inside script or style the text goes out unescaped, so "a<b" stays "a<b".
        if (level_.isRawText) {
            addTextUnescaped(text);
            return;
        }
        flushNode(true);
        printEscapedText(text, false);
        outNewLine_ = false;
        // No line break follows text, so that indenting adds no whitespace to mixed content.
        nonWhitespaceTextPrinted_ |= !XmlUtil.isWhitespaceString(text);
    }
    /**
     * Text escapes &, < and > but leaves quotes. Attribute values escape & and " but leave < and
     * >. For example, text a<"b" gives a&lt;"b", and the same attribute value gives
     * a<&quot;b&quot;.
     */
    private void printEscapedText(String text, boolean isAttribute)
      throws IOException {
        Stream stream = stream_;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    // An '&' before '{' in an attribute stays as it is (HTML 4.0, B.7.1).
                    if (isAttribute && i + 1 < length && text.charAt(i + 1) == '{')
                        stream.printSmallByte('&');
                    else stream.printString("&amp;");
                    break;
                case '<':
                    if (isAttribute) stream.printSmallByte('<');
                    else stream.printString("&lt;");
                    break;
                case '>':
                    if (isAttribute) stream.printSmallByte('>');
                    else stream.printString("&gt;");
                    break;
                case '"':
                    if (isAttribute) stream.printString("&quot;");
                    else stream.printSmallByte('"');
                    break;
                default:
                    // ASCII goes out as a single byte. Other chars go out directly if the encoding
                    // can print them, or else as a character reference, and printCharReference
                    // returns the index the loop continues from.
                    if (c < 128) stream.printSmallByte(c);
                    else if (!encoding_.isPrintable(c)) i = printCharReference(c, text, i, length);
                    else stream.printChar(c);
            }
        }
    }
    protected void printLineBreak()
      throws IOException {
        // After non-whitespace text no break or indent is added, so mixed content is not altered.
        // Either way the flag is reset for the next tag.
        if (!nonWhitespaceTextPrinted_) {
            if (!outNewLine_) println();
            printIndent();
        }
        nonWhitespaceTextPrinted_ = false;
    }
    protected void flushNode(boolean addContent)
      throws IOException {
        // With no start tag pending, there is nothing to print.
        if (!elementStarted_) return;
        elementStarted_ = false;
        Stream stream = stream_;
        // The doctype is printed once, just before the first start tag, using the document
        // element's name.
        if (printDocTypeDeclaration_) {
            printDocTypeDeclaration_ = false;
            printDocTypeDeclaration(level_.name);
        }
        if (indent_) {
            printLineBreak();
            increasePrintIndent();
        }
        stream.printSmallByte('<');
        stream.printString(level_.name);
        // Namespace declarations recorded by nsSupport_ come before the element's ordinary
        // attributes.
        for (NamespaceSupport.Declaration d = nsSupport_.getElementDeclarations(); d != null; d = d.next) {
            printAttribute(d.getName(), d.uri);
        }
        int size = attributes_.size();
        for (int i = 0; i < size; i++) {
            String name = attributes_.getName(i);
            String value = attributes_.getValue(i);
            stream.printSmallByte(' ');
            stream.printString(name);
            stream.printSmallByte('=');
            stream.printSmallByte('"');
            printEscapedText(value, true);
            stream.printSmallByte('"');
        }
        // Clearing the list keeps these attributes from reaching the next element's tag.
        attributes_.clear();
        stream.printSmallByte('>');
        outNewLine_ = false;
    }
    public String getRootPath() {
        return level_ == null? null: level_.getRootPath();
    }
    private static boolean isOneOf(String name, String[] names) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) return true;
        }
        return false;
    }
    private static final String[] EMPTY_ELEMENTS = {
        "area", "base", "basefont", "br", "col", "frame", "hr", "img", "input",
        "isindex", "link", "meta", "param" };
    private static final String[] RAW_TEXT_ELEMENTS = { "script", "style" };
    private static class HtmlLevel extends ResultLevel {
        public ResultLevel create() { return new HtmlLevel(); }
        public NamespaceDecl namespaceContext;
        public boolean isEmptyElement;
        public boolean isRawText;
        public boolean hasChildElement;
    }
    private HtmlLevel level_;
    private boolean printDocTypeDeclaration_;
    private boolean nonWhitespaceTextPrinted_;
}
