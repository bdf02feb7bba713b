package com.allezo.xml.xslt11.trax;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * This class is the default ErrorListener used in the Transformer.
 * If no ErrorListener is provided by the caller, the transformation
 * process uses this error listener and prints all errors to
 * System.err.
 */
class DefaultErrorListener implements ErrorListener {

    /**
     * Shared instance. The constructor is private, so this is the only one.
     */
    public static final ErrorListener INSTANCE = new DefaultErrorListener();
    
    private DefaultErrorListener() {
    }

    public void error(TransformerException e) {
        System.err.println("Error:");
        // No method here rethrows, so this listener never stops a transformation itself.
        e.printStackTrace();
    }
    
    public void fatalError(TransformerException e) {
        System.err.println("Fatal Error:");
        e.printStackTrace();
    }
    
    public void warning(TransformerException e) {
        System.err.println("Warning:");
        e.printStackTrace();
    }
}
