/*
 * Navigates a parsed XML document stored as a flat int token buffer plus a char array, and offers
 * the XmlCursor tree moves over it: children, siblings, parent, attributes, namespaces and
 * document order. Each token takes two ints: the first holds the type in its low 8 bits and a
 * length or cached index above them, and the second holds a char offset. Most moves first compute
 * a candidate in the temp* fields and commit it with moveToTempToken, which pushes a Parent frame
 * on landing at an element start; elementEnded pops that frame again. Parent frames form a linked
 * stack that caches namespace scope, resolved name, first child and end tag index, while Shared
 * holds per-document state used by the cursor, its duplicates and its saved positions.
 * pushPosition and popPosition keep a separate linked stack of RaxPosition snapshots.
 */
package com.allezo.xml.rax.cursor;

import com.allezo.xml.NodeType;
import com.allezo.xml.XmlException;
import com.allezo.xml.cursor.CursorProperties;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.IdNameList;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QName;
import com.allezo.xml.name.QNameData;
import com.allezo.xml.name.QNamePool;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.output.stream.Utf8ByteStream;
import com.allezo.xml.rax.RaxDocument;
import com.allezo.xml.rax.token.CharTokenList;
import com.allezo.xml.rax.token.XmlToken;
import com.allezo.xml.rax.token.XmlTokenList;
import com.allezo.xml.util.UriUtil;

import java.io.IOException;
import java.util.Set;

/**
 * Cursor over the character token buffer of a RaxDocument.
 * <p>
 * Positions found while moving are cached:
 * the end tag index in (Parent)<tt>endTagIndex</tt> and in the start tag end token,
 * the first child index in (Parent)<tt>firstChildIndex</tt>.
 */
public class RaxCursor extends XmlCursor
{
    /**
     * Stride between tokens: each token is a header int (type in the low byte, length or cached
     * index above it) followed by an offset int, so adding 2 moves exactly one token forward.
     */
    static final int TOKEN_INDEX_INC = 2;
    /**
     * Token index of the root frame, which also serves as the root's start tag end, so root child
     * scans begin at token 2.
     */
    private static final int FIRST_TOKEN_INDEX = 0;
    /**
     * Marks a frame known to have no children, and is what getEndElementTokenIndex returns when
     * the cursor is not on an element.
     */
    private static final int INVALID_TOKEN_INDEX = -1;
    /**
     * Marks a frame whose first child has not been looked up yet; initTempVarsFirstChild replaces
     * it with a real index or INVALID_TOKEN_INDEX.
     */
    private static final int UNDEFINED_TOKEN_INDEX = -2;

    /**
     * Token buffer for the document; saveElementEndPointer writes cached end tag indexes into it,
     * and duplicates hold the same array reference, so they see those cached indexes.
     */
    private final int[] tokens_;
    private final Shared shared_;
    /**
     * For an element or a prefixed attribute this is the index of the prefix token, not the local
     * part; the local part is TOKEN_INDEX_INC further on.
     */
    private int tokenIndex_;
    private int tokenType_;
    private int nodeType_;
    /**
     * On an element start or element end this is that element's own frame; on text, comments,
     * attributes and namespaces it is the enclosing element's frame, or the root frame.
     */
    private Parent currentParent_;
    /**
     * Top of the pushPosition stack; each RaxPosition links to the one saved before it.
     */
    private RaxPosition position_;
    /**
     * Only meaningful while nodeType_ is NAMESPACE; it is the declaration the cursor currently
     * reports.
     */
    private NamespaceDecl namespaceDecl_;
    /**
     * Candidate position built by the movement helpers; it reaches the real fields only through
     * moveToTempToken, so a failed move leaves the cursor unchanged.
     */
    private int tempTokenIndex_;
    private int tempTokenType_;
    private int tempNodeType_;
    /**
     * Number of element frames to pop when the candidate is committed, for example 1 when a
     * sibling move starts on an element whose frame is still current.
     */
    private int tempElementEnded_;

    /**
     * Builds the Shared state from the document's char tokens and from the properties, which
     * supply a new document id, the id attribute list and the name pool, then creates the root
     * frame and positions on it.
     */
    public RaxCursor(String uri, RaxDocument document, CursorProperties props)
    {
        if (uri == null) {
            throw new IllegalArgumentException("uri id is null");
        } else if (document == null) {
            throw new IllegalArgumentException("document is null");
        } else if (props == null) {
            throw new IllegalArgumentException("properties null");
        }

        CharTokenList charTokenList = document.getCharTokenList();
        tokens_ = charTokenList.getTokenBuffer();

        shared_ = new Shared();
        shared_.xmlChars_ = charTokenList.getCharacters();
        shared_.document_ = document;
        shared_.baseUri = uri;
        shared_.documentId = props.createNextDocumentId();
        shared_.idDefs = props.getIdNameList();
        shared_.namePool = props.createOrGetQNamePool();
        // The root frame must exist before toRoot, which copies its index and type into the
        // cursor.
        shared_.root = new Parent(tokens_);

        toRoot();
    }

    /**
     * Copies the current position and frame reference and shares the Shared object, so isDuplicate
     * holds between the two; the saved-position stack and temp fields are not copied, so the copy
     * starts with nothing to pop.
     */
    protected RaxCursor(RaxCursor cursor)
    {
        // See duplicate
        tokens_ = cursor.tokens_;
        currentParent_ = cursor.currentParent_;
        nodeType_ = cursor.nodeType_;
        tokenType_ = cursor.tokenType_;
        tokenIndex_ = cursor.tokenIndex_;
        namespaceDecl_ = cursor.namespaceDecl_;
        shared_ = cursor.shared_;
    }

    /**
     * On an element this scope already includes the element's own declarations, because
     * elementStarted adds them when it pushes the frame.
     */
    public NamespaceDecl getNamespaceDecl()
    {
        return currentParent_.namespaceDecl_;
    }

    public String getDocumentBaseUri()
    {
        return shared_.baseUri;
    }

    public int getDocumentId()
    {
        return shared_.documentId;
    }

    public QNamePool getQNamePool()
    {
        return shared_.namePool;
    }

    public int getTokenType()
    {
        return tokenType_;
    }

    /*package*/ int getTokenIndex()
    {
        return tokenIndex_;
    }

    /*package*/ Parent getCurrentParent()
    {
        return currentParent_;
    }

    /*package*/ void getPrefixesUsed(Set prefixSet)
    {
        if (nodeType_ != NodeType.ELEMENT) return;
        int tokenIndex = tokenIndex_;
        int tokenType = tokenType_;
        prefixSet.add(
            tokenType == XmlToken.START_TAG_ELEMENT_PREFIX ? getTokenString(tokenIndex) : "");
        while (tokenType != XmlToken.START_TAG_END && tokenType != XmlToken.EMPTY_ELEMENT_TAG_END) {
            if (tokenType == XmlToken.START_TAG_ATTR_PREFIX) prefixSet.add(getTokenString(tokenIndex));
            tokenIndex += TOKEN_INDEX_INC;
            tokenType = tokens_[tokenIndex] & 255;
        }
    }

    /*package*/ int getEndElementTokenIndex()
    {
        if (nodeType_ != NodeType.ELEMENT) return INVALID_TOKEN_INDEX;
        initTempVariables();
        toNextElementEndTemp();
        return tempTokenIndex_;
    }

    /*package*/ boolean toElementEnd()
    {
        if (nodeType_ != NodeType.ELEMENT) return false;
        initTempVariables();
        toNextElementEndTemp();
        moveToTempToken();
        return true;
    }

    /**
     * The length is the header's upper bits and the offset is the next int; a header of (5 << 8) |
     * type with offset 10 yields chars 10 to 14.
     */
    private String getTokenString(int tokenIndex)
    {
        int length = tokens_[tokenIndex] >>> 8;
        int offset = tokens_[tokenIndex + 1];
        return new String(shared_.xmlChars_, offset, length);
    }

    private void getTokenString(int tokenIndex, StringBuffer buffer)
    {
        int length = tokens_[tokenIndex] >>> 8;
        int offset = tokens_[tokenIndex + 1];
        buffer.append(shared_.xmlChars_, offset, length);
    }

    /**
     * Given a prefix token, the local part is the token after it; local part tokens are read as
     * they are.
     */
    private String getLocalPartTokenString(int tokenIndex, int tokenType)
    {
        if (tokenType != XmlToken.START_TAG_ELEMENT_LOCAL_PART &&
            tokenType != XmlToken.START_TAG_ATTR_LOCAL_PART) tokenIndex += TOKEN_INDEX_INC;
        return getTokenString(tokenIndex);
    }

    public int getNodeType()
    {
        return nodeType_;
    }

    public int getNodeSerialId()
    {
        return tokenIndex_;
    }

    /**
     * Combines the document id and token index, so document 3 at token 40 gives "d3n40".
     */
    public String getNodeGlobalId()
    {
        return "d" + shared_.documentId + "n" + tokenIndex_;
    }

    /**
     * Element names are resolved once per frame and cached; attribute names are resolved on each
     * call without the default namespace, so an unprefixed attribute has no namespace; processing
     * instructions and namespace nodes get a name with no namespace built from the target or
     * prefix; other node types return null.
     */
    public QName getNodeQName() throws XmlException
    {
        switch (nodeType_) {
            case NodeType.ELEMENT:
            case NodeType.ELEMENT_END:
                return getNodeQNameElement(currentParent_);
            case NodeType.ATTRIBUTE:
                return getNodeQName(
                    tokenIndex_,
                    currentParent_.namespaceDecl_,
                    tokenType_ == XmlToken.START_TAG_ATTR_PREFIX,
                    false);
            case NodeType.PROCESSING_INSTRUCTION:
                return shared_.namePool.getName(null, getNodeName(), null);
            case NodeType.NAMESPACE:
                return shared_.namePool.getName(null, namespaceDecl_.getPrefix(), null);
        }
        return null;
    }

    /**
     * A prefixed name looks its prefix up in the given scope and throws XmlException when it is
     * undeclared; an unprefixed name takes the default namespace only when checkDefaultNs is set,
     * and then its prefix becomes "" if such a default exists.
     */
    private QName getNodeQName(
        int tokenIndex, NamespaceDecl namespaceDecl, boolean withPrefix, boolean checkDefaultNs)
    {
        String prefix = null, namespaceUri = null;
        String name;
        if (withPrefix) {
            prefix = getTokenString(tokenIndex);
            name = getTokenString(tokenIndex + TOKEN_INDEX_INC);
            namespaceUri = namespaceDecl.getNamespaceUri(prefix);
            if (namespaceUri == null) throw new XmlException("undefined prefix: " + prefix);
        } else {
            name = getTokenString(tokenIndex);
            if (checkDefaultNs) {
                namespaceUri = namespaceDecl.getNamespaceUri("");
                if (namespaceUri != null) prefix = "";
            }
        }
        return shared_.namePool.getName(namespaceUri, name, prefix);
    }

    /**
     * Caching on the frame means repeated name queries and strip-space checks on the same element
     * resolve its prefix only once.
     */
    private QName getNodeQNameElement(Parent parent)
    {
        if (parent.qname_ == null) {
            parent.qname_ = getNodeQName(
                parent.tokenIndex_,
                parent.namespaceDecl_,
                parent.tokenType_ == XmlToken.START_TAG_ELEMENT_PREFIX,
                true);
        }
        return parent.qname_;
    }

    public boolean hasNodeQName(QName qname) throws XmlException
    {
        QName thatQName = getNodeQName();
        return thatQName != null && qname.equalsName(thatQName);
    }

    /**
     * Fills the caller's holder with the same namespace URI, name and prefix that getNodeQName
     * would use, without a pool lookup; node types without a name get all nulls.
     */
    public void getNodeQNameData(QNameData qnameData)
    {
        switch (nodeType_) {
            case NodeType.ELEMENT:
            case NodeType.ELEMENT_END:
                getQNameData(currentParent_.tokenIndex_,
                    currentParent_.tokenType_ == XmlToken.START_TAG_ELEMENT_PREFIX, true, qnameData);
                break;
            case NodeType.ATTRIBUTE:
                getQNameData(tokenIndex_, tokenType_ == XmlToken.START_TAG_ATTR_PREFIX, false, qnameData);
                break;
            case NodeType.PROCESSING_INSTRUCTION:
                qnameData.setData(null, getNodeName(), null);
                break;
            case NodeType.NAMESPACE:
                qnameData.setData(null, namespaceDecl_.getPrefix(), null);
                break;
            default:
                qnameData.setData(null, null, null);
        }
    }

    /**
     * Same rules as the QName version, but the scope always comes from currentParent_; on an
     * attribute that is the owning element's frame, because moving onto an attribute pushes no
     * frame.
     */
    private final void getQNameData(
        int tokenIndex, boolean withPrefix, boolean checkDefaultNs, QNameData qnameData)
        throws XmlException
    {
        String prefix = null, namespaceUri = null;
        String name;
        if (withPrefix) {
            prefix = getTokenString(tokenIndex);
            name = getTokenString(tokenIndex + TOKEN_INDEX_INC);
            namespaceUri = currentParent_.namespaceDecl_.getNamespaceUri(prefix);
            if (namespaceUri == null) throw new XmlException("undefined prefix: " + prefix);
        } else {
            name = getTokenString(tokenIndex);
            if (checkDefaultNs) {
                namespaceUri = currentParent_.namespaceDecl_.getNamespaceUri("");
                if (namespaceUri != null) prefix = "";
            }
        }
        qnameData.setData(namespaceUri, name, prefix);
    }

    /**
     * Element, attribute and end names come from the resolved QName, so an undeclared prefix makes
     * this throw.
     */
    public String getNodeName() throws XmlException
    {
        switch (nodeType_) {
            case NodeType.ELEMENT:
            case NodeType.ATTRIBUTE:
            case NodeType.ELEMENT_END:
                return getNodeQName().getName();
            case NodeType.PROCESSING_INSTRUCTION:
                return getTokenString(tokenIndex_);
            case NodeType.NAMESPACE:
                return namespaceDecl_.getPrefix();
        }
        return null;
    }

    public String getNodeNamespaceUri() throws XmlException
    {
        switch (nodeType_) {
            case NodeType.ELEMENT:
            case NodeType.ATTRIBUTE:
            case NodeType.ELEMENT_END:
                return getNodeQName().getNamespaceUri();
        }
        return null;
    }

    /**
     * Compares pooled namespace ids rather than URI strings; false for node types with no name.
     */
    public boolean hasNodeNamespaceUri(QName qname) throws XmlException
    {
        QName thatQName = getNodeQName();
        return thatQName != null &&
            qname.getNamespaceUriId() == thatQName.getNamespaceUriId();
    }

    /**
     * Only element starts and attributes report a prefix; element ends return null here even
     * though they have a name.
     */
    public String getNodePrefix() throws XmlException
    {
        if (nodeType_ == NodeType.ELEMENT || nodeType_ == NodeType.ATTRIBUTE) {
            return getNodeQName().getPrefix();
        }
        return null;
    }

    /**
     * Reads the local part straight from the tokens without namespace resolution, so unlike
     * getNodeName it does not throw on an undeclared prefix; an element end reads its start tag
     * through the frame.
     */
    public String getNodeLocalName() throws XmlException
    {
        switch (nodeType_) {
            case NodeType.ELEMENT:
            case NodeType.ATTRIBUTE:
                return getLocalPartTokenString(tokenIndex_, tokenType_);
            case NodeType.ELEMENT_END:
                return getLocalPartTokenString(currentParent_.tokenIndex_, currentParent_.tokenType_);
            case NodeType.NAMESPACE:
                return namespaceDecl_.getPrefix();
            case NodeType.PROCESSING_INSTRUCTION:
                return getTokenString(tokenIndex_);
        }
        return null;
    }

    /**
     * The root's value is the document element's text content; the cursor moves there to compute
     * it and then returns to the root, where it started.
     */
    public String getNodeValue() throws XmlException
    {
        switch (nodeType_) {
            case NodeType.ELEMENT:
                return getNodeValueElement();
            case NodeType.TEXT:
                {
                    StringBuffer s = new StringBuffer();
                    getNodeValueText(s);
                    return s.toString();
                }
            case NodeType.ATTRIBUTE:
                return getNodeValueAttr();
            case NodeType.PROCESSING_INSTRUCTION:
                // A processing instruction's data token directly follows its target token.
                return getTokenString(tokenIndex_ + TOKEN_INDEX_INC);
            case NodeType.COMMENT:
                return getTokenString(tokenIndex_);
            case NodeType.NAMESPACE:
                return namespaceDecl_.getNamespaceUri();
            case NodeType.ROOT:
                {
                    // A document without an element has an empty value.
                    if (!toDocumentElement()) return "";
                    String s = getNodeValueElement();
                    toRoot();
                    return s;
                }
        }
        return "";
    }

    /**
     * Concatenates the text content of the current element with a flat scan that counts nesting,
     * starting at level 1 and stopping when the matching end brings it to 0. Only text token types
     * are appended, so attribute values drop out. When strip-space rules exist, the scan hands
     * over to a node walk at the first nested element, because stripWhitespaceNode finds the
     * enclosing element through currentParent_, which this scan does not update.
     */
    private String getNodeValueElement()
    {
        StringBuffer s = new StringBuffer();
        int tokenIndex = tokenIndex_;
        int tokenType;
        boolean inStartTag = true;
        boolean stripWhitespace = shared_.namePool.hasStripSpaceEntries();
        boolean testStripWhitespace = stripWhitespace;
        int level = 1;
        // Skips the prefix so that the first step of the loop lands after the local part rather
        // than on it.
        if (tokenType_ == XmlToken.START_TAG_ELEMENT_PREFIX) {
            tokenIndex += TOKEN_INDEX_INC;
        }
        while (level != 0) {
            tokenIndex += TOKEN_INDEX_INC;
            tokenType = tokens_[tokenIndex] & 255;
            boolean wasText = false;
            switch (tokenType) {
                case XmlToken.START_TAG_ELEMENT_PREFIX:
                case XmlToken.START_TAG_ELEMENT_LOCAL_PART:
                    if (stripWhitespace) {
                        // the rest of the content is collected by walking the nodes
                        getNodeValueElement(tokenIndex, tokenType, s);
                        level = 0;
                        break;
                    }
                    if (tokenType == XmlToken.START_TAG_ELEMENT_PREFIX) {
                        tokenIndex += TOKEN_INDEX_INC;
                    }
                    level++;
                    inStartTag = true;
                    break;
                case XmlToken.START_TAG_END:
                    inStartTag = false;
                    break;
                case XmlToken.END_TAG:
                    // Reaching the end tag at level 1 closes the element itself, so its index is
                    // cached on the frame for later sibling and end lookups.
                    if (level == 1) currentParent_.endTagIndex_ = tokenIndex;
                    // fall through
                case XmlToken.EMPTY_ELEMENT_TAG_END:
                    level--;
                    inStartTag = false;
                    break;

                case XmlToken.CHARACTER_DATA_WS:
                case XmlToken.CHARACTER_DATA_WSCR:
                    if (testStripWhitespace) {
                        // A non-zero result is the index of the token after a strippable
                        // whitespace run; setting tokenIndex two less makes the next step land on
                        // it, so a run at 20 and 22 followed by a start tag at 24 gives n = 24,
                        // tokenIndex = 22, and the scan resumes at 24.
                        int n = stripWhitespaceNode(tokenIndex, 0);
                        if (n != 0) {
                            tokenIndex = n - TOKEN_INDEX_INC;
                            break;
                        }
                    }
                    // fall through

                case XmlToken.CHARACTER_DATA_CR:
                case XmlToken.CDATA_SECTION:
                case XmlToken.CHARACTER_DATA:
                    getNodeValueText(s, tokenIndex, tokenType);
                    wasText = true;
                    // Once text has been appended, a whitespace token right after it belongs to
                    // the same text node and must not be stripped; any non-text token switches the
                    // test back on at the end of the loop.
                    testStripWhitespace = false;
                    break;

                case XmlToken.ENTITY_REFERENCE:
                case XmlToken.CHAR_REFERENCE:
                    if (!inStartTag) { // references inside a start tag belong to attributes
                        getNodeValueText(s, tokenIndex, tokenType);
                        wasText = true;
                        testStripWhitespace = false;
                    }
                    break;

                // SIZE_TOKEN marks the end of the buffer, so the scan stops there instead of
                // reading past it.
                case XmlToken.SIZE_TOKEN:
                    level = 0;
                    break;
            }
            if (!wasText) testStripWhitespace = stripWhitespace;
        }
        return s.toString();
    }

    /**
     * Places the cursor on the nested element start, pushes its frame and walks nodes collecting
     * text until the level reaches 0. Level starts at 2, counting the element being evaluated and
     * the nested one just entered, so the walk ends at the outer element's end. popPosition then
     * restores the saved position and frame, discarding the frames pushed on the way.
     */
    private void getNodeValueElement(int elemTokenIndex, int elemTokenType, StringBuffer s)
    {
        pushPosition();
        tokenIndex_ = elemTokenIndex;
        tokenType_ =  elemTokenType;
        nodeType_ = NodeType.ELEMENT;
        elementStarted();
        int level = 2;
        while (level > 0 && toNextNode()) {
            switch (nodeType_) {
                case NodeType.ELEMENT:
                    level++;
                    break;
                case NodeType.TEXT:
                    getNodeValueText(s);
                    break;
                case NodeType.ELEMENT_END:
                    level--;
                    break;
            }
        }
        popPosition();
    }

    /**
     * Collects the whole text node at the cursor by appending consecutive text tokens until a
     * token that is not text; returns everything in the buffer, including anything the caller put
     * there earlier.
     */
    private String getNodeValueText(StringBuffer s)
    {
        int tokenType = tokenType_;
        int tokenIndex = tokenIndex_;
        boolean inTextChunks = true;
        do {
            inTextChunks = getNodeValueText(s, tokenIndex, tokenType);
            tokenIndex += TOKEN_INDEX_INC;
            tokenType = tokens_[tokenIndex] & 255;
        } while (inTextChunks);
        return s.toString();
    }

    /**
     * Appends one token's text and returns false for non-text types, which is how callers detect
     * the end of a text run; entity references throw XmlException when they cannot be resolved.
     */
    private boolean getNodeValueText(StringBuffer s, int tokenIndex, int tokenType)
    {
        char[] xmlChars = shared_.xmlChars_;
        switch (tokenType) {
            case XmlToken.CHARACTER_DATA_CR:
            case XmlToken.CHARACTER_DATA_WSCR:
                {
                    int length = tokens_[tokenIndex] >>> 8;
                    int offset = tokens_[tokenIndex + 1];
                    int end = offset + length;
                    // For the chars a, CR, LF, b this appends a, skips the CR because LF follows,
                    // then appends LF and b, giving a, LF, b.
                    for (int i = offset; i < end; i++) {
                        char c = xmlChars[i];
                        // newline normalization: CR LF and a lone CR become LF
                        if (c != '\r') s.append(c);
                        else if (i == end - 1 || xmlChars[i + 1] != '\n') s.append('\n');
                    }
                }
                break;
            case XmlToken.CDATA_SECTION:
            case XmlToken.CHARACTER_DATA:
            case XmlToken.CHARACTER_DATA_WS:
                getTokenString(tokenIndex, s);
                break;
            case XmlToken.CHAR_REFERENCE:
                {
                    String value = getTokenString(tokenIndex);
                    C14nUtil.resolveCharReference(value, s);
                }
                break;
            case XmlToken.ENTITY_REFERENCE:
                {
                    String entity = getTokenString(tokenIndex);
                    s.append(resolveEntity(entity));
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Starts one token after the attribute name; for a prefixed attribute that is the local part,
     * which matches no case and is stepped over. Tab, CR, LF and space each become a space, so the
     * value a TAB b CR LF c gives "a b c"; references are resolved and appended, and
     * START_TAG_ATTR_VALUE_END ends the value.
     */
    private String getNodeValueAttr()
    {
        int tokenIndex = tokenIndex_ + TOKEN_INDEX_INC;
        int tokenType;
        char[] xmlChars = shared_.xmlChars_;
        StringBuffer buffer = new StringBuffer();
        while (true) {
            tokenType = tokens_[tokenIndex] & 255;
            switch (tokenType) {
                case XmlToken.START_TAG_ATTR_VALUE_CR:
                case XmlToken.START_TAG_ATTR_VALUE:
                {
                    int length = tokens_[tokenIndex] >>> 8;
                    int offset = tokens_[tokenIndex + 1];
                    int end = offset + length;
                    buffer.ensureCapacity(length);
                    for (int i = offset; i < end; i++) {
                        char c = xmlChars[i];
                        switch (c) {
                            case 0x20:
                                buffer.append(' ');
                                break;
                            case 0x09:
                            case 0x0d:
                                buffer.append(' ');
                                break;
                            case 0x0a:
                                // a CR LF pair yields a single space
                                if (i > offset && xmlChars[i - 1] == 0x0d) break;
                                buffer.append(' ');
                                break;
                            default:
                                buffer.append(c);
                        }
                     }
                }
                break;

                case XmlToken.ENTITY_REFERENCE:
                    {
                        String value = getTokenString(tokenIndex);
                        buffer.append(resolveEntity(value));
                    }
                    break;

                case XmlToken.CHAR_REFERENCE:
                    {
                        String value = getTokenString(tokenIndex);
                        C14nUtil.resolveCharReference(value, buffer);
                    }
                    break;

                case XmlToken.START_TAG_ATTR_VALUE_END:
                    return buffer.toString();
            }
            tokenIndex += TOKEN_INDEX_INC;
        }
    }

    /**
     * Looks the name up through XmlTokenList; an unknown name throws XmlException with the
     * reference text, for example "&foo;".
     */
    private String resolveEntity(String entity) throws XmlException
    {
        String value = XmlTokenList.resolveEntity(entity);
        if (value == null) {
            throw new XmlException("Unresolved entity reference: &" + entity + ';');
        }
        return value;
    }

    /**
     * Only the nearest xml:base found on the element or its ancestors is used, resolved against
     * the document's base URI; without one the document's base URI is returned.
     */
    public String getNodeBaseUri()
    {
        String nodeUri = getInheritedAttribute("http://www.w3.org/XML/1998/namespace", "base");
        String baseUri = shared_.baseUri;
        return nodeUri == null ? baseUri : UriUtil.getUri(nodeUri, baseUri);
    }

    public String getNodeLanguage()
    {
        return getInheritedAttribute("http://www.w3.org/XML/1998/namespace", "lang");
    }

    /**
     * Saves the position, moves to the element (or, from any other node, to its parent), scans its
     * attributes for the given name, then climbs ancestors until a value is found or the root is
     * reached, and finally restores the saved position. After a failed attribute scan the cursor
     * sits on the last attribute, so the inner toParent first returns it to its element before the
     * outer toParent climbs one level.
     */
    private String getInheritedAttribute(String namespaceUri, String name)
    {
        pushPosition();
        String value = null;
        if (nodeType_ != NodeType.ELEMENT) toParent();
        do {
            while (toNextAttribute()) {
                if (getNodeQName().equalsName(namespaceUri, name)) {
                    value = getNodeValue();
                    break;
                }
            }
            if (nodeType_ != NodeType.ELEMENT) toParent();
        } while (value == null && toParent());
        popPosition();
        return value;
    }

    /**
     * Steps in document order, reporting element ends as nodes. The starting node is left first:
     * an attribute is skipped to its value end, a prefix to its local part, and leaving an element
     * end counts one frame to pop. The loop repeats while the candidate is text directly
     * continuing the current text, since both belong to one text node; the counted frames are then
     * popped and the candidate committed.
     */
    public boolean toNextNode() throws XmlException
    {
        initTempVariables();
        boolean found = false;
        while (!found) {
            if (tempNodeType_ == NodeType.ATTRIBUTE) {
                toNextTokenTemp(XmlToken.START_TAG_ATTR_VALUE_END);
            } else if (tempTokenType_ == XmlToken.START_TAG_ELEMENT_PREFIX) {
                tempTokenIndex_ += TOKEN_INDEX_INC;
            } else if (tempNodeType_ == NodeType.ELEMENT_END) {
                tempElementEnded_++;
            }
            if (!toNextNodeTemp(true)) return false;

            // text directly following text is part of the same node
            if (tempNodeType_ != NodeType.TEXT || nodeType_ != NodeType.TEXT || tempElementEnded_ > 0) {
                found = true;
            }
        }
        if (tempElementEnded_ > 0) {
            for (int i = 0; i < tempElementEnded_; i++) {
                elementEnded();
            }
            tempElementEnded_ = 0;
        }
        moveToTempToken();
        return true;
    }

    /**
     * Scans forward from the temp index to the next token that starts a node: attribute tokens are
     * skipped to their value end, and start tag ends or namespace declarations match no case and
     * are passed over. With reportElementEnd false, an end token returns false, which the
     * first-child lookup reads as no children; strippable whitespace runs are skipped one token at
     * a time.
     */
    private boolean toNextNodeTemp(boolean reportElementEnd)
    {
        while (true) {
            tempTokenIndex_ += TOKEN_INDEX_INC;
            tempTokenType_ = tokens_[tempTokenIndex_] & 255;
            switch (tempTokenType_) {
                case XmlToken.START_TAG_ELEMENT_PREFIX:
                case XmlToken.START_TAG_ELEMENT_LOCAL_PART:
                    tempNodeType_ = NodeType.ELEMENT;
                    return true;

                case XmlToken.START_TAG_ATTR_PREFIX:
                case XmlToken.START_TAG_ATTR_LOCAL_PART:
                    toNextTokenTemp(XmlToken.START_TAG_ATTR_VALUE_END);
                    break;

                case XmlToken.EMPTY_ELEMENT_TAG_END:
                case XmlToken.END_TAG:
                    if (reportElementEnd) {
                        tempNodeType_ = NodeType.ELEMENT_END;
                        return true;
                    } else {
                        return false;
                    }

                case XmlToken.CHARACTER_DATA_CR:
                case XmlToken.CDATA_SECTION:
                case XmlToken.ENTITY_REFERENCE:
                case XmlToken.CHAR_REFERENCE:
                case XmlToken.CHARACTER_DATA:
                    tempNodeType_ = NodeType.TEXT;
                    return true;

                case XmlToken.COMMENT:
                    tempNodeType_ = NodeType.COMMENT;
                    return true;

                case XmlToken.PI_TARGET:
                    tempNodeType_ = NodeType.PROCESSING_INSTRUCTION;
                    return true;

                case XmlToken.SIZE_TOKEN:
                    return false;

                case XmlToken.CHARACTER_DATA_WS:
                case XmlToken.CHARACTER_DATA_WSCR:
                    if (stripWhitespaceNode()) {
                        continue;
                    } else {
                        tempNodeType_ = NodeType.TEXT;
                        return true;
                    }
            }
        }
    }

    /**
     * Returns at once if the temp token already has the wanted type; reaching SIZE_TOKEN first
     * throws XmlException.
     */
    private void toNextTokenTemp(int tokenType)
    {
        while (tempTokenType_ != tokenType) {
            if (tempTokenType_ == XmlToken.SIZE_TOKEN) {
                throw new XmlException("unexpected end of document");
            }
            tempTokenIndex_ += TOKEN_INDEX_INC;
            tempTokenType_ = tokens_[tempTokenIndex_] & 255;
        }
    }

    public void toRoot()
    {
        toParent(shared_.root);
    }

    /**
     * On an element start or end, the current frame is that element's own, so it is popped first;
     * otherwise the current frame already is the parent. The root has no parent and returns false.
     */
    public boolean toParent()
    {
        if (nodeType_ == NodeType.ROOT) return false;
        if (nodeType_ == NodeType.ELEMENT || nodeType_ == NodeType.ELEMENT_END) elementEnded();
        toParent(currentParent_);
        return true;
    }

    /**
     * Only the root frame has no previous frame, and that decides between ROOT and ELEMENT.
     */
    private void toParent(Parent parent)
    {
        currentParent_ = parent;
        tokenIndex_ = parent.tokenIndex_;
        tokenType_ = parent.tokenType_;
        nodeType_ = parent.isRoot() ? NodeType.ROOT : NodeType.ELEMENT;
    }

    public Iterator getAncestors(boolean self)
    {
        return new AncestorIterator(this, self);
    }

    /**
     * After the first successful lookup the document element frame is kept in Shared, so later
     * calls jump straight to it; popPosition is given the result, so on success the cursor stays
     * on the element and on failure it goes back.
     */
    public boolean toDocumentElement() throws XmlException
    {
        if (shared_.docElement != null) {
            toParent(shared_.docElement);
            return true;
        }
        pushPosition();
        toRoot();
        boolean success = popPosition(toFirstChild(NodeType.ELEMENT));
        if (success) shared_.docElement = currentParent_;
        return success;
    }

    /**
     * Answers from the cached first-child index when it is known; otherwise initTempVarsFirstChild
     * computes and caches it without moving the cursor.
     */
    public boolean hasNodeChild()
    {
        if (nodeType_ != NodeType.ELEMENT && nodeType_ != NodeType.ROOT) return false;
        if (currentParent_.firstChildIndex_ == INVALID_TOKEN_INDEX) return false;
        if (currentParent_.firstChildIndex_ == UNDEFINED_TOKEN_INDEX) return initTempVarsFirstChild();
        return true;
    }

    /*
     * Counts the children without moving the cursor.
     */
    public int getNodeChildCount()
    {
        int count = 0;
        if (initTempVarsFirstChild()) {
            count++;
            while (toNextSiblingTemp(false)) count++;
        }
        return count;
    }

    public boolean toFirstChild() throws XmlException
    {
        if (initTempVarsFirstChild()) {
            moveToTempToken();
            return true;
        }
        return false;
    }

    /**
     * Skips children of other types until one of the wanted type is found; the cursor moves only
     * on success.
     */
    public boolean toFirstChild(int nodeType) throws XmlException
    {
        if (!initTempVarsFirstChild()) return false;
        while (tempNodeType_ != nodeType) {
            if (!toNextSiblingTemp(false)) return false;
        }
        moveToTempToken();
        return true;
    }

    /**
     * initTempVarsForNextSibling marks one frame to pop when starting on an element, since its
     * sibling lies outside that element's frame.
     */
    public boolean toNextSibling() throws XmlException
    {
        initTempVarsForNextSibling();
        if (toNextSiblingTemp(true)) {
            moveToTempSibling();
            return true;
        }
        return false;
    }

    public boolean toNextSibling(int nodeType) throws XmlException
    {
        initTempVarsForNextSibling();
        while (toNextSiblingTemp(true)) {
            if (tempNodeType_ == nodeType) {
                moveToTempSibling();
                return true;
            }
        }
        return false;
    }

    /**
     * Steps past the current node, jumping an element to its end through the cached end index and
     * a text node to its last token, then scans for the next node start. An end tag here belongs
     * to the enclosing element, so there is no sibling and that index is cached on the enclosing
     * frame. Attributes, the root and namespaces have no siblings.
     */
    private boolean toNextSiblingTemp(boolean outsideCurrentParent)
    {
        switch (tempNodeType_) {
            case NodeType.ELEMENT:
                toNextElementEndTemp();
                break;
            case NodeType.TEXT:
                toLastAdjacentTextTokenTemp();
                break;
            case NodeType.ATTRIBUTE:
            case NodeType.ROOT:
            case NodeType.NAMESPACE:
                return false;
        }
        while (true) {
            tempTokenIndex_ += TOKEN_INDEX_INC;
            tempTokenType_ = tokens_[tempTokenIndex_] & 255;
            switch (tempTokenType_) {
                case XmlToken.START_TAG_ELEMENT_PREFIX:
                case XmlToken.START_TAG_ELEMENT_LOCAL_PART:
                    tempNodeType_ = NodeType.ELEMENT;
                    return true;

                case XmlToken.EMPTY_ELEMENT_TAG_END:
                case XmlToken.SIZE_TOKEN:
                    return false;

                case XmlToken.END_TAG:
                    {
                        Parent parent = currentParent_;
                        // When the cursor itself is on an element start or end, currentParent_ is
                        // that element, so the enclosing element is one level up.
                        if (outsideCurrentParent && (nodeType_ == NodeType.ELEMENT || nodeType_ == NodeType.ELEMENT_END)) {
                            parent = currentParent_.previous_;
                        }
                        parent.endTagIndex_ = tempTokenIndex_;
                    }
                    return false;

                case XmlToken.CHARACTER_DATA_CR:
                case XmlToken.CDATA_SECTION:
                case XmlToken.ENTITY_REFERENCE:
                case XmlToken.CHAR_REFERENCE:
                case XmlToken.CHARACTER_DATA:
                    tempNodeType_ = NodeType.TEXT;
                    return true;

                case XmlToken.COMMENT:
                    tempNodeType_ = NodeType.COMMENT;
                    return true;

                case XmlToken.PI_TARGET:
                    tempNodeType_ = NodeType.PROCESSING_INSTRUCTION;
                    return true;

                case XmlToken.CHARACTER_DATA_WS:
                case XmlToken.CHARACTER_DATA_WSCR:
                    if (stripWhitespaceNode()) {
                        toLastAdjacentTextTokenTemp();
                    } else {
                        tempNodeType_ = NodeType.TEXT;
                        return true;
                    }
                    break;
            }
        }
    }

    /**
     * From an element start, scans its own start tag: an empty element's end is the
     * EMPTY_ELEMENT_TAG_END token itself. Otherwise the START_TAG_END header above the type byte
     * holds the end tag index, 0 meaning not yet known; then the frame's cached index is used when
     * the temp element is the current frame, or the content is scanned and the result stored in
     * the header.
     */
    private void toNextElementEndTemp()
    {
        int type = tempTokenType_;
        int index = tempTokenIndex_;
        tempNodeType_ = NodeType.ELEMENT_END;
        while (true) {
            index += TOKEN_INDEX_INC;
            type = tokens_[index] & 255;
            switch (type) {
                case XmlToken.START_TAG_END:
                    {
                        // the start tag end token keeps the end tag index once it is known
                        int n = tokens_[index] >>> 8;
                        if (n == 0) {
                            if (currentParent_.endTagIndex_ != 0 &&
                                tempTokenIndex_ == currentParent_.tokenIndex_) {
                                n = currentParent_.endTagIndex_;
                                saveElementEndPointer(index, n);
                            } else {
                                n = setupElementEndTempPointer(index);
                            }
                        }
                        tempTokenType_ = XmlToken.END_TAG;
                        tempTokenIndex_ = n;
                        return;
                    }

                case XmlToken.EMPTY_ELEMENT_TAG_END:
                    tempTokenType_ = type;
                    tempTokenIndex_ = index;
                    return;

                case XmlToken.SIZE_TOKEN:
                    throw new XmlException("could not find element end");
            }
        }
    }

    /**
     * Scans an element's content for its matching END_TAG: a nested start tag end with a cached
     * index jumps straight to that end, and one without is resolved by recursion, which also
     * caches it; nested empty elements contain no END_TAG and are simply passed. With this start
     * tag end at 10, a child start tag end at 14 whose end is 20, and this END_TAG at 24, the scan
     * jumps 14 to 20, steps to 22 and 24, and caches 24 at token 10.
     */
    private int setupElementEndTempPointer(int startTagEndIndex)
    {
        int index = startTagEndIndex;
        while (true) {
            index += TOKEN_INDEX_INC;
            int type = tokens_[index] & 255;
            switch (type) {
                case XmlToken.START_TAG_END:
                    int n = tokens_[index] >>> 8;
                    index = n != 0 ? n : setupElementEndTempPointer(index);
                    break;
                case XmlToken.END_TAG:
                    saveElementEndPointer(startTagEndIndex, index);
                    return index;
                case XmlToken.SIZE_TOKEN:
                    throw new XmlException("could not find element end");
            }
        }
    }

    /**
     * Stores the index above the type byte so that >>> 8 reads it back; an end tag at 24 becomes
     * (24 << 8) | START_TAG_END.
     */
    private void saveElementEndPointer(int startTagEndIndex, int endTagIndex)
    {
        tokens_[startTagEndIndex] = (endTagIndex << 8) | XmlToken.START_TAG_END;
    }

    /**
     * Leaves the temp index on the last token of a contiguous run of text tokens, whitespace
     * included; the type is set to that of the following token, and callers advance and re-read
     * the type, so only the index is relied on.
     */
    private void toLastAdjacentTextTokenTemp()
    {
        int nextIndex = tempTokenIndex_;
        int lastIndex = nextIndex;
        do {
            lastIndex = nextIndex;
            nextIndex += TOKEN_INDEX_INC;
            switch (tokens_[nextIndex] & 255) {
                case XmlToken.CHARACTER_DATA_CR:
                case XmlToken.CDATA_SECTION:
                case XmlToken.ENTITY_REFERENCE:
                case XmlToken.CHAR_REFERENCE:
                case XmlToken.CHARACTER_DATA:
                case XmlToken.CHARACTER_DATA_WS:
                case XmlToken.CHARACTER_DATA_WSCR:
                    break;
                default:
                    tempTokenIndex_ = lastIndex;
                    tempTokenType_ = tokens_[nextIndex] & 255;
                    return;
            }
        } while (true);
    }

    /*package*/ void setToLastAdjacentTextToken(int tokenIndex)
    {
        tokenIndex_ = tokenIndex;
    }

    public boolean toPreviousSibling() throws XmlException
    {
        initTempVariables();
        if (toPreviousSiblingTemp()) {
            moveToTempSibling();
            return true;
        }
        return false;
    }

    /**
     * An element end first becomes its element's start, and starting from an element marks one
     * frame to pop on commit. The backward scan stops with false at the enclosing start tag end or
     * the buffer start; an end token is followed back to its matching start; a text run is traced
     * back to its first token and skipped when strippable; comments and processing instructions
     * are returned; attribute and other tokens are passed over.
     */
    private boolean toPreviousSiblingTemp()
    {
        if (tempNodeType_ == NodeType.ELEMENT_END) {
            tempNodeType_ = NodeType.ELEMENT;
            tempTokenIndex_ = currentParent_.tokenIndex_;
            tempTokenType_ = currentParent_.tokenType_;
        } else if (tempNodeType_ == NodeType.ROOT) {
            return false;
        }
        if (tempNodeType_ == NodeType.ELEMENT) {
            tempElementEnded_ = 1;
        }

        while (true) {
            tempTokenIndex_ -= TOKEN_INDEX_INC;
            tempTokenType_ = tokens_[tempTokenIndex_] & 255;
            boolean endSeen = false;
            switch (tempTokenType_) {
                case XmlToken.NULL_TOKEN_ID:
                case XmlToken.START_TAG_END:
                    return false;

                case XmlToken.START_TAG_ELEMENT_PREFIX:
                    break;

                case XmlToken.EMPTY_ELEMENT_TAG_END:
                case XmlToken.END_TAG:
                    endSeen = true;
                    toPreviousElementStartTemp();
                    // fall through
                case XmlToken.START_TAG_ELEMENT_LOCAL_PART:
                    toPreviousPrefixTokenTemp(XmlToken.START_TAG_ELEMENT_PREFIX);
                    break;

                case XmlToken.CHARACTER_DATA_CR:
                case XmlToken.CDATA_SECTION:
                case XmlToken.ENTITY_REFERENCE:
                case XmlToken.CHAR_REFERENCE:
                case XmlToken.CHARACTER_DATA:
                case XmlToken.CHARACTER_DATA_WS:
                case XmlToken.CHARACTER_DATA_WSCR:
                    toPreviousTextStartTemp();
                    if (stripWhitespaceNode()) {
                        continue;
                    }
                    tempNodeType_ = NodeType.TEXT;
                    return true;

                case XmlToken.COMMENT:
                    tempNodeType_ = NodeType.COMMENT;
                    return true;

                case XmlToken.PI_TARGET:
                    tempNodeType_ = NodeType.PROCESSING_INSTRUCTION;
                    return true;

                default:
                    continue;
            }
            // a start tag without a preceding end tag is the parent's start tag
            if (endSeen) {
                tempNodeType_ = NodeType.ELEMENT;
                return true;
            }
            return false;
        }
    }

    /**
     * Moves back onto a prefix token when one precedes, so an element position always points at
     * its first name token.
     */
    private void toPreviousPrefixTokenTemp(int prefixToken)
    {
        if ((tokens_[tempTokenIndex_ - TOKEN_INDEX_INC] & 255) == prefixToken) {
            tempTokenIndex_ -= TOKEN_INDEX_INC;
            tempTokenType_ = prefixToken;
        }
    }

    /**
     * Counts nesting backward: each end token adds one, each start subtracts one, and level 0 is
     * the matching start. For the tokens a-start, a-tag-end, b-start, b-empty-end, a-end, going
     * back from a-end gives 2 at b's empty end, 1 at b's start, and 0 at a's start; NULL_TOKEN_ID
     * means the buffer start was passed and throws.
     */
    private final void toPreviousElementStartTemp()
    {
        int level = 1;
        do {
            tempTokenIndex_ -= TOKEN_INDEX_INC;
            tempTokenType_ = tokens_[tempTokenIndex_] & 255;
            switch (tempTokenType_) {
                case XmlToken.NULL_TOKEN_ID:
                    throw new XmlException("could not find element start");
                case XmlToken.START_TAG_ELEMENT_LOCAL_PART:
                    toPreviousPrefixTokenTemp(XmlToken.START_TAG_ELEMENT_PREFIX);
                    // fall through
                case XmlToken.START_TAG_ELEMENT_PREFIX:
                    tempNodeType_ = NodeType.ELEMENT;
                    level--;
                    break;
                case XmlToken.EMPTY_ELEMENT_TAG_END:
                case XmlToken.END_TAG:
                    tempNodeType_ = NodeType.ELEMENT_END;
                    level++;
                    break;
            }
        } while (level != 0);
    }

    /**
     * Walks back to the first token of a contiguous text run, whitespace tokens included, stopping
     * before the first token that is not text.
     */
    private final void toPreviousTextStartTemp()
    {
        do {
            int previousIndex = tempTokenIndex_ - TOKEN_INDEX_INC;
            int previousType = tokens_[previousIndex] & 255;
            switch (previousType) {
                case XmlToken.CHARACTER_DATA_CR:
                case XmlToken.CDATA_SECTION:
                case XmlToken.ENTITY_REFERENCE:
                case XmlToken.CHAR_REFERENCE:
                case XmlToken.CHARACTER_DATA:
                case XmlToken.CHARACTER_DATA_WS:
                case XmlToken.CHARACTER_DATA_WSCR:
                    tempTokenIndex_ = previousIndex;
                    tempTokenType_ = previousType;
                    break;
                case XmlToken.NULL_TOKEN_ID:
                    throw new XmlException("could not find text start");
                default:
                    return;
            }
        } while (true);
    }

    /**
     * Goes through the parent, so it fails at the root and lands on the first child under the same
     * strip-space rules.
     */
    public boolean toFirstSibling() throws XmlException
    {
        return toParent() && toFirstChild();
    }

    private int firstRootChildIndex()
    {
        int index = 0;
        while (true) {
            int type = tokens_[index] & 255;
            switch (type) {
                case XmlToken.START_TAG_ELEMENT_PREFIX:
                case XmlToken.START_TAG_ELEMENT_LOCAL_PART:
                case XmlToken.COMMENT:
                case XmlToken.PI_TARGET:
                    return index;

                case XmlToken.SIZE_TOKEN:
                    return -1;
            }
            index++;
        }
    }

    /**
     * When the move started on an element, its frame is popped before committing, so
     * currentParent_ becomes the shared parent of both siblings.
     */
    private void moveToTempSibling()
    {
        if (tempElementEnded_ != 0) elementEnded();
        moveToTempToken();
    }

    /**
     * tokenIndex_ and tokenType_ must be set before elementStarted, which scans the start tag from
     * them to build the new frame.
     */
    private void moveToTempToken()
    {
        tokenIndex_ = tempTokenIndex_;
        tokenType_ =  tempTokenType_;
        nodeType_ = tempNodeType_;
        if (nodeType_ == NodeType.ELEMENT) elementStarted();
    }

    /**
     * Stripping is considered only when the name pool has strip-space entries and the temp token
     * is a whitespace-only token.
     */
    private boolean stripWhitespaceNode()
    {
        if (!shared_.namePool.hasStripSpaceEntries()) return false;
        if (tempTokenType_ != XmlToken.CHARACTER_DATA_WS &&
            tempTokenType_ != XmlToken.CHARACTER_DATA_WSCR) {
            return false;
        }
        return stripWhitespaceNode(tempTokenIndex_, tempElementEnded_) != 0;
    }

    /**
     * Scans past the whitespace run; if any other text token follows, the run is part of a larger
     * text node and 0 means keep it. Otherwise the enclosing element is found by stepping
     * elementEnded frames up from currentParent_, and the index of the following token is returned
     * if that element's name strips space; since that index is always after a token, 0 never means
     * a real position.
     */
    private int stripWhitespaceNode(int index, int elementEnded)
    {
        while (true) {
            index += TOKEN_INDEX_INC;
            switch (tokens_[index] & 255) {
                case XmlToken.CHARACTER_DATA_CR:
                case XmlToken.CDATA_SECTION:
                case XmlToken.ENTITY_REFERENCE:
                case XmlToken.CHAR_REFERENCE:
                case XmlToken.CHARACTER_DATA:
                    return 0;
                case XmlToken.CHARACTER_DATA_WS:
                case XmlToken.CHARACTER_DATA_WSCR:
                    continue;
                default:
                    {
                        Parent parent = currentParent_;
                        for (int i = 0; i < elementEnded; i++) {
                            parent = parent.getPrevious();
                        }
                        QName qname = getNodeQNameElement(parent);
                        return qname.stripSpace() ? index : 0;
                    }
            }
        }
    }

    /**
     * Looks up the element by the id attribute names of the cursor properties.
     */
    public boolean toElementById(String id) throws XmlException
    {
        return toElementById(id, shared_.idDefs);
    }

    /**
     * Skipping a prefix token first keeps the following local part from being taken as a new
     * attribute, and from a prefixed element moves past its name. Namespace declaration tokens
     * match no case and are passed over; the start tag end means no more attributes, while
     * SIZE_TOKEN throws XmlException.
     */
    public boolean toNextAttribute() throws XmlException
    {
        if (nodeType_ != NodeType.ELEMENT && nodeType_ != NodeType.ATTRIBUTE) return false;
        initTempVariables();
        if (tempTokenType_ == XmlToken.START_TAG_ELEMENT_PREFIX ||
            tempTokenType_ == XmlToken.START_TAG_ATTR_PREFIX) {
            tempTokenIndex_ += TOKEN_INDEX_INC;
        }
        while (true) {
            tempTokenIndex_ += TOKEN_INDEX_INC;
            tempTokenType_ = tokens_[tempTokenIndex_] & 255;
            switch (tempTokenType_) {
                case XmlToken.START_TAG_ATTR_PREFIX:
                case XmlToken.START_TAG_ATTR_LOCAL_PART:
                    tempNodeType_ = NodeType.ATTRIBUTE;
                    moveToTempToken();
                    return true;
                case XmlToken.SIZE_TOKEN:
                    throw new XmlException("end of document reached");
                case XmlToken.START_TAG_END:
                case XmlToken.EMPTY_ELEMENT_TAG_END:
                    return false;
            }
        }
    }

    /**
     * Walks the declaration chain from the element's scope, or from after the current declaration,
     * and returns a declaration only if it is not an undeclaration and find on the element's scope
     * for its prefix yields that same declaration. tokenIndex_ and currentParent_ are left as they
     * are, so a namespace node reports its element's serial id.
     */
    public boolean toNextNamespace()
    {
        if (nodeType_ != NodeType.ELEMENT && nodeType_ != NodeType.NAMESPACE) return false;
        NamespaceDecl current = currentParent_.namespaceDecl_;
        NamespaceDecl d = nodeType_ == NodeType.ELEMENT ? current : namespaceDecl_.next();
        while (d != null) {
            if (!d.isUndeclaration() && current.find(d.getPrefix()) == d) {
                namespaceDecl_ = d;
                nodeType_ = NodeType.NAMESPACE;
                return true;
            }
            d = d.next();
        }
        return false;
    }

    // assertion: the cursor is at an element start
    private void elementStarted()
    {
        NamespaceDecl decl = currentParent_.namespaceDecl_;
        int tokenIndex = tokenIndex_;
        int tokenType = tokenType_;
        boolean isEmpty = false;
        String prefix = "";
        boolean parse = true;
        while (parse) {
            switch (tokenType) {
                case XmlToken.EMPTY_ELEMENT_TAG_END:
                    isEmpty = true;
                    // fall through
                case XmlToken.START_TAG_END:
                    parse = false;
                    break;
                case XmlToken.START_TAG_NS_DECL_LOCAL_PART:
                    prefix = getTokenString(tokenIndex);
                    // fall through
                case XmlToken.START_TAG_DEFAULT_NS_DECL:
                    {
                        tokenIndex += TOKEN_INDEX_INC;
                        String uri = getTokenString(tokenIndex);
                        decl = decl.add(prefix, uri, tokenIndex_);
                        prefix = "";
                    }
                    break;
            }
            if (parse) {
                tokenIndex += TOKEN_INDEX_INC;
                tokenType = tokens_[tokenIndex] & 255;
            }
        }
        currentParent_ = new Parent(
            tokenIndex_, tokenType_, decl, currentParent_, tokens_, tokenIndex, isEmpty);
    }

    /**
     * getPrevious throws at the root, so popping more frames than were pushed fails instead of
     * losing the root.
     */
    private void elementEnded()
    {
        currentParent_ = currentParent_.getPrevious();
    }

    private void initTempVariables()
    {
        tempNodeType_ = nodeType_;
        tempTokenType_ = tokenType_;
        tempTokenIndex_ = tokenIndex_;
        tempElementEnded_ = 0;
    }


    /**
     * Unlike initTempVariables, it marks one frame to pop when starting on an element start or
     * end, as sibling moves leave that element.
     */
    private void initTempVarsForNextSibling()
    {
        tempTokenType_ = tokenType_;
        tempTokenIndex_ = tokenIndex_;
        tempNodeType_ = nodeType_;
        tempElementEnded_ = (tempNodeType_ == NodeType.ELEMENT || tempNodeType_ == NodeType.ELEMENT_END) ? 1 : 0;
    }

    /**
     * Scans from the start tag end with element ends not reported, so reaching the element's end
     * token means no children and caches INVALID_TOKEN_INDEX. On success the first child's index
     * is cached and the temp fields hold the child ready to commit. The root frame's start tag end
     * is 0, so its scan begins at token 2.
     */
    private final boolean initTempVarsFirstChild()
    {
        if (nodeType_ != NodeType.ELEMENT && nodeType_ != NodeType.ROOT) return false;
        if (currentParent_.firstChildIndex_ == INVALID_TOKEN_INDEX) return false;

        tempTokenIndex_ = currentParent_.startTagEndIndex_;
        tempElementEnded_ = 0;
        if (!toNextNodeTemp(false)) {
            currentParent_.firstChildIndex_ = INVALID_TOKEN_INDEX;
            return false;
        }
        currentParent_.firstChildIndex_ = tempTokenIndex_;
        return true;
    }

    public XmlCursor duplicate()
    {
        return new RaxCursor(this);
    }

    /**
     * Duplicates share one Shared object, so identity of that object identifies cursors over the
     * same construction.
     */
    public boolean isDuplicate(XmlCursor cursor)
    {
        return cursor instanceof RaxCursor && ((RaxCursor)cursor).shared_ == shared_;
    }

    /**
     * Each snapshot links to the previous top, so pushes nest and popPosition undoes them in
     * reverse order.
     */
    public void pushPosition()
    {
        position_ = getPositionInternal();
    }

    public boolean popPosition(boolean cleanupWithoutMove)
    {
        if (position_ == null) throw new IllegalStateException("no position to restore");
        if (!cleanupWithoutMove) setPositionInternal(position_);
        position_ = position_.previous_;
        return cleanupWithoutMove;
    }

    public XmlCursor.Position getPosition()
    {
        return getPositionInternal();
    }

    private RaxPosition getPositionInternal()
    {
        return new RaxPosition(currentParent_, nodeType_, tokenType_, tokenIndex_, shared_, position_);
    }

    /**
     * Accepts only snapshots carrying this cursor's Shared object; restoring one also resets the
     * saved-position stack to what lay below it when it was taken.
     */
    public void setPosition(XmlCursor.Position position)
    {
        if (position instanceof RaxPosition) {
            RaxPosition pos = (RaxPosition)position;
            if (pos.shared_ == shared_) {
                setPositionInternal(pos);
                position_ = pos.previous_;
                return;
            }
        }
        throw new IllegalArgumentException("not a position of this cursor: " + position);
    }

    private void setPositionInternal(RaxPosition position)
    {
        currentParent_ = position.parent_;
        nodeType_ = position.nodeType_;
        tokenType_ = position.tokenType_;
        tokenIndex_ = position.tokenIndex_;
    }

    public int getNodeLineNumber()
    {
        return -1; // not available
    }

    public String getCursorName()
    {
        return "RAX Cursor";
    }

    /**
     * The fast path writes straight from the document's UTF-8 bytes and byte tokens with a writer
     * chosen by output method; initDocumentBytes loads them once. Flushing first keeps output
     * already written ahead of the writer's bytes; every other case goes through the superclass.
     */
    public void writeTo(Output output) throws IOException
    {
        if (canOptimizeOutput(output)) {
            RaxWriter writer = null;
            shared_.initDocumentBytes();
            OutputFormat format = output.getOutputFormat();
            String method = format.getMethod();
            if ("xml".equals(method)) {
                writer = new RaxWriter(this, format, shared_.xmlByteBuffer, shared_.xmlByteTokens);
            } else if ("c14n".equals(method)) {
                writer = new C14nWriter(this, format, shared_.xmlByteBuffer, shared_.xmlByteTokens);
            } else if ("c14n-exclusive".equals(method)) {
                writer = new ExclusiveC14nWriter(this, format, shared_.xmlByteBuffer, shared_.xmlByteTokens);
            } else {
                // canOptimizeOutput admits only the three methods above, so no other method
                // reaches this branch.
                throw new IllegalStateException();
            }
            Utf8ByteStream stream = (Utf8ByteStream)output.getStream();
            stream.flush(); // flush bytes already written to the stream
            writer.writeCursor(stream);
        } else {
            super.writeTo(output);
        }
    }

    /**
     * Requires a Utf8ByteStream and byte data that is either already loaded or still loadable from
     * an unreleased document, plus one of the three supported methods.
     */
    private boolean canOptimizeOutput(Output output)
    {
        if (!(output.getStream() instanceof Utf8ByteStream)) return false;

        if (shared_.xmlByteTokens == null &&
            (shared_.document_  == null || shared_.document_.isReleased())
           ) {
            return false;
        }
        output.getOutputFormat();
        String method = output.getOutputFormat().getMethod();
        return "xml".equals(method) || "c14n".equals(method) || "c14n-exclusive".equals(method);
    }

    /**
     * Takes a snapshot of the frame chain when created, ordered root first; next moves the cursor
     * to each frame in turn. When self is set and the cursor was not on an element start, a last
     * step returns it to where it started.
     */
    private static class AncestorIterator implements XmlCursor.Iterator
    {
        private Parent[] parents_;
        private RaxCursor cursor_;
        private int next_;
        private RaxPosition lastPosition_;

        public AncestorIterator(RaxCursor cursor, boolean self)
        {
            cursor_ = cursor;
            Parent parent = cursor.currentParent_;
            // True only on the element start whose frame is current; in that case the frame itself
            // is the self node, so it is dropped when self is false.
            boolean atCurrentParent = parent.tokenIndex_ == cursor.tokenIndex_;
            if (self) {
                if (!atCurrentParent) lastPosition_ = cursor.getPositionInternal();
            } else {
                if (atCurrentParent) parent = parent.previous_;
            }
            if (parent != null) {
                // The array is filled from its end so index 0 is the root; a chain root, html,
                // body with body at level 2 gives [root, html, body].
                parents_ = new Parent[parent.getLevel() + 1];
                for (int i = parents_.length - 1; i >= 0; i--) {
                    parents_[i] = parent;
                    parent = parent.previous_;
                }
            } else {
                // This happens when self is false at the root: the root's index equals the
                // cursor's, its previous frame is null, and no ancestors remain.
                parents_ = new RaxCursor.Parent[0];
            }
        }

        public boolean next()
        {
            if (next_ < parents_.length) {
                cursor_.toParent(parents_[next_++]);
                return true;
            }
            if (lastPosition_ != null) {
                cursor_.setPositionInternal(lastPosition_);
                lastPosition_ = null;
                return true;
            }
            return false;
        }
    }

    /**
     * Snapshot of a cursor position: shared_ ties it to its cursor family for setPosition, and
     * previous_ is the saved-position stack top when it was taken.
     */
    private static class RaxPosition implements XmlCursor.Position
    {
        private Parent parent_;
        private int nodeType_;
        private int tokenType_;
        private int tokenIndex_;
        private Shared shared_;
        private RaxPosition previous_;

        public RaxPosition(Parent parent, int nodeType, int tokenType, int tokenIndex, Shared shared, RaxPosition previous)
        {
            parent_= parent;
            nodeType_ = nodeType;
            tokenType_ = tokenType;
            tokenIndex_ = tokenIndex;
            shared_ = shared;
            previous_ = previous;
        }

        public int getNodeSerialId()
        {
            return tokenIndex_;
        }
    }

    /*package*/ static class Parent
    {
        final int tokenType_;
        /**
         * Index of the element's first name token, its prefix when present; the root uses 0.
         */
        final int tokenIndex_;

        /**
         * Enclosing frame; null only for the root frame, which is what isRoot tests.
         */
        final Parent previous_;
        // cached first child index (-1: none, -2: not yet known)
        private int firstChildIndex_;
        /**
         * Index of the token that closes the start tag; child scans begin after it.
         */
        private final int startTagEndIndex_;
        // cached end tag index, 0 if not yet known
        private int endTagIndex_;
        // namespace scope and cached name of the element
        final NamespaceDecl namespaceDecl_;
        private QName qname_;

        /**
         * The root frame starts with the XML namespace scope and assumes its first child at token
         * 2 unless the buffer ends there with SIZE_TOKEN.
         */
        public Parent(int[] tokens)
        {
            startTagEndIndex_ = FIRST_TOKEN_INDEX;
            tokenIndex_ = FIRST_TOKEN_INDEX;
            tokenType_ = XmlToken.NULL_TOKEN_ID;
            namespaceDecl_ = NamespaceDecl.XML_NAMESPACE_DECL;
            previous_ = null;
            int index = tokenIndex_ + TOKEN_INDEX_INC;
            int type = tokens[index] & 255;
            firstChildIndex_ = type == XmlToken.SIZE_TOKEN ? INVALID_TOKEN_INDEX : index;
        }

        /**
         * Empty elements are known to have no children; for others the first child stays unknown
         * until looked up, and endTagIndex_ starts at 0, meaning unknown.
         */
        public Parent(
            int tokenIndex, int tokenType, NamespaceDecl namespaceDecl, Parent previous,
            int[] tokens, int startTagEndIndex, boolean isEmpty)
        {
            tokenIndex_ = tokenIndex;
            tokenType_ = tokenType;
            namespaceDecl_ = namespaceDecl;
            previous_ = previous;
            startTagEndIndex_ = startTagEndIndex;
            firstChildIndex_ = isEmpty ? INVALID_TOKEN_INDEX : UNDEFINED_TOKEN_INDEX;
        }

        public boolean isRoot()
        {
            return previous_ == null;
        }

        /**
         * Counts the frames above this one, so the root is level 0 and the document element level
         * 1.
         */
        public int getLevel()
        {
            int level = 0;
            Parent p = previous_;
            while (p != null) {
                level++;
                p = p.previous_;
            }
            return level;

        }

        /**
         * Throws at the root, so elementEnded cannot pop past it.
         */
        public Parent getPrevious()
        {
            if (previous_ == null) throw new IllegalStateException("element end");
            return previous_;
        }
    }

    /**
     * Per-document state held by a cursor, its duplicates and their saved positions: ids, name
     * pool, id attribute names, the root and cached document element frames, and the byte data for
     * fast output.
     */
    private static class Shared
    {
        private int documentId;
        private String baseUri;
        private IdNameList idDefs;
        private QNamePool namePool;
        private Parent root;
        private Parent docElement;
        private int[] xmlByteTokens;
        private byte[] xmlByteBuffer;

        private char[] xmlChars_;
        private RaxDocument document_;

        /**
         * Loads the byte tokens and bytes on the first call only, then drops the document
         * reference; canOptimizeOutput afterwards depends on xmlByteTokens being set rather than
         * on the document.
         */
        public void initDocumentBytes()
        {
            if (xmlByteTokens == null) {
                this.xmlByteTokens = document_.getByteTokenList().getTokenBuffer();
                this.xmlByteBuffer = document_.getDocumentBytes();
                document_ = null;
            }
        }
    }
}
