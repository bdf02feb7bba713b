/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.allezo.xml.xslt11.parser.group;

class NodeTrack$1 {}
