package com.allezo.xml.model;

/**
 * The interface <code>NodeVisitor</code> speficies the visitor pattern
 * applied on the model nodes
 */
public interface NodeVisitor {
    /**
     * Visits the root node of a model.
     * @param node the node to visit
     */
    public void root(RootNode node);

    /**
     * Visits an element node of a model.
     * @param node the node to visit
     */
    public void element(Node node);

    /**
     * Visits a text node of a model.
     * @param node the node to visit
     */
    public void text(Node node);

    /**
     * Visits a processing instruction node of a model.
     * @param node the node to visit
     */
    public void processingInstruction(Node node);

    /**
     * Visits a comment node of a model.
     * @param node the node to visit
     */
    public void comment(Node node);

    /**
     * Visits an attribute node of a model.
     * @param node the node to visit
     */
    public void attribute(Node node);

    /**
     * Visits a namespace node of a model.
     * @param node the node to visit
     */
    public void namespace(Node node);
}
