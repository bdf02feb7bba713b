package com.allezo.xml.cursor;

import com.allezo.util.StringUtil;
import com.allezo.xml.NodeType;
import com.allezo.xml.XmlResult;
import com.allezo.xml.name.IdNameList;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QName;
import com.allezo.xml.name.QNameData;
import com.allezo.xml.name.QNamePool;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFactory;
import com.allezo.xml.output.OutputFormat;

import java.io.IOException;

/**
 * An XmlCursor moves over the tree of an XML document. The tree consists of
 * a root, elements with their attributes and namespace declarations, text,
 * comments and processing instructions.
 *
 * <p>
 * Positions can be saved on a stack with {@link #pushPosition()} and
 * restored or discarded with {@link #popPosition(boolean)}.
 * </p>
 */
public abstract class XmlCursor implements NodeType {

    /** Names of the node types, indexed by node type. */
    private static final String[] NODE_TYPE_NAMES;
    static {
        // The array index is the numeric node type used throughout, e.g. 0 element, 2 attribute, 7
        // element end. The switch in toString relies on the same codes.
        NODE_TYPE_NAMES = new String[9];
        NODE_TYPE_NAMES[0] = "element";
        NODE_TYPE_NAMES[1] = "text";
        NODE_TYPE_NAMES[2] = "attribute";
        NODE_TYPE_NAMES[3] = "root";
        NODE_TYPE_NAMES[4] = "comment";
        NODE_TYPE_NAMES[5] = "processing instruction";
        NODE_TYPE_NAMES[6] = "namespace";
        NODE_TYPE_NAMES[7] = "element end";
        NODE_TYPE_NAMES[8] = "undefined";
    }
    /**
     * A saved position of a cursor.
     */
    public static interface Position {
        /**
         * Returns the serial id of the node at this position.
         */
        int getNodeSerialId();
    }

    /**
     * An iterator that moves the cursor to the next node on each call
     * to {@code next}.
     */
    public static interface Iterator {
        boolean next();
    }

    ////////////////////////////////////////////////////////////////////////
    // qname,  names

    public abstract QNamePool getQNamePool();

    public abstract String getDocumentBaseUri();

    public abstract int getDocumentId();

    public abstract String getCursorName();

    public abstract int getNodeType();

    public String getNodeTypeName()
    {
        return getNodeTypeName(getNodeType());
    }

    public static String getNodeTypeName(int nodeType)
    {
        // Codes outside 0..8 yield "?" instead of throwing, so toString works for any node type.
        return nodeType >= 0 && nodeType < NODE_TYPE_NAMES.length ? NODE_TYPE_NAMES[nodeType] : "?";
    }

    /**
     * Returns an id of the node that is unique within its document.
     */
    public abstract int getNodeSerialId();

    /**
     * Returns an id of the node as a string.
     */
    public abstract String getNodeGlobalId();

    public abstract void getNodeQNameData(QNameData qnameData);

    public abstract QName getNodeQName();
    
    public abstract String getNodeName();

    public abstract String getNodeNamespaceUri();

    public abstract String getNodePrefix();

    public abstract String getNodeLocalName();

    public abstract boolean hasNodeQName(QName qname);

    public abstract boolean hasNodeNamespaceUri(QName qname);
    
    public abstract String getNodeValue();

    public abstract String getNodeBaseUri();

    public abstract String getNodeLanguage();

    public abstract int getNodeLineNumber();

    /**
     * Returns the namespace declaration of the current node.
     *
     * @return the namespace declaration of the current node
     */
    public abstract NamespaceDecl getNamespaceDecl();

    /**
     * Move the cursor to the root node.
     */
    public abstract void toRoot();

    /**
     * Move the cursor to the next node in document order.
     *
     * @return false if there is no next node in document order
     */
    public abstract boolean toNextNode();

    /**
     * Move the cursor to the parent node.
     *
     * @return false if position is root
     */
    public abstract boolean toParent();

    /**
     * Move the cursor to the document element.
     *
     * @return false if there is no document element
     */
    public abstract boolean toDocumentElement();

    /**
     * Move the cursor to the first child node.
     * Use {@link #toFirstChild(int)} to move to the first child of a given node type.
     *
     * @return false if the node has no children
     */
    public abstract boolean toFirstChild();

    /**
     * Move the cursor to the first child node of the parameter node type.
     * 
     * @return false if there is no child of that node type
     */
    public abstract boolean toFirstChild(int nodeType);

    /**
     * Move the cursor to the next sibling node.
     */
    public abstract boolean toNextSibling();

    /**
     * Move the cursor to the next sibling node of the given node type.
     * 
     * @return false if there is no such sibling
     */
    public abstract boolean toNextSibling(int nodeType);

    /**
     * Move the cursor to the previous sibling node.
     */
    public abstract boolean toPreviousSibling();

    /**
     * Move the cursor to the first sibling node.
     */
    public abstract boolean toFirstSibling();

    /**
     * Moves the cursor to the element with the given id.
     * @return false if a element with {@code id} does not exist
     */
    public abstract boolean toElementById(String id);
    
    /**
     * Moves the cursor to the element that has an id attribute, as listed
     * in {@code idDefs}, with the given value.
     * @param id the identifier to lookup
     * @param idDefs the names of the id attributes
     * @return false if a element with {@code id} does not exist
     */
    protected boolean toElementById(String id, IdNameList idDefs)
    {
        // A null id is rejected before any move, so this error never changes the cursor.
        if (id == null) {
            throw new IllegalArgumentException("Element id cannot be null.");
        }
        if (idDefs == null) {
            // Without id definitions there is nothing to match, and the cursor does not move.
            return false; // no ids detected/registered
        }
       
        // The scan moves the cursor, so the start position is saved first and then either dropped
        // on a match or restored when nothing matches.
        pushPosition();
        
        // Elements are visited in document order from the document element, so the first match
        // wins when several share the value.
        if (toDocumentElement()) {
            do {
                if (getNodeType() == NodeType.ELEMENT) {
                    // When the element has attributes, this loop leaves the cursor on its last
                    // one, and toNextNode continues document order from there.
                    while (toNextAttribute()) {
                        if (idDefs.isId(getNodeQName()) &&
                            id.equals(getNodeValue())) {
                            
                            // Discarding keeps the cursor on the matching attribute instead of
                            // jumping back, so toParent lands on the element that owns it. The
                            // result of toParent is returned.
                            popPosition(true);
                            return toParent();
                        }
                    }
                }
            } while (toNextNode());
        }
        
        // Restores the starting position, so a failed lookup leaves the cursor where it was.
        popPosition();
        return false;
    }

    /**
     * Move the cursor to the element with an attribute of the given name
     * and value.
     *
     * @param namespaceUri the id's namespace
     * @param localName the id's local name
     * @param value the id's value (i.e. the actual XML identifier to lookup)
     */
    public boolean toElementById(String namespaceUri, String localName,
        String value)
    {
        // Only localName and value are checked. A null namespaceUri is passed on to equalsName as
        // it is.
        if (localName == null) {
            throw new IllegalArgumentException("localName is null");
        }
        if (value == null) {
            throw new IllegalArgumentException("Value is null");
        }
        boolean result = false;
        pushPosition();
        if (toElementByIdImpl(namespaceUri, localName, value)) {
            result = true;
        }
        // Keeps the found element on success and restores the starting position on failure. The
        // saved entry leaves the stack either way.
        popPosition(result);
        return result;
    }
    /**
     * Searches the document for the element; used by
     * {@link #toElementById(String, String, String)}.
     */
    protected boolean toElementByIdImpl(String namespaceUri, String localName,
        String value) {
        // Saves and restores nothing itself. On failure the cursor is left wherever the scan
        // ended, so callers must save the position first.
        if (toDocumentElement())
        {
            do
            {
                if (getNodeType() == NodeType.ELEMENT)
                {
                    while (toNextAttribute())
                    {
                        if (getNodeQName().equalsName(namespaceUri,
                            localName) && value.equals(getNodeValue()))
                        {
                            // Moves from the matching attribute to the element that carries it.
                            toParent();
                            return true;
                        }
                    }
                }
            }
            while(toNextNode());
        }
        return false;
    }

    /**
     * Returns an iterator to iterate the ancestor nodes.
     *
     * @return an Iterator to iterate the ancestors of the current node.
     */
    public abstract Iterator getAncestors(boolean includeCurrentNode);

    public abstract boolean hasNodeChild();

    public abstract int getNodeChildCount();

    /**
     * Move the cursor to the next attribute of the current element.
     */
    public abstract boolean toNextAttribute();

    /**
     * Move the cursor to the next namespace declaration of the current node
     * (which is typically an element).
     *
     * @return false if there is no more namespace declaration
     */
    public abstract boolean toNextNamespace();

    /////////////////////////////////////////////////////////////////////////
    // duplicate/move

    /**
     * Returns a new cursor at the position of this cursor.
     */
    public abstract XmlCursor duplicate();

    /**
     * Returns whether the given cursor works on the same document as this
     * instance.
     */
    public abstract boolean isDuplicate(XmlCursor cursor);

    /////////////////////////////////////////////////////////////////////////
    // push/pop

    /**
     * Saves the current cursor position on a stack of positions. To restore
     * or discard the position on the stack, use {@code popPosition()}.
     */
    public abstract void pushPosition();

    /**
     * Pops the last position stored with {@code pushPosition()} off the stack,
     * and sets the current Xml Cursor to that position.
     *
     * @throws IllegalStateException if no saved position exists.
     */
    public void popPosition() throws IllegalStateException
    {
        // Restores the cursor; popPosition(true) would only drop the saved entry.
        popPosition(false);
    }

    /**
     * Pops the last position stored with {@code pushPosition()}.
     * If {@code discard} is false the cursor is set to this
     * position. Otherwise, only the stack changes and
     * the cursor's position stays unchanged.
     *
     * @return the value passed in as {@code discard}
     * @throws IllegalStateException if no saved position exists.
     */
    public abstract boolean popPosition(boolean discard) throws IllegalStateException;

    /**
     * Returns a reference to a position the cursor can restore using
     * the {@code setPosition} method.
     *
     * @return the current position of the cursor.
     */
    public abstract Position getPosition();

    /**
     * Restore a previously obtained {@code Position} object.
     *
     * @param position a {@link Position} object to restore.
     */
    public abstract void setPosition(Position position);

    /////////////////////////////////////////////////////////////////////////
    // content

    /**
     * Writes the cursor's content to an XmlResult in the given format.
     *
     * @param format           the output format (e.g. 'xml')
     * @param result           the result to write into
     * @throws IOException
     */
    public void writeTo(OutputFormat format, XmlResult result) throws IOException
    {
    	Output output = OutputFactory.createOutput(format, result);
    	try {
    		writeTo(output);
            // endDocument runs only after the whole content was written. cleanup in the finally
            // block runs even when writing fails.
            output.endDocument();
    	} 
        finally {
    		output.cleanup();
    	}
    }

    /**
     * Writes the cursor's content to the given output.
     */
    public void writeTo(Output output) throws IOException
    {
        CursorWriter writer = createWriter(output);
        writer.write();
    }

    public CursorWriter createWriter(Output output) throws IOException
    {
        return new CursorWriter(this, output);
    }
    
    public String toString()
    {
        // Prints the type name, '@', the global id, then details in brackets. An attribute named x
        // with value 1 prints as attribute@<id>[x="1"]. Elements show only the name, text and
        // comments only the quoted value, and other types show empty brackets.
        StringBuffer s = new StringBuffer();
        s.append(getNodeTypeName());
        s.append('@');
        s.append(getNodeGlobalId());
        s.append('[');
        switch (getNodeType()) {
            case NodeType.ATTRIBUTE:
            case NodeType.PROCESSING_INSTRUCTION:
                s.append(getNodeName());
                s.append('=');
                appendValue(s);
                break;
            case NodeType.ELEMENT:
                s.append(getNodeName());
                break;
            case NodeType.COMMENT:
            case NodeType.TEXT:
                appendValue(s);
                break;
        }
        s.append(']');
        return s.toString();
    }
    
    private void appendValue(StringBuffer s)
    {
        String value = getNodeValue();
        // Line breaks, tabs and quotes are escaped so the value stays on one line inside its
        // quotes, e.g. a text value a, newline, b prints as "a\nb".
        value = StringUtil.replace(value, "\n", "\\n");
        value = StringUtil.replace(value, "\r", "\\r");
        value = StringUtil.replace(value, "\t", "\\t");
        value = StringUtil.replace(value, "\"", "\\\"");
        s.append('"');
        s.append(value);
        s.append('"');
    }

    public boolean equals(Object object)
    {
        if (object instanceof XmlCursor) {
            XmlCursor c = (XmlCursor) object;
            // Two cursors are equal when they are on the same node of the same document, whatever
            // their class, position stack or state.
            return c.getNodeSerialId() == getNodeSerialId() &&
                   c.getDocumentId() == getDocumentId();
        }
        return false;
    }

    public int hashCode()
    {
        return 31 * getDocumentId() + getNodeSerialId();
    }
}
