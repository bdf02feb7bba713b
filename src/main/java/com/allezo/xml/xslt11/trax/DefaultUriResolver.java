/*
 * Resolves an href against a base into a Source, preferring a local file and otherwise opening the
 * URI as a URL stream. resolve strips a leading file: prefix, combines href and base through
 * UriUtil, then asks resolveFileUri. A null from that means no matching file exists, so the URI is
 * fetched through java.net.URL. Any failure, including a malformed URL, becomes a
 * TransformerException.
 */
package com.allezo.xml.xslt11.trax;

import com.allezo.xml.util.UriUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class DefaultUriResolver implements URIResolver {

    public static final DefaultUriResolver INSTANCE = new DefaultUriResolver();
    
    protected DefaultUriResolver() {
    }
    
    public Source resolve(String href, String base) throws TransformerException {
		
		try {
			if (href.startsWith("file:"))   // strip off file: in resolved system ids
		        href = href.substring(5);
	
			String uri = UriUtil.getUri(href, base);
	    
    		Source source = resolveFileUri(uri);
    		if (source != null)
    		    return source;
    		
    		URL url = new URL(uri);
    		return new StreamSource(url.openStream(), uri);
		}
		catch (Exception e) {
            throw new TransformerException("error when resolving uri", e);
		}
    }
    
    private Source resolveFileUri(String uri) throws IOException {
        if (uri.startsWith("file:"))
            uri = uri.substring(5);
        
        File file = new File(uri);
        if (file.exists())
            return new StreamSource(file);
        
        // A path that does not exist as given may still exist once canonicalised; an IOException
        // there just means no file match.
        try {
            File canonical = new File(file.getCanonicalPath());
            if (canonical.exists())
                return new StreamSource(canonical);
        }
        catch (IOException e) {
            // no canonical path: not resolvable as a file
        }
        return null;
    }
}
