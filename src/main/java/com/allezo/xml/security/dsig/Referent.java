package com.allezo.xml.security.dsig;

/**
 * An interface for objects like &quot;Object&quot; elements that can be referred by a
 * reference in the signature process.
 */
public interface Referent
{
    /**
     * Returns the type of the referent, e.g. ReferentType.OBJECT or ReferentType.MANIFEST.
     * Implement the method to always return the same value.
     * @return the type of the referent
     */
    public ReferentType getReferentType ();
}
