/*
 * Empty package-private class with no members, state or behavior.
 */
package com.allezo.xml.output;

class SaxOutput$1 {}
