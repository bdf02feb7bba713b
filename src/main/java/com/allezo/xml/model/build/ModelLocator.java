package com.allezo.xml.model.build;

/**
 * Supplies line numbers to a builder. It is optional and may be passed as null.
 */
public interface ModelLocator {
    /**
     * Gets the current position in the source document.
     * @return the line number, or -1 if not possible
     */
    public int getLineNumber();
}
