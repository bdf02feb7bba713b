/*
 * Writes the node under the cursor and its subtree in canonical form, walking nodes in document
 * order with toNextNode and tracking depth in level_. Elements get namespace declarations and
 * attributes written from sorted maps, text tokens are canonicalized through C14nUtil, comments
 * are written only when the output format asks for them, and an element matching the exclusion
 * name is skipped along with its children. End tags are written from a stack of start-tag name
 * positions, because an empty element has no end-tag name token. writeCursor saves the cursor
 * position before the walk and restores it afterwards.
 */
package com.allezo.xml.rax.cursor;

import com.allezo.xml.NodeType;
import com.allezo.xml.name.QName;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.output.stream.Utf8ByteStream;
import com.allezo.xml.rax.token.XmlToken;

import java.io.IOException;
import java.util.Iterator;

/**
 * C14n writer for RAX.
 * 
 * This is essentially a preorder traversal of the current node and all nodes
 * beneath it while printing the subtree in doc order.
 *
 */
class C14nWriter extends RaxWriter {

    /**
     * The constructor replaces this with the output format's setting, so the initializer never
     * takes effect.
     */
    protected boolean writeComments_ = true;
    /**
     * Name of an element whose whole subtree is left out of the output; null leaves nothing out.
     */
    protected QName excludeQName_ = null;
    /**
     * True until the first element is written; it decides whether a document-level comment or PI
     * gets its line feed after it (before the document element) or before it (after the document
     * element).
     */
    protected boolean beforeDocElem_;
    /**
     * Top of the name stack: an entry is pushed in writeElementStart and popped in writeElementEnd
     * for each written element.
     */
    protected NameBytes nameBytes_;

    C14nWriter(RaxCursor cursor, OutputFormat outputFormat, byte[] bytes, int[] tokens) {
        super(cursor, outputFormat, bytes, tokens);
        writeComments_ = outputFormat.getC14nWithComments(false);
        excludeQName_ = outputFormat.getC14nExclusiveElementQName();
    }

    /**
     * Depth and the before-document-element flag are reset on each call, so the writer can be used
     * again; the finally pops the saved position even when writing throws, which leaves the cursor
     * where the caller had it.
     */
    public void writeCursor(Utf8ByteStream out) throws IOException {
        level_ = 0;
        beforeDocElem_ = true;
        cursor_.pushPosition();
        try {
            writeCursorPrivate(out);
        } finally {
            cursor_.popPosition();
        }
    }

    protected void writeCursorPrivate(Utf8ByteStream out) throws IOException {
        RaxCursor cursor = cursor_;
        // level_ counts open elements in the written subtree. The first node is always handled,
        // even at level 0. The loop ends when the level returns to 0, so nothing past the starting
        // subtree is written. If the start node is not an element and not ROOT, only that node
        // is written.
        do {
            switch (cursor.getNodeType()) {
                case NodeType.ELEMENT : {
                    beforeDocElem_ = false;
                    writeElementStart(out);
                    break;
                }
                case NodeType.TEXT : {
                    writeText(out);
                    break;
                }
                case NodeType.ROOT : {
                    // ROOT has no matching end node, so the level never falls back to 0 and the
                    // loop runs until toNextNode reports the end of the document.
                    level_++;
                    break;
                }
                case NodeType.COMMENT : {
                    if (writeComments_) writeComment(out);
                    break;
                }
                case NodeType.PROCESSING_INSTRUCTION : {
                    writeProcessingInstruction(out);
                    break;
                }
                case NodeType.ELEMENT_END : {
                    writeElementEnd(out);
                    break;
                }
                default : {
                    break;
                }
            }
        } while (cursor.toNextNode() && level_ > 0);
    }

    /**
     * An excluded element returns before the level is raised, so its end node is never handed to
     * writeElementEnd and the level stays balanced.
     */
    private void writeElementStart(Utf8ByteStream out) throws IOException {
        RaxCursor cursor = cursor_;
        if (excludeQName_ != null && excludeQName_.equals(cursor.getNodeQName())) {
            cursor.toElementEnd();        // Skip past this element and its children
            return;
        }
        // This is raised before declarations and attributes are collected, so the top written
        // element sees level_ == 1 and pulls in inherited declarations and xml attributes.
        level_++;
        out.printByte(LT);
        // An entry left behind by an earlier sibling is reused when one exists, so new entries are
        // allocated only when the depth grows.
        nameBytes_ = NameBytes.next(nameBytes_);
        nameBytes_.init(cursor);
        nameBytes_.write(this, out);
        // Declarations are collected while the cursor is still on the element token, before
        // writeAttributes moves it onto the attributes.
        collectAndWriteNamespaceDecls(out);
        writeAttributes(out);
        out.printByte(GT);
    }

    /**
     * The cursor is on the element's end node: either a separate end-tag name token, which is
     * copied as written, or the empty-element tag end, for which the saved start-tag name is
     * written instead, so <a/> comes out as <a></a>.
     */
    protected void writeElementEnd(Utf8ByteStream out) throws IOException {
        level_--;
        out.printBytes(END_TAG_START);
		if (cursor_.getTokenType() == XmlToken.EMPTY_ELEMENT_TAG_END) {
			// empty element: there is no end tag token to take the name from
			nameBytes_.write(this, out);
		} else {
	        writeXmlBytes(out, cursor_.getTokenIndex());
		}
        out.printByte(GT);
        // Popping only moves the pointer; the entry stays linked through next_, so it can be
        // reused.
        nameBytes_ = nameBytes_.prev_;
    }

    protected void elementEnded() {
    }

    /**
     * A text node may span several adjacent tokens (data, data with carriage returns, CDATA,
     * entity and character references); each is canonicalized in turn. The cursor is then set to
     * the last of them, so the walk's next step goes past everything written here. Each token
     * takes two ints: the length above bit 8 with the type in the low byte, then the byte offset;
     * for example a first int of 1283 gives length 1283 >>> 8 = 5 and type 1283 & 0xff = 3.
     */
    private void writeText(Utf8ByteStream out) throws IOException {
        RaxCursor cursor = cursor_;
        int tokenType = cursor.getTokenType();
        int tokenIndex = cursor.getTokenIndex();
        int lastTokenIndex = tokenIndex;
        while (true) {
            int length = tokens_[tokenIndex] >>> 8;
            int offset = tokens_[tokenIndex + 1];
            switch (tokenType) {
                case XmlToken.CHARACTER_DATA_CR :
                case XmlToken.CHARACTER_DATA_WSCR : {
                    C14nUtil.canonicalizeParsedElementTextWithLineFeed(out, bytes_, offset, length);
                    break;
                }
                case XmlToken.CDATA_SECTION : {
                    C14nUtil.canonicalizeCDATAText(out, bytes_, offset, length);
                    break;
                }
                case XmlToken.ENTITY_REFERENCE : {
                    C14nUtil.canonicalizeEntityReference(out, bytes_, offset, length, false);
                    break;
                }
                case XmlToken.CHAR_REFERENCE : {
                    C14nUtil.canonicalizeCharReference(out, bytes_, offset, length, false);
                    break;
                }
                case XmlToken.CHARACTER_DATA :
                case XmlToken.CHARACTER_DATA_WS : {
                    C14nUtil.canonicalizeParsedElementText(out, bytes_, offset, length);
                    break;
                }
                // The first non-text token ends the run; lastTokenIndex is then the last text
                // token written, or the starting token if that was none of these types.
                default : {
                    cursor.setToLastAdjacentTextToken(lastTokenIndex);
                    return;
                }
            }
            lastTokenIndex = tokenIndex;
            tokenIndex += 2;
            tokenType = tokens_[tokenIndex] & 0xff;
        }
    }

    /**
     * Only a comment whose parent is the root gets a line feed: after it before the document
     * element, before it after the document element, so each sits on its own line.
     */
    private void writeComment(Utf8ByteStream out) throws IOException {
        RaxCursor cursor = cursor_;
        boolean rootComment = cursor.getCurrentParent().isRoot();
        if (rootComment && !beforeDocElem_) {
            out.printByte(LINE_FEED);
        }
        out.printBytes(COMMENT_START);
        writeXmlBytes(out, cursor.getTokenIndex());
        out.printBytes(COMMENT_END);
        if (rootComment && beforeDocElem_) {
            out.printByte(LINE_FEED);
        }
    }

    /**
     * The target is the token at the PI's index and the data is the token two ints later.
     */
    private void writeProcessingInstruction(Utf8ByteStream out) throws IOException {
        RaxCursor cursor = cursor_;

        boolean rootPi = cursor.getCurrentParent().isRoot();
        if (rootPi && !beforeDocElem_) {
            out.printByte(LINE_FEED);
        }

        out.printBytes(PI_START);
        int tokenIndx = cursor.getTokenIndex();
        writeXmlBytes(out, tokenIndx);
        tokenIndx = tokenIndx + 2;
        int length = tokens_[tokenIndx] >>> 8;
        // Empty data drops the separating space, so a PI with no data is written as <?target?>.
        if (length > 0) {
            out.printByte(SPACE);
            int offset = tokens_[tokenIndx + 1];
            out.printBytes(bytes_, offset, length);
        }
        out.printBytes(PI_END);
        if (rootPi && beforeDocElem_) {
            out.printByte(LINE_FEED);
        }
    }

    /**
     * Attributes go into a sorted map keyed by QName, so they are written in the map's key order
     * rather than source order, with values already canonicalized.
     */
    private void writeAttributes(Utf8ByteStream out) throws IOException {
        sortedAttMap_.clear();
        while (cursor_.toNextAttribute()) {
            byte normalizedAttrValue[] = getNormalizedAttributeBytes(cursor_.getTokenIndex(), cursor_.getTokenType());
            sortedAttMap_.put(cursor_.getNodeQName(), normalizedAttrValue);
        }

        // Only the top written element gathers xml-namespace attributes from ancestors outside the
        // written subtree.
        if (level_ == 1) collectInheritedXmlAttributes();

        if (!sortedAttMap_.isEmpty()) {
            Iterator qnameIt = sortedAttMap_.keySet().iterator();
            while(qnameIt.hasNext()) {
                out.printByte(SPACE);
                QName qn = (QName)qnameIt.next();
                out.printBytes(getUtf8Bytes(qn.getName()));
                out.printByte(EQ);
                out.printByte(QUOTATION);
                out.printBytes((byte[])sortedAttMap_.get(qn));
                out.printByte(QUOTATION);
            }
        }
    }

    /**
     * The walk goes up from the parent, reading each ancestor's attributes and keeping only names
     * in the XML namespace; a name already in the map is skipped, so the element's own value wins,
     * then the nearest ancestor's. When the attributes run out and the cursor is on an attribute,
     * it steps back to the element and then to its parent. The walk ends when no parent is left,
     * and the saved position is restored.
     */
    protected void collectInheritedXmlAttributes() throws IOException {
        cursor_.pushPosition();
        cursor_.toParent();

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
     * Stack of element name token positions, reused to write end tags.
     */
    private static class NameBytes {
        private int tokenIndex_;
        /**
         * Set when the start tag has a prefix token; the local name then sits two ints later and
         * is written after a colon.
         */
        private boolean hasPrefix_;
        private NameBytes prev_;
        /**
         * Link to the entry above, kept after a pop so that next() can hand it out again.
         */
        private NameBytes next_;

        /**
         * Returns the entry above prev, creating and linking one the first time this depth is
         * reached; a null prev gives a fresh bottom entry.
         */
        public static NameBytes next(NameBytes prev) {
            if (prev != null && prev.next_ != null) {
                return prev.next_;
            }
            return new NameBytes(prev);
        }

        private NameBytes(NameBytes prev) {
            prev_ = prev;
            if (prev_ != null) prev_.next_ = this;
        }

        void init(RaxCursor cursor) {
            tokenIndex_ = cursor.getTokenIndex();
            hasPrefix_ = cursor.getTokenType() == XmlToken.START_TAG_ELEMENT_PREFIX;
        }

        void write(C14nWriter writer, com.allezo.xml.output.stream.Utf8ByteStream out) throws IOException {
            writer.writeXmlBytes(out, tokenIndex_);
            if (hasPrefix_) {
                out.printByte(COLON);
                writer.writeXmlBytes(out, tokenIndex_ + 2);
            }
        }
    }


}
