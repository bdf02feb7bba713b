package com.allezo.xml;

/**
 * Interface for a simple XML element node.
 */
public interface Element extends Node {

}
