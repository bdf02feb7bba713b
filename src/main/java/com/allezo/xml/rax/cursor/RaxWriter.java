package com.allezo.xml.rax.cursor;

import com.allezo.xml.NodeType;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QName;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.output.stream.Utf8ByteStream;
import com.allezo.xml.rax.token.XmlToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Writes cursor nodes to output.
 *
 */
class RaxWriter implements WriterConstants {
    protected RaxCursor cursor_ = null;
    protected byte bytes_[];
    protected int tokens_[];
    protected int level_;
    /**
     * Both maps sort by key: attributes by QName, declarations by prefix string. The default
     * namespace prefix "" always sorts first.
     */
    protected Map sortedAttMap_ = new TreeMap();
    private Map sortedNSDeclMap_ = new TreeMap();
    /**
     * One scratch buffer is shared by getUtf8Bytes and getNormalizedAttributeBytes, and each call
     * resets it. Nested use would mix their output.
     */
    protected ByteArrayOutputStream tempByteOut_;
    protected Utf8ByteStream tempCharOut_;

    RaxWriter(RaxCursor cursor, OutputFormat outputFormat, byte bytes[], int tokens[]) {
        cursor_ = cursor;
        bytes_ = bytes;
        tokens_ = tokens;
        tempByteOut_ = new ByteArrayOutputStream();
        tempCharOut_ = new Utf8ByteStream(tempByteOut_);
    }

    public void writeCursor(Utf8ByteStream out) throws IOException {
        writeCursorPrivate(out);
    }

    /**
     * Writes one node. An element gets a rebuilt start tag, followed by its content and end tag
     * copied verbatim from the source bytes. Other node types not listed write nothing.
     */
    protected void writeCursorPrivate(Utf8ByteStream out) throws IOException {
        switch (cursor_.getNodeType()) {
            case NodeType.ELEMENT : {
                level_ = 1;
                out.printByte(LT);
                int tokenType = cursor_.getTokenType();
                int tokenIndx = cursor_.getTokenIndex();
                writeXmlBytes(out, tokenIndx);
                if (tokenType == XmlToken.START_TAG_ELEMENT_PREFIX) {
                    out.printByte(COLON);
                    writeXmlBytes(out, tokenIndx + 2);
                }
                collectAndWriteNamespaceDecls(out);
                tokenIndx = collectAndWriteAttributes(out);
                // Type 3 ends a start tag that has content. Anything else is written as an empty
                // element "/>".
                tokenType = tokens_[tokenIndx] & 0xff;
                if (tokenType == XmlToken.START_TAG_END) {
                    // -1 means there is no end element token, so only the start tag is written.
                    int elementEndTokenIndex = cursor_.getEndElementTokenIndex();
                    if (elementEndTokenIndex != -1) {
						// there is an end elem token: the bytes from the start tag's '>' through the
						// end tag's name, then its '>' (any whitespace before it is dropped)
                        writeXmlBytes(out, tokenIndx, elementEndTokenIndex);
                    }
                    out.printByte(GT);
                } else {
					// there is not an end elem token
                    out.printBytes(TAG_END);
                }
                break;
            }
            case NodeType.TEXT : {
                out.printBytes(getUtf8Bytes(cursor_.getNodeValue()));
                break;
            }
            case NodeType.PROCESSING_INSTRUCTION : {
                out.printBytes(PI_START);
                int tokenIndx = cursor_.getTokenIndex();
                writeXmlBytes(out, tokenIndx);
                tokenIndx = tokenIndx + 2;
                int length = tokens_[tokenIndx] >>> 8;
                if (length > 0) {
                    out.printByte(SPACE);
                    int offset = tokens_[tokenIndx + 1];
                    out.printBytes(bytes_, offset, length);
                }
                out.printBytes(PI_END);
                break;
            }
            case NodeType.COMMENT : {
                out.printBytes(COMMENT_START);
                writeXmlBytes(out, cursor_.getTokenIndex());
                out.printBytes(COMMENT_END);
                break;
            }
            case NodeType.ROOT : {
                // the root: its children in document order
                cursor_.pushPosition();
                for (boolean more = cursor_.toFirstChild(); more; more = cursor_.toNextSibling()) {
                    writeCursorPrivate(out);
                }
                cursor_.popPosition();
                break;
            }
            default : {
                break;
            }
        }
    }

    /**
     * Prefix "" is written as xmlns="uri", any other prefix as xmlns:p="uri", in sorted prefix
     * order. An undeclaration is written as xmlns="", but not on the top element, which has no
     * output ancestor whose default it would undo.
     */
    protected void collectAndWriteNamespaceDecls(Utf8ByteStream out) throws IOException {
        sortedNSDeclMap_.clear();
        collectNamespaceDecls(sortedNSDeclMap_);

        if (!sortedNSDeclMap_.isEmpty()) {
            Iterator prefixes = sortedNSDeclMap_.keySet().iterator();
            while (prefixes.hasNext()) {
                String prefix = (String)prefixes.next();
                NamespaceDecl nsDecl = (NamespaceDecl)sortedNSDeclMap_.get(prefix);
                String uri = nsDecl.getNamespaceUri();
                if (uri == null && level_ == 1) continue;
                out.printByte(SPACE);
                if (prefix.length() == 0) {
                    out.printBytes(XMLNS);
                } else {
                    out.printBytes(XMLNS_PRE);
                    out.printBytes(prefix.getBytes());
                }
                out.printByte(EQ);
                out.printByte(QUOTATION);
                out.printBytes(getUtf8Bytes(uri == null ? "" : uri));
                out.printByte(QUOTATION);
            }
        }
    }

    /**
     * At level 1 inherited declarations are gathered first. The element's own declarations are put
     * afterwards, so they replace inherited ones with the same prefix.
     */
    protected void collectNamespaceDecls(Map sortedNSDeclMap) {
        NamespaceDecl nsDecl = cursor_.getNamespaceDecl();
        NamespaceDecl parentNsDecl = cursor_.getCurrentParent().previous_.namespaceDecl_;
        int tokenIndex = cursor_.getTokenIndex();

        if (level_ == 1) collectInheritedNamespaceDecls(parentNsDecl, tokenIndex, sortedNSDeclMap);

        // a declaration of this element is output if it changes the parent's binding of its prefix
        while (nsDecl.isDeclaredByElement(tokenIndex)) {
            NamespaceDecl bound = parentNsDecl.find(nsDecl.getPrefix());
            if (!Objects.equals(bound == null ? null : bound.getNamespaceUri(), nsDecl.getNamespaceUri())) {
                sortedNSDeclMap_.put(nsDecl.getPrefix(), nsDecl);
            }
            nsDecl = nsDecl.next();
        }
    }

    /**
     * Gather inherited namespace declarations.
     */
    private void collectInheritedNamespaceDecls(NamespaceDecl decl, int tokenIndex, Map sortedNSDeclMap) {
        // Look through parent decls for a namespace decl which is not declared by the current element.
        while (!decl.isXmlNamespaceDecl() && decl.isDeclaredByElement(tokenIndex)) {
            decl = decl.next();
        }

        if (decl.isXmlNamespaceDecl()) return;

        // Now, process parent and ancestors to see if an prefix is missing.
        for (; decl.next() != null; decl = decl.next()) {
            String prefix = decl.getPrefix();
            if (!sortedNSDeclMap.containsKey(prefix)) {
                sortedNSDeclMap.put(prefix, decl);
            }
        }
    }

    /**
     * Called only when the cursor pos is on an element.  Writes the attributes
     * and returns the index of the token that ends the start tag.
     */
    private int collectAndWriteAttributes(Utf8ByteStream out) throws IOException {
        // Advances in two-int steps until type 3 or 13 ends the start tag, and returns that
        // token's index. Attributes are written in source order, not sorted.
        int tokenIndex = cursor_.getTokenIndex();
        int tokenType = cursor_.getTokenType();
        while (tokenType != XmlToken.START_TAG_END && tokenType != XmlToken.EMPTY_ELEMENT_TAG_END) {
            tokenIndex += 2;
            tokenType = tokens_[tokenIndex] & 0xff;
            // Type 5 is an unprefixed attribute name. Type 4 is prefixed, with its local name at
            // the next pair.
            if (tokenType == XmlToken.START_TAG_ATTR_LOCAL_PART || tokenType == XmlToken.START_TAG_ATTR_PREFIX) {
                out.printByte(SPACE);
                writeXmlBytes(out, tokenIndex);
                if (tokenType == XmlToken.START_TAG_ATTR_PREFIX) {
                    out.printByte(COLON);
                    writeXmlBytes(out, tokenIndex + 2);
                }
                out.printByte(EQ);
                out.printByte(QUOTATION);
                out.printBytes(getNormalizedAttributeBytes(tokenIndex, tokenType));
                out.printByte(QUOTATION);
                // Skips the value tokens up to the type 7 token that ends the attribute.
                while (tokenType != XmlToken.START_TAG_ATTR_VALUE_END) {
                    tokenIndex += 2;
                    tokenType = tokens_[tokenIndex] & 0xff;
                }
            }
        }
        return tokenIndex;
    }

    protected void collectInheritedXmlAttributes() throws IOException {
        cursor_.pushPosition();

        // Move to context element.
        cursor_.toParent();

        // Gather the xml attributes from this level and up the ancestors.
        while (true) {
            if (cursor_.toNextAttribute()) {
                QName nodeName = cursor_.getNodeQName();
                if ("http://www.w3.org/XML/1998/namespace".equals(nodeName.getNamespaceUri()) && !sortedAttMap_.containsKey(nodeName)) {
                    sortedAttMap_.put(nodeName, getNormalizedAttributeBytes(cursor_.getTokenIndex(), cursor_.getTokenType()));
                }
            } else {
                if (cursor_.getNodeType() != NodeType.ELEMENT) cursor_.toParent();
                if (!cursor_.toParent()) break;
            }
        }
        cursor_.popPosition();
    }

    /**
     * Returns the canonicalized bytes of the value of the attribute whose
     * name token is at tokenIndex.
     */
    protected byte[] getNormalizedAttributeBytes(int tokenIndex, int tokenType) throws IOException {
        tempByteOut_.reset();
        if (tokenType == XmlToken.START_TAG_ATTR_PREFIX) {
            tokenIndex = tokenIndex + 2;
        }
        tokenIndex = tokenIndex + 2;
        tokenType = tokens_[tokenIndex] & 0xff;
        int i = 0;
        while (tokenType != XmlToken.START_TAG_ATTR_VALUE_END) {
            int length = tokens_[tokenIndex] >>> 8;
            int offset = tokens_[tokenIndex + 1];
            i++;
            tokenIndex = tokenIndex + 2;
            int nextTokenType = tokens_[tokenIndex] & 0xff;
            boolean discardLeadingSpace = (i == 1);
            boolean discardTrailingSpace = (nextTokenType == XmlToken.START_TAG_ATTR_VALUE_END);
            if (tokenType == XmlToken.START_TAG_ATTR_VALUE || tokenType == XmlToken.START_TAG_ATTR_VALUE_CR) {
                C14nUtil.canonicalizeAttributeValue(tempCharOut_,
                    bytes_,
                    offset,
                    length,
                    discardLeadingSpace,
                    discardTrailingSpace);
            } else if (tokenType == XmlToken.ENTITY_REFERENCE) {
                C14nUtil.canonicalizeEntityReference(tempCharOut_, bytes_, offset, length, true);
            } else if (tokenType == XmlToken.CHAR_REFERENCE) {
                C14nUtil.canonicalizeCharReference(tempCharOut_, bytes_, offset, length, true);
            }

            tokenType = nextTokenType;
        }
        tempCharOut_.flush();
        return tempByteOut_.toByteArray();
    }

    /**
     * Precondition: token index must be lined to offset, length pair
     */
    protected void writeXmlBytes(Utf8ByteStream out, int tokenIndex) throws IOException {
        int length = tokens_[tokenIndex] >>> 8;
        int offset = tokens_[tokenIndex + 1];
        out.printBytes(bytes_, offset, length);
    }

    /**
     * Writes the bytes from the start of the token at startTokenIndex
     * through the token at endTokenIndex.
     */
    protected void writeXmlBytes(Utf8ByteStream out, int startTokenIndex, int endTokenIndex)
        throws IOException {
        int startOffset = tokens_[startTokenIndex + 1];
        int endOffset = tokens_[endTokenIndex + 1];
        int endLength = tokens_[endTokenIndex] >>> 8;
        // For example, start offset 10, end offset 40 and end length 5 give 40 - 10 + 5 = 35
        // bytes: offsets 10 through 44, the last byte of the end token.
        int length = endOffset - startOffset + endLength;
        out.printBytes(bytes_, startOffset, length);
    }

    /**
     * Text goes through Utf8ByteStream, so the bytes are UTF-8 whatever the platform charset is.
     */
    protected byte[] getUtf8Bytes(String text) throws IOException {
        tempByteOut_.reset();
        tempCharOut_.printString(text);
        tempCharOut_.flush();
        return tempByteOut_.toByteArray();
    }
}
