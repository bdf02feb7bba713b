package com.allezo.xml.output;

import com.allezo.io.Encoding;
import com.allezo.util.StringUtil;
import com.allezo.util.TextBuffer;
import com.allezo.xml.XmlResult;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.output.stream.Stream;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * XML-Output.
 */
public class C14nOutput extends MarkupOutput {

    /**
     * Constructs a default XML output with the document URI.
     * @param outputFormat the OutputFormat instance
     * @param result an XmlResult instance that corresponds to a document
     * @exception IOException if an I/O error occurs while writing the result to disk
     */
    public C14nOutput(OutputFormat outputFormat, XmlResult result) throws IOException {
        super(outputFormat, result);
        withComments_ = outputFormat.getC14nWithComments(false);
        // Both arrays start at 10 entries and double whenever they fill.
        nsDeclarations_ = new NamespaceSupport.Declaration[10];
        textBuffer_ = new TextBuffer();
        textPartBuffer_ = new TextBuffer();
        beforeDocElement_ = true;
        attributes_ = new Attribute[10];
        attributeCount_ = 0;
        level_ = new XmlLevel();
        // Level -1 means outside the document element. setSupersetNamespaceDecl is only accepted
        // there, and printToplevelBreak only acts there.
        level_.level = -1;
        indent_ = outputFormat.getIndent(false);
    }

    /**
     * Create a NamespaceSupport instance.
     */
    protected NamespaceSupport createNamespaceSupport() {
        return new C14nNsSupport();
    }

    /**
     * Return the current result level.
     * @return the ResultLevel instance
     */
    protected XmlLevel getLevel() {
        return level_;
    }

    /**
     * Set the superset namespace declaration, used in the C14n method.
     */
    public void setSupersetNamespaceDecl(NamespaceDecl superset) {
        XmlLevel level = getLevel();
        // This only works before the first startElement. The superset becomes the parent context
        // passed for the document element.
        assertCanSetSuperSetNsDecl(level != null && level.level == -1);
        level.namespaceContext = superset;
    }

    /**
     * Start an element with the given namespace URI and tag name.
     * @param namespaceUri the namespace URI of the element
     * @param tagName the tag name
     * @param context the NamespaceContext instance for the element
     * @param isCDataSectionElement true if the text of the element is printed as CDATA
     * @exception IOException if an I/O error occurs while writing the result to disk
     */
    public void startElement(String namespaceUri, String tagName, NamespaceDecl context, boolean isCDataSectionElement) throws IOException {
        // Any pending start tag or buffered text of the previous node must reach the stream before
        // this element is begun.
        flushNode(true);

        // The start tag is not written here. Attributes and namespaces collect until the next
        // flush writes it.
        elementStarted_ = true;
        beforeDocElement_ = false;
        // This call comes before the level is increased, so level_.namespaceContext is still the
        // parent's context.
        nsSupport_.startElement(namespaceUri, context, level_.namespaceContext);
        level_ = (XmlLevel)level_.increase();
        level_.name = tagName;
        level_.isEmpty = true;
        level_.namespaceContext = context;
        level_.isCDataSectionElement = isCDataSectionElement;
        // Escaping is off for the whole element. addTextUnescaped turns it off only for one call
        // and then restores this value.
        level_.disableEscaping = isCDataSectionElement;        
    }

    /**
     * End the element.
     * @exception IOException if an I/O error occurs while writing the result to disk
     */
    public void endElement() throws IOException {
        // No empty-element tag is ever produced. A childless element gets its start tag closed
        // here and then an explicit end tag, e.g. <a></a>.
        flushNode(false);     
        nsSupport_.endElement();
        Stream stream = stream_;
        if (indent_) {
            decreasePrintIndent();
            printLineBreak();
        }
        stream.printSmallByte('<');
        stream.printSmallByte('/');
        stream.printString(level_.name);
        stream.printSmallByte('>');
        level_ = (XmlLevel)level_.decrease();
    }

    /**
     * Add an attribute to the current node.
     * @param name local part of the attribute name
     * @param prefix the namespace prefix, or null if the attribute has no
     * namespace or has resolved prefix conflict and uses a generated prefix
     * @param uri the namespace URI, or null if the attribute has no
     * namespace
     * @param value the attribute value, or null
     * @exception IOException if an I/O error occurs while writing the result to disk
     */
    public void addAttribute(String name, String prefix, String uri, String value) throws IOException {
        // Attributes are accepted only while the start tag is still pending, i.e. before any
        // child, text, comment or PI.
        if (!elementStarted_) {
            throw new IOException("cannot add attribute " + name + "='" + value + "' (no element open)");
        }
        if (uri != null)
            name = nsSupport_.adjustAttributeName(name, prefix, uri);
        Attribute a = new Attribute(name, value);
        // Attribute equality is by qualified name, so a repeated name replaces the earlier value
        // and keeps its slot.
        for (int i = 0; i < attributeCount_; i++) {
            if (a.equals(attributes_[i]))
                 { 
                attributes_[i] = a;
                return; // attribute already added
            }
        }
        // When full, the array doubles, e.g. from 10 to 20 entries.
        if (attributeCount_ == attributes_.length) {
            Attribute temp[] = attributes_;
            attributes_ = new Attribute[2*attributeCount_];
            System.arraycopy(temp, 0, attributes_, 0, attributeCount_);
        }
        attributes_[attributeCount_++] = a;
    }
    
    /**
     * Add a processing instruction to the current node.
     * @param target the processing instruction target
     * @param data the processing instruction data. The data does not include
     * any whitespace separating it from the target
     */
    public void addProcessingInstruction(String target, String data) throws IOException {
        flushNode(true);
        // Without indentation, a top-level PI before the document element is followed by a
        // newline. One after the document element is preceded by one.
        if (indent_)
            printLineBreak();
        else printToplevelBreak(false);
        Stream stream = stream_;
        stream.printSmallByte('<');
        stream.printSmallByte('?');
        stream.printString(target);
        // With empty data, no separating space is printed, e.g. <?t?>.
        if (data.length() > 0) {
            stream.printSmallByte(' ');
            stream.printString(data);
        }
        stream.printSmallByte('?');
        stream.printSmallByte('>');
        if (!indent_)
            printToplevelBreak(true);
    }

    /**
     * Add text as is to the current element.
     * @param text the text
     * @exception IOException if an I/O error occurs while writing the result to disk
     */
    public void addTextUnescaped(String text) throws IOException {
        // The element's own flag is restored rather than false, so CDATA elements keep escaping
        // off.
        level_.disableEscaping = true;
        addText(text);
        level_.disableEscaping = level_.isCDataSectionElement;
    }
    
    /**
     * Add text to the current element.
     * @param text the text
     * @exception IOException if an I/O error occurs while writing the result to disk
     */
    public void addText(String text) throws IOException {
        int length = text.length();
        if (length == 0)
            return;
        // The first text closes the pending start tag.
        if (elementStarted_)
            flushElement(true);
        if (!textPrinted_) {
            textPrinted_ = true;
        }
        // A literal "]]>" would end the section early, so it is split across two sections. "a]]>b"
        // becomes "a]]]]><![CDATA[>b".
        if (level_.isCDataSectionElement)
            text = StringUtil.replace(text, "]]>", "]]]]><![CDATA[>");
        // textPartBuffer_ only supplies a char array. The escaped result collects in textBuffer_
        // until flushNode writes it.
        textPartBuffer_.append(text);
        addText(textPartBuffer_.getBuffer(), textPartBuffer_.length(), textBuffer_, level_.disableEscaping);
        textPartBuffer_.clear();
    }
    
    /**
     * Appends the first len chars to buffer, escaping ASCII per escapeTextCharacter_ unless
     * disableEscaping is set.
     */
    private void addText(char[] chars, int len, TextBuffer buffer, boolean disableEscaping) {
        int startIndex = 0;

        // Leading whitespace is copied unescaped. The first other char sets
        // printedNonWhitespaceText_, after which printLineBreak adds no breaks.
        if (indent_ && !printedNonWhitespaceText_) {
            // Don't indent if we pushed non-whitespace text previously
            // We can add whitespace text at this time, since they appear between tags
            final boolean[] whitespace = whitespaceCharacter_;
            for (startIndex = 0; startIndex < len; startIndex ++) {
                final char c = chars[startIndex];
                if (c >= 128 || !whitespace[c]) {
                    printedNonWhitespaceText_ = true;
                    break;
                }
                buffer.append(c);
            }
        }
        
        final boolean escapeTextCharacter[] = escapeTextCharacter_;
        for (int i = startIndex; i < len; i++) {
            char c = chars[i];
            if (c < 128) {
                // Only chars below 128 index the 128-entry tables. With escaping off, '<', '&',
                // '>' and CR pass through raw.
                if (!escapeTextCharacter[c] || disableEscaping)
                    buffer.append(c);
                else {
                    switch (c) {
                        case '<':
                            buffer.append("&lt;");
                            break;
                        case '&':
                            buffer.append("&amp;");
                            break;
                        case '>':
                            buffer.append("&gt;");
                            break;
                        case '\r':
                            buffer.append("&#xD;");
                            break;
                    }
                }
            }
            else {
                // Chars from 128 up that UTF-8 cannot print become decimal references. In a CDATA
                // element, the section is closed before and reopened after the reference. A
                // surrogate pair is written as the one character it encodes.
                if (ENCODING.isPrintable(c) || Character.isSurrogate(c)) {
                    buffer.append(c);
                }
                else {
                    if (level_.isCDataSectionElement)
                        buffer.append("]]>");
                    buffer.append("&#");
                    buffer.append(Integer.toString(c));
                    buffer.append(';');
                    if (level_.isCDataSectionElement)
                        buffer.append("<![CDATA[");
                }
            }
        }
    }
    
    /**
     * Add a comment to the current node, if comments are enabled.
     * @param value the text of the comment
     * @exception IOException if an I/O error occurs while writing the result
     * to disk
     */
    public void addComment(String value) throws IOException {
        // With comments disabled, the comment is dropped and nothing pending is flushed.
        if (withComments_) {
            flushNode(true);
            if (indent_)
                printLineBreak();
            else printToplevelBreak(false);
            Stream stream = stream_;
            stream.printSmallByte('<');
            stream.printSmallByte('!');
            stream.printSmallByte('-');
            stream.printSmallByte('-');
            stream.printString(value);
            stream.printSmallByte('-');
            stream.printSmallByte('-');
            stream.printSmallByte('>');
            if (!indent_)
                printToplevelBreak(true);
        }
    }
    
    /**
     * Acts only at level -1. With after true, the newline goes before the document element. With
     * after false, it goes after it.
     */
    private void printToplevelBreak(boolean after) throws IOException {
        if (level_.level == -1 && after == beforeDocElement_)
            println();
    }
    
    /**
     * Writes whatever is pending: the open start tag if there is one, otherwise buffered text,
     * which is wrapped in one CDATA section for CDATA elements.
     */
    protected void flushNode(boolean openElement) throws IOException {
        if (elementStarted_)
            flushElement(openElement);
        else if (textPrinted_) {
            if (level_.isCDataSectionElement) {
                stream_.printString("<![CDATA[");
                stream_.printChars(textBuffer_.getBuffer(), textBuffer_.length());
                stream_.printString("]]>");
            }
            else stream_.printChars(textBuffer_.getBuffer(), textBuffer_.length());
            textBuffer_.clear();
            textPrinted_ = false;
        }
    }

    /**
     * elementStarted_ is cleared first. Namespace declarations print before attributes, and the
     * attribute count is reset for the next element.
     */
    private void flushElement(boolean openElement) throws IOException {
        elementStarted_ = false;
        Stream stream = stream_;
        if (indent_) {
            printLineBreak();
            stream.printSmallByte('<');
            stream.printString(level_.name);
            // The indent grows after the tag name so children print one level deeper. endElement
            // shrinks it again.
            increasePrintIndent();
        }
        else {
            stream.printSmallByte('<');
            stream.printString(level_.name);
        }
        final NamespaceSupport.Declaration d = nsSupport_.getElementDeclarations();
        if (d != null)
            printNamespaces(d);
        if (attributeCount_ > 0) {
            printAttributes();
            attributeCount_ = 0;
        }
        stream.printSmallByte('>');
    }

    /**
     * The linked declarations are copied into the reusable array, which doubles as needed, so they
     * can be sorted by prefix.
     */
    private void printNamespaces(NamespaceSupport.Declaration declarations) throws IOException {
        int namespaceCount = 0; // local namespaces
        for (NamespaceSupport.Declaration d = declarations; d != null; d = d.next) {
            if (namespaceCount == nsDeclarations_.length) {
                NamespaceSupport.Declaration temp[] = nsDeclarations_;
                nsDeclarations_ = new NamespaceSupport.Declaration[2*temp.length];
                System.arraycopy(temp, 0, nsDeclarations_, 0, namespaceCount);
            }
            nsDeclarations_[namespaceCount++] = d;
        }
        // Declarations with a null prefix sort after all others.
        Arrays.sort(nsDeclarations_, 0, namespaceCount, NS_COMPARATOR);
        for (int i = 0; i < namespaceCount; i++) {
            NamespaceSupport.Declaration d = nsDeclarations_[i];
            printAttribute(d.getName(), d.uri);
        }
    }

    private void printAttributes() throws IOException {
        // Each attribute's URI is resolved in the current scope just before sorting. An unprefixed
        // one has no namespace, whatever the default namespace is.
        for (int i = 0; i < attributeCount_; i++) {
            final Attribute a = attributes_[i];
            a.uri = (a.prefix == null)
                ? null
                : "xml".equals(a.prefix) ? "http://www.w3.org/XML/1998/namespace" : nsSupport_.getUri(a.prefix);
        }
        // Order: attributes without a URI first, then by URI, then by local name.
        Arrays.sort(attributes_, 0, attributeCount_, ATTR_COMPARATOR);
        for (int i = 0; i < attributeCount_; i++) {
            final Attribute a = attributes_[i];
            printAttribute(a.qname, a.value);
        }
    }

    /**
     * Only ASCII chars marked in escapeAttrCharacter_ become references, e.g. a tab becomes &#x9;.
     * Every other char is printed as is.
     */
    protected void printAttribute(String name, String value) throws IOException {
        Stream stream = stream_;
        stream.printSmallByte(' ');
        stream.printString(name);
        stream.printSmallByte('=');
        stream.printSmallByte('"');
        final boolean escapeAttrCharacter[] = escapeAttrCharacter_;
        final int length = value.length();
        for (int j = 0; j < length; j ++) {        
            char c = value.charAt(j);
            if (c < 128 && escapeAttrCharacter[c]) {
                switch (c) {
                    case '"':
                        stream.printString("&quot;");
                        break;
                    case '<':
                        stream.printString("&lt;");
                        break;
                    case '&':
                        stream.printString("&amp;");
                        break;
                    case '\t':
                        stream.printString("&#x9;");
                        break;
                    case '\n':
                        stream.printString("&#xA;");
                        break;
                    case '\r':
                        stream.printString("&#xD;");
                        break;
                }
            }
            else stream.printSmallByte(c);
        }
        stream.printSmallByte('"');
    }

    protected void printLineBreak() throws IOException {
        // No break is printed if outNewLine_ is set or text already sits on the line. The text
        // flag is reset either way.
        if (!outNewLine_ && !printedNonWhitespaceText_)
            println();
        printedNonWhitespaceText_ = false;
    }
    
    public String getRootPath() {
        return (level_ == null) ? null : level_.getRootPath();
    }

//-----------------------------------------------------------------------------
// private
//-----------------------------------------------------------------------------
    
    private NamespaceSupport.Declaration[] nsDeclarations_;
    private boolean beforeDocElement_;  // true, if printing before the doc element
    private boolean printedNonWhitespaceText_; // true, if some non whitespace text was printed since the last element
    private TextBuffer textBuffer_;
    private TextBuffer textPartBuffer_;
    private boolean textPrinted_;       // true, if text was printed inside the current element
    private XmlLevel level_;
    private Attribute[] attributes_;                   // attributes added since last startElement
    private int attributeCount_;        // attributes added since last startElement
    
    private boolean withComments_;
    
    /**
     * The qualified name is split at the first colon, e.g. "a:b" gives prefix "a" and local name
     * "b". uri is filled in only by printAttributes.
     */
    private static class Attribute {
        public Attribute(String qname, String value) {
            this.qname = qname;
            this.value = value;
            int p = qname.indexOf(':');
            if (p >= 0) {
                this.prefix = qname.substring(0, p);
                this.localName = qname.substring(p + 1);
            }
            else {
                this.prefix = null;
                this.localName = qname;
            }
        }
        public final String qname;
        public final String prefix; // null, if default
        public final String localName;
        public final String value;
        public String uri;
        //
        public boolean equals(Object o) {
            return ((Attribute)o).qname.equals(qname);
        }
        public int hashCode() {
            return qname.hashCode();
        }
    }
    
    protected static class XmlLevel extends ResultLevel {
        public ResultLevel create() {
            return new XmlLevel();
        }
        public NamespaceDecl namespaceContext;
        public boolean isCDataSectionElement; // fixed flag for the given element
        public boolean disableEscaping; // the actual value of this flag may change
        public boolean isEmpty;
    }
    
    /**
     * Attributes with a null URI sort first. Ties on URI fall back to local name.
     */
    private static class AttributeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            Attribute a1 = (Attribute)o1;
            Attribute a2 = (Attribute)o2;
            boolean a1HasUri = (a1.uri != null);
            if (a1HasUri != (a2.uri != null)) // one of the uris is null
                return a1HasUri ? 1 : -1;
            int c = 0;
            if (a1HasUri) // both uris are not null
                c = a1.uri.compareTo(a2.uri);
            if (c == 0)
                c = a1.localName.compareTo(a2.localName);
            return c;
        }
    }
    
    private static final AttributeComparator ATTR_COMPARATOR = new AttributeComparator();
    
    private static class NamespaceComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            NamespaceSupport.Declaration d1 = (NamespaceSupport.Declaration)o1;
            NamespaceSupport.Declaration d2 = (NamespaceSupport.Declaration)o2;
            if (d1.prefix == null)
                return 1;
            if (d2.prefix == null)
                return -1;
            return d1.prefix.compareTo(d2.prefix);
        }
    }
    
    private static final NamespaceComparator NS_COMPARATOR = new NamespaceComparator();
    private static final Encoding ENCODING = Encoding.forName("UTF-8");
    private static final boolean[] whitespaceCharacter_ = new boolean[128];
    static {
        whitespaceCharacter_[9] = true; // \t
        whitespaceCharacter_[32] = true; // ' '
        whitespaceCharacter_[10] = true; // \n
        whitespaceCharacter_[13] = true; // \r
    }
    private static final boolean[] escapeTextCharacter_ = new boolean[128];
    static {
        // CR is escaped so it is not turned into LF by line-end normalization when the output is
        // parsed again.
        escapeTextCharacter_['\r'] = true;
        escapeTextCharacter_['<'] = true;
        escapeTextCharacter_['>'] = true;
        escapeTextCharacter_['&'] = true;
    }
    private static final boolean[] escapeAttrCharacter_ = new boolean[128];
    static {
        // Tab, LF and CR are escaped because attribute-value normalization would otherwise turn
        // them into spaces.
        escapeAttrCharacter_['<'] = true;
        escapeAttrCharacter_['&'] = true;
        escapeAttrCharacter_['"'] = true;
        escapeAttrCharacter_['\t'] = true;
        escapeAttrCharacter_['\n'] = true;
        escapeAttrCharacter_['\r'] = true;
   }
    
}
