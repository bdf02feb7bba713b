package com.allezo.xml.model;

import com.allezo.xml.name.QNamePool;

/**
 * The interface <code>RootNode</code> represents the root node of an
 * internal model.
 */
public interface RootNode extends Node {
    /**
     * Gets the URI of the specified <b>unparsed</b> entity of this document.
     * @param name the name of the unparsed entity
     * @return the URI for the entity, or null if not declared
     */
    public String getUnparsedEntityUri(String name);

    /**
     * Gets a node by means of an ID value of that node.
     * @param id the ID value to look for
     * @return the requested element
     */
    public Node getElementForId(String id);

    /**
     * Gets the ID of this document. In a given scope every document has
     * a unique id, which is used to qualify nodes from different
     * documents.
     * @return the document id
     */
    public int getDocumentId();

    /**
     * Gets the base URI of this document.
     * The base URI of the document is the URI having been used to access
     * the document. This URI may be modified by an 'xml:base' attribute present
     * in the document in which case the document base URI is modified
     * accordingly.
     * @return the document base URI
     */
    public String getDocumentBaseUri();

    /**
     * Gets the Name pool to be used for creating node names in this model.
     * The name pool is provided by the application using the model.
     * @return the QName pool
     */
    public QNamePool getNodeNamePool();

    /**
     * Gets the part of this document addressed by a URL fragment.
     * @param id the fragment id value for '#' construct
     * @return the fragment root, null if not supported
     */
    public RootNode getFragment(String id);

    /**
     * Do a cleanup of this model. Cancels all provisions.
     */
    void cleanup();

    /**
     * Gets the name of the model behind this root. This interface fixes no format for it.
     */
    public String getModelName();
}
