package com.allezo.xml.rax.fastxpath;

import com.allezo.util.IntVector;
import com.allezo.xml.rax.RaxDocument;
import com.allezo.xml.rax.token.XmlToken;
import com.allezo.xml.rax.token.XmlTokenList;

/**
 * DOM Node equivalent object. Identity can only currently
 * be determined using String comparison, not by reference
 * comparison.
 */
public class FNode
{
    /**
     * Values returned by getType. Any token id the constructor does not list gives
     * UNSUPPORTED_NODE.
     */
    public final static short ELEMENT_NODE     = 1;
    public final static short ATTRIBUTE_NODE   = 2;
    public final static short TEXT_NODE        = 3;
    public final static short UNSUPPORTED_NODE = 99;
    
    private int tokenIndex_;
    private short tokenId_;
    private short type_;
    /**
     * Built on the first getAttributes call and reused after that. It stays null for non-element
     * nodes.
     */
    private FNodeSet attributes_ = null;
    
    private XmlTokenList tokenList_;
    private RaxDocument document_;

    /**
     * Package scope constructor
     *
     * @param tokenList XmlTokenList for this Node
     * @param bufferIndex buffer index of the starting token for this FNode
     */
    FNode(RaxDocument document, XmlTokenList tokenList, int bufferIndex)
    {
        document_     = document;
        tokenList_    = tokenList;
        // The node is keyed by token index. Native calls convert it back with toBufferIndex.
        tokenIndex_   = tokenList.toTokenIndex(bufferIndex);
        tokenId_      = tokenList.getTokenId(tokenIndex_);
        // Only the ids listed here get a DOM-like type. getTypeString reports all others as "MISC
        // NODE".
        switch (tokenId_) {
            case XmlToken.START_TAG_ELEMENT_PREFIX :
            case XmlToken.START_TAG_ELEMENT_LOCAL_PART :
                type_ = ELEMENT_NODE;
                break;
            case XmlToken.START_TAG_ATTR_PREFIX :
            case XmlToken.START_TAG_ATTR_LOCAL_PART :
                type_ = ATTRIBUTE_NODE;
                break;
            case XmlToken.CHARACTER_DATA_CR :
            case XmlToken.CDATA_SECTION :
            case XmlToken.CHARACTER_DATA :
            case XmlToken.CHARACTER_DATA_WS :
            case XmlToken.CHARACTER_DATA_WSCR :
                type_ = TEXT_NODE;
                break;
            default :
                type_ = UNSUPPORTED_NODE;
        }
    }

    /**
     * Gets the node type
     *
     * @return type
     */
    public short getType()
    {
        return type_;
    }

    /**
     * Gets a string version of the node type
     *
     * @return string representation of the node type
     */
    public String getTypeString()
    {
        switch (type_) {
            case ELEMENT_NODE :
                return "ELEMENT_NODE";
            case ATTRIBUTE_NODE :
                return "ATTRIBUTE_NODE";
            case TEXT_NODE :
                return "TEXT_NODE";
            default :
                return "MISC NODE";
        }
    }

    /**
     * Gets the first token index for this Node
     */
    public int getTokenIndex()
    {
        return tokenIndex_;
    }

    /**
     * Gets the XmlTokenList handle for this Node
     *
     * @return XmlTokenList
     */
    public XmlTokenList getTokenList()
    {
        return tokenList_;
    }

    /**
     * Gets the xsl:value-of equivalent for this Node
     *
     * @return the xsl:value-of equivalent for this Node
     */
    public String getXPathValue()
    {
        // Attribute and text nodes go through getValue, so an unsupported node gives null here.
        if (type_ != ELEMENT_NODE)
            return getValue();

        StringBuffer text = new StringBuffer();
        XmlTokenList.Iterator i = tokenList_.getIterator(tokenIndex_);
        // Nesting is tracked as the walk goes: id 2 opens a level, ids 13 and 14 close one, and
        // the listed text-like ids are appended in document order, references only outside a
        // start tag (in one they belong to an attribute value).
        int depth = 0;
        boolean inStartTag = false;

        // For id 1 the name takes two tokens (prefix, then local name, as getLocalName reads
        // them), so one more token is skipped first.
        if (tokenId_ == XmlToken.START_TAG_ELEMENT_PREFIX)
            i.next();

        while (i.next()) {

            i.getToken();
            switch (i.getTokenId()) {
                case XmlToken.START_TAG_ELEMENT_LOCAL_PART :
                    depth++;
                    inStartTag = true;
                    break;
                case XmlToken.START_TAG_END :
                    inStartTag = false;
                    break;
                case XmlToken.EMPTY_ELEMENT_TAG_END :
                case XmlToken.END_TAG :
                    depth--;
                    inStartTag = false;
                    break;
                case XmlToken.ENTITY_REFERENCE :
                case XmlToken.CHAR_REFERENCE :
                    if (inStartTag)
                        break;
                case XmlToken.CHARACTER_DATA_CR :
                case XmlToken.CDATA_SECTION :
                case XmlToken.CHARACTER_DATA :
                case XmlToken.CHARACTER_DATA_WS :
                case XmlToken.CHARACTER_DATA_WSCR :
                    text.append(i.getTokenValue());
                    break;
            }
            // This is checked after every token. The walk ends when nesting is back at zero or the
            // list runs out, and an element with no text gives "".
            if (depth == 0)
                break;
        }
        return text.toString();
    }

    /**
     * Gets the string-value for this Node
     *
     * @return string-value for this Node
     */
    public String getValue()
    {
        int tindex;
        switch (type_) {
            case ATTRIBUTE_NODE :
                // An id 4 attribute has a two-token name, so its value starts two tokens on; an id
                // 5 name is one token. The value is every token up to id 7, references resolved,
                // and tab, CR and LF each a space (a CR LF pair one), as RaxCursor gives it.
                tindex = tokenIndex_ + ((tokenId_ == XmlToken.START_TAG_ATTR_PREFIX) ? 2 : 1);
                StringBuffer value = new StringBuffer();
                XmlTokenList.Iterator i = tokenList_.getIterator(tindex);
                while (i.next() && i.getTokenId() != XmlToken.START_TAG_ATTR_VALUE_END) {
                    String part = i.getTokenValue();
                    if (part != null)
                        value.append((i.getTokenId() == XmlToken.ENTITY_REFERENCE || i.getTokenId() == XmlToken.CHAR_REFERENCE) ? part
                                     : part.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ').replace('\t', ' '));
                }
                return value.toString();
            case TEXT_NODE :
                return getTokenValue();
        }
        // Elements and unsupported nodes have no value here. Use getXPathValue for elements.
        return null;
    }
    
    /**
     * Gets the string equivalent of the token for this FNode
     *
     * @return token value
     */
    public String getTokenValue()
    {
        return tokenList_.getTokenValue(tokenIndex_);
    }

    /**
     * Gets the node name prefix
     *
     * @return the node name prefix
     */
    public String getPrefix()
    {
        // Only ids 1 and 4 carry a prefix token. Unprefixed names return null, not "".
        switch (tokenId_) {
            case XmlToken.START_TAG_ELEMENT_PREFIX :
            case XmlToken.START_TAG_ATTR_PREFIX :
                return getTokenValue();
        }
        return null;
    }

    /**
     * Gets the prefix for the given namespace in effect at the given Node
     */
    public String getPrefix(String namespace)
    {
        // The native lookup takes a buffer index, so the token index is converted back first.
        return jGetPrefixByNamespace(document_.getHandle(),
                                     tokenList_.toBufferIndex(tokenIndex_),
                                     namespace);
    }

    /**
     * Gets the namespace associated with the Node
     */
    public String getNamespace()
    {
        // A null prefix is passed on when the name has none.
        return getNamespace(getPrefix());
    }

    /**
     * Gets the namespace for the given prefix for the Node
     */
    public String getNamespace(String prefix)
    {
        return jGetNamespaceByPrefix(document_.getHandle(),
                                     tokenList_.toBufferIndex(tokenIndex_),
                                     prefix);
    }

    /**
     * Gets the node name
     *
     * @return node name
     */
    public String getQName()
    {
        String prefix = getPrefix();
        String lname  = getLocalName();
        // An empty prefix is treated like no prefix, so the result is "name" and not ":name".
        return ((prefix != null) && (prefix.length() != 0)) ?
                prefix + ':' +  lname :
                lname;
    }
    
    /**
     * Gets the node name
     *
     * @return node name
     */
    public String getLocalName()
    {
        // For ids 1 and 4 the local name is the token after the prefix. For ids 2 and 5 the token
        // itself is the name. Any other id gives null.
        switch (tokenId_) {
            case XmlToken.START_TAG_ELEMENT_PREFIX :
            case XmlToken.START_TAG_ATTR_PREFIX :
                return tokenList_.getTokenValue(tokenIndex_ + 1);
            case XmlToken.START_TAG_ELEMENT_LOCAL_PART :
            case XmlToken.START_TAG_ATTR_LOCAL_PART :   
                return getTokenValue();
        }
        return null;
    }

    /**
     * Gets the FNodeSet of attribute nods for an element node
     *
     * @return attribute node set
     */
    public FNodeSet getAttributes()
    {
        if (type_ != ELEMENT_NODE)
            return null;

        // Scanned once, then the cached set is returned on later calls.
        if (attributes_ == null) {
            IntVector attrOffsets = new IntVector();
            int lastTokenId = tokenId_;
            XmlTokenList.Iterator iter = tokenList_.getIterator(tokenIndex_);
            boolean endOfAtts = false;
            // Scanning stops at the end of the start tag (id 3 or 13) or at the end of the token
            // list.
            while (!endOfAtts && iter.next()) {
                int id = iter.getTokenId();
                switch (id) {
                    // end of the start tag
                    case XmlToken.START_TAG_END :
                    case XmlToken.EMPTY_ELEMENT_TAG_END :
                        endOfAtts = true;
                        break;
                    case XmlToken.START_TAG_ATTR_LOCAL_PART :
                        // A 5 right after a 4 is the local-name half of a prefixed attribute
                        // already recorded at the 4, so each attribute adds one offset. Any other
                        // 5 falls through and is recorded.
                        if (lastTokenId == XmlToken.START_TAG_ATTR_PREFIX)
                            break;
                    case XmlToken.START_TAG_ATTR_PREFIX :
                        attrOffsets.addElement(iter.getBufferIndex());
                        break;
                }
                // Updated for every token, so the 4-then-5 pairing applies only to adjacent
                // tokens.
                lastTokenId = id;
            }
            
            // FNodeSet takes buffer indexes, which is what getBufferIndex supplied above.
            attributes_ = new FNodeSet(document_, tokenList_, attrOffsets.toArray());
        }
        return attributes_;
    }

    /**
     * Gets the attribute value for the given attribute qname
     *
     * @return attribute value
     */
    public String getAttributeValue(String attName)
    {
        // Returns null for a non-element, a null name, or no match.
        if ((type_ == ELEMENT_NODE) && (attName != null)) {

            FNodeSet attrSet = getAttributes();
            FNode attr;

            for (int i = 0, size = attrSet.size(); i< size; i++) {
                attr = attrSet.getNode(i);
                // Matching uses the qualified name as written, so "p:id" matches only with prefix
                // p, and namespace URIs are not compared. The first match wins.
                if (attName.equals(attr.getQName()))
                    return attr.getValue();
            }
        }
        return null;
    }

    /**
     * Returns the enclosing element for this FNode
     *
     * @return FNode
     */
    public FNode getEnclosingElement()
    {
        int bufOffset = jGetEnclosingElement(document_.getHandle(), tokenList_.toBufferIndex(tokenIndex_));
        // A negative offset from the native call means there is no enclosing element.
        return (bufOffset >= 0) ? new FNode(document_, tokenList_, bufOffset) : null;
    }

    /**
     * Gets string representation of the FNode (for debugging)
     *
     * @return String
     */
    @Override
    public String toString()
    {
        // The index shown is the token index, not the buffer index.
        return "Node-" + getTypeString() +
               "[index=" + tokenIndex_ +
               ", id=" + tokenId_ + "]";
    }

    /*
     * Java native method handlers
     */
    private native static int jGetEnclosingElement(long docHandle, int bufferIndex);
    private native static String jGetPrefixByNamespace(long docHandle, int bufferIndex, String namespace);
    private native static String jGetNamespaceByPrefix(long docHandle, int bufferIndex, String prefix);
}
