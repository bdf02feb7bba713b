/*
 * Feeds the output calls into a SAX ContentHandler, plus an optional LexicalHandler for comments
 * and CDATA sections. startElement only records the element on a new SaxLevel; the SAX
 * startElement is sent later by flushElement, once attributes and namespace declarations have been
 * gathered. Text is buffered in text_ until the next structural call. Each event method first
 * calls flush, which sends the pending start tag and then the buffered text, so events reach the
 * handler in document order. Exceptions from the handler are passed to convertException.
 */
package com.allezo.xml.output;

import com.allezo.util.TextBuffer;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.util.XmlUtil;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

public class SaxOutput extends Output {
    /**
     * Uses the content handler as the lexical handler too when it implements LexicalHandler, so
     * comments and CDATA sections get reported.
     */
    public SaxOutput(String systemID, ContentHandler contentHandler)
      throws IOException {
        this(systemID, contentHandler,
          contentHandler instanceof LexicalHandler? (LexicalHandler) contentHandler: null);
    }
    public SaxOutput(String systemID, ContentHandler contentHandler, LexicalHandler lexicalHandler)
      throws IOException {
        super(null, systemID);
        // A null handler is rejected before any state is set.
        if (contentHandler ==  null) {
            throw new IllegalArgumentException("ContentHandler is null");
        }
        contentHandler_ = contentHandler;
        lexicalHandler_ = lexicalHandler;
        try {
            // The base level stands for no open element; its namespaceContext is still null, and
            // that null is what the root's startElement passes to nsSupport_ as the parent
            // context.
            level_ = new SaxLevel();
            level_.level = -1;
            nsSupport_ = new NamespaceSupport();
            // startDocument is sent during construction, so the handler sees it before any other
            // event.
            contentHandler_.startDocument();
        }
        catch (Exception e) {
            convertException(e);
        }
    }
    public ContentHandler getContentHandler() {
        return contentHandler_;
    }
    public void endDocument ()
      throws IOException {
        // A pending start tag and buffered text are sent before endDocument so nothing is left
        // behind.
        try {
            flush();
            contentHandler_.endDocument();
        }
        catch (Exception e) {
            convertException(e);
        }
    }
    public void startElement(String namespaceUri, String name, NamespaceDecl namespaceContext, boolean isCDataSectionElement)
      throws IOException {
        // Records the element without sending it, so later addAttribute and addNamespace calls
        // still reach its start tag; the flush first sends the parent's pending start tag or
        // buffered text.
        flush();
        elementStarted_ = true;
        // Namespace bookkeeping starts with the parent level's context, before level_ moves to the
        // new level.
        nsSupport_.startElement(namespaceUri, namespaceContext, level_.namespaceContext);
        SaxLevel level = (level_ = (SaxLevel) level_.increase());
        level.name = name;
        // With a namespace the local name is what XmlUtil.getLocalPart takes from the qualified
        // name; without one the whole name is used.
        level.localName = namespaceUri != null? XmlUtil.getLocalPart(name) : name;
        level = level_;
        level.namespaceUri = namespaceUri;
        level.namespaceContext = namespaceContext;
        // CDATA wrapping needs startCDATA and endCDATA, so without a lexical handler the flag is
        // forced false and the text goes out as plain characters.
        level.isCDataSectionElement =
          lexicalHandler_ != null? isCDataSectionElement: false;
    }
    public void endElement()
       throws IOException {
        try {
            // Flushing first sends a still-pending start tag, so an element with no content gives
            // a startElement immediately followed by its endElement.
            flush();
            // A null namespace URI is sent as the empty string, which SAX uses for no namespace.
            contentHandler_.endElement(
              level_.namespaceUri == null? "": level_.namespaceUri,
              level_.localName, level_.name);
            nsSupport_.endElement();
            // endPrefixMapping follows endElement, once for each declaration flushElement stored
            // on this level; only then does level_ step back to the parent.
            for (NamespaceSupport.Declaration d = level_.nsDeclarations_; d != null; d = d.next) {
                contentHandler_.endPrefixMapping(d.prefix);
            }
            level_ = (SaxLevel) level_.decrease();
        }
        catch (Exception e) {
            convertException(e);
        }
    }
    public void addNamespace(String prefix, String uri, boolean test)
      throws IOException {
        // With test true the declaration is optional: it is added only while a start tag is
        // pending and before any attribute has been added to it, otherwise the call does nothing.
        // nsSupport_ receives the inverse of test as its third argument.
        if (test) {
            if (!elementStarted_) {
                return;
            }
            else if (attributes_.getLength() != 0) {
                return;
            }
        }
        nsSupport_.addDeclaration(prefix, uri, !test);
    }
    public String getNamespacePrefix(String uri) {
        return nsSupport_.getPrefix(uri);
    }
    public void addAttribute(String name, String prefix, String uri, String value)
      throws IOException {
        // Attributes collect in attributes_ until flushElement sends them with the start tag, so a
        // call with no pending start tag is an IOException.
        if (!elementStarted_) {
            throw new IOException("cannot add attribute " + name + "='" + value + "' (no element open)");
        }
        // With a namespace the name is replaced by what nsSupport_.adjustAttributeName returns for
        // the prefix and URI; without one the URI becomes the empty string.
        if (uri != null) {
            name = nsSupport_.adjustAttributeName(name, prefix, uri);
        }
        else uri = "";
        int index = attributes_.getIndex(name);
        // An attribute with the same qualified name keeps its place and takes the new value, so
        // the last value wins.
        if (index != -1) {
            attributes_.setValue(index, value);
        }
        else {
            String localName = name;
            // The local name is everything after the first colon, e.g. "xlink:href" gives "href";
            // a name without a colon is its own local name.
            int p = name.indexOf(':');
            if (p != -1) {
                localName = name.substring(p + 1);
            }
            attributes_.addAttribute(uri, localName, name, "CDATA", value);
        }
    }
    public void addText(String text)
      throws IOException {
        // Empty text is ignored. A pending start tag goes out first, then the text joins text_, so
        // calls in a row become one characters event: "a" then "b" gives one call with "ab".
        if (text.length() > 0) {
            if (elementStarted_) flushElement();
            text_.append(text);
        }
    }
    public void addTextUnescaped(String text)
      throws IOException {
        // SAX carries characters without escaping, so unescaped text is handled like ordinary
        // text.
        addText(text);
    }
    public void addComment(String value)
      throws IOException {
        // Without a lexical handler comments are dropped. Pending output is flushed first to keep
        // document order, and the string is copied into a char array because comment takes one.
        if (lexicalHandler_ != null) {
            try {
                flush();
                int length = value.length();
                char[] chars = new char[length];
                value.getChars(0, length, chars, 0);
                lexicalHandler_.comment(chars, 0, length);
            }
            catch (Exception e) {
                convertException(e);
            }
        }
    }
    public void addProcessingInstruction(String target, String data)
      throws IOException {
        try {
            flush();
            contentHandler_.processingInstruction(target, data);
        }
        catch (Exception e) {
            convertException(e);
        }
    }
    private void flush()
      throws IOException {
        // The start tag is sent before the text because the text belongs inside that element.
        if (elementStarted_) {
            flushElement();
        }
        if (text_.length() > 0) {
            flushText();
        }
    }
    private void flushText()
      throws IOException {
        if (text_.length() > 0) {
            try {
                // In a CDATA-section element the whole buffered text goes out as one CDATA section
                // between startCDATA and endCDATA.
                if (lexicalHandler_ != null && level_.isCDataSectionElement) {
                    lexicalHandler_.startCDATA();
                    contentHandler_.characters(text_.getBuffer(), 0, text_.length());
                    lexicalHandler_.endCDATA();
                }
                else {
                    contentHandler_.characters(text_.getBuffer(), 0, text_.length());
                }
                // The buffer is cleared only after the handler has taken the text.
                text_.clear();
            }
            catch (Exception e) {
                convertException(e);
            }
        }
    }
    private void flushElement()
      throws IOException {
        if (elementStarted_) {
            try {
                // Prefix mappings are sent before startElement, as SAX orders them, and the list
                // is kept on the level so endElement can end the same prefixes.
                for (NamespaceSupport.Declaration d = level_.nsDeclarations_ = nsSupport_.getElementDeclarations(); d != null; d = d.next) {
                    contentHandler_.startPrefixMapping(d.prefix, d.uri);
                }
                elementStarted_ = false;
                contentHandler_.startElement(
                  level_.namespaceUri == null? "": level_.namespaceUri,
                  level_.localName, level_.name,
                  attributes_);
                // attributes_ is reused for the next element, so it is emptied after the start tag
                // is sent.
                attributes_.clear();
            }
            catch (Exception e) {
                convertException(e);
            }
        }
    }
    public String getRootPath() {
        // Null only when level_ is null; otherwise the current level supplies the path.
        return level_ == null? null: level_.getRootPath();
    }
    /**
     * Per-element state on the level stack: declarations sent with the start tag, the namespace
     * context for the child's nsSupport_ call, the names endElement repeats, and the CDATA flag
     * flushText reads.
     */
    private static class SaxLevel extends ResultLevel {
        public ResultLevel create() { return new SaxLevel(); }
        NamespaceSupport.Declaration nsDeclarations_;
        NamespaceDecl namespaceContext;
        String namespaceUri;
        String localName;
        boolean isCDataSectionElement;
    }
    private NamespaceSupport nsSupport_;
    /**
     * Characters from consecutive addText calls, waiting for the next flush.
     */
    private TextBuffer text_ = new TextBuffer();
    private ContentHandler contentHandler_;
    private LexicalHandler lexicalHandler_;
    private SaxLevel level_;
    /**
     * True from startElement until flushElement sends the start tag; while true, attributes and
     * namespaces can still be added.
     */
    private boolean elementStarted_;
    private AttributesImpl attributes_ = new AttributesImpl();
}
