/*
 * Declares an empty package-private class with no members.
 */
package com.allezo.xml.xslt11.pattern;

class PatternClassifier$1 { }
