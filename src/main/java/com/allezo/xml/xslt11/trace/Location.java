/*
 * Holds a stylesheet position as URI and line; null and -1 mean unknown.
 */
package com.allezo.xml.xslt11.trace;

public class Location {

    public Location(String uri, int line) {
        this.uri = uri;
        this.line = line;
    }
    
    public final String uri;
    public final int line;
}
