package com.allezo.xml.tokenizer;

import org.apache.xerces.util.URI;

/**
 * The tokenizer's URI, used by XercesXMLTokenizer to expand system ids; the parsing and resolving
 * are Xerces' own.
 */
public class URILocal extends URI {

    public URILocal(String uriSpec) throws MalformedURIException {
        super(uriSpec);
    }

    public URILocal(URILocal base, String uriSpec) throws MalformedURIException {
        super(base, uriSpec);
    }

    public URILocal(String scheme, String host, String path, String queryString, String fragment)
        throws MalformedURIException {
        super(scheme, host, path, queryString, fragment);
    }
}
