package com.allezo.xml.model.build;

import com.allezo.util.TextBuffer;
import com.allezo.xml.model.RootNode;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QNamePool;

/**
 * The class <code>ModelBuilder</code> is the abstract base class
 * for model builder classes
 */
public abstract class ModelBuilder {

    /**
     * Does the start of the build process.
     * @param uri the URI of the document
     * @param pool the QName pool to use when
     * creating names for this node
     * @param documentId the internal id of the document
     * @param modelLocator optional locator of the parser to be used
     * for associating line numbers with the nodes, may be null
     */
    public abstract void startBuild(String uri, QNamePool pool,
                                    int documentId, ModelLocator modelLocator,
                                    boolean excludeAttrFromCursor);

    /**
     * Ends the build process
     * @return the root node of the built model
     */
    public abstract RootNode endBuild();

    /**
     * Returns the number the next started element will get. Namespace mappings are tagged with it
     * because they are added before that element starts.
     */
    protected abstract int peekNextElementNumber();

    /**
     * Adds a namespace mapping to the current element
     * @param prefix the prefix of the mapping (default ns is described
     * with the empty string as prefix)
     * @param uri the namespace URI of the mapping
     */
    public void addNamespaceMapping(String prefix, String uri) {
        // Mappings must be added before startElement of the element they belong to. currentNsDecl_
        // must already be set, or this call fails.
        setNamespaceDecl(currentNsDecl_.add(
            prefix, uri, peekNextElementNumber()));
    }

    protected void setNamespaceDecl(NamespaceDecl nsContext) {
        // The cached count is refreshed only when the context object actually changes.
        if (currentNsDecl_ != nsContext) {
            currentNsDecl_ = nsContext;
            currentNsCount_ = nsContext.size();
        }
    }

    /**
     * Gets the namespace context applicable to the current node.
     * @return the current namespace context
     */
    public NamespaceDecl getNamespaceDecl() {
        return currentNsDecl_;
    }


    /**
     * Starts the build of an element node.
     * @param info the ElementInfo object for the element to add.
     */
    public abstract void startElement(ElementInfo info);

    /**
     * Ends the current element's build.
     */
    public abstract void endElement();

    /**
     * Adds text to this node.
     * @param text text to add. If this method is called more than once, the
     * text values are concatenated in the order they are added.
     */
    public abstract void addText(TextBuffer text);

    /**
     * Adds text to this node.
     * @param text text to add. If this method is called more than once, the
     * text values are concatenated in the order they are added.
     */
    public abstract void addText(String text);

    /**
     * Adds a processing instruction.
     * @param target the target of the processing instruction
     * @param value the data of the processing instruction
     */
    public abstract void addProcessingInstruction(String target,
                                                  String value);

    /**
     * Adds a comment.
     * @param value the comment text
     */
    public abstract void addComment(String value);

    /**
     * Adds an unparsed entity
     * @param name name of the entity
     * @param uri URI of the entity
     */
    public abstract void addUnparsedEntity(String name, String uri);

    /**
     * Size of currentNsDecl_, kept in step by setNamespaceDecl.
     */
    protected int currentNsCount_;

    protected NamespaceDecl currentNsDecl_;


    /**
     * Does a cleanup of this build provisions
     */
    public abstract void cleanup();
}
