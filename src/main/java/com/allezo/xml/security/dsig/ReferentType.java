package com.allezo.xml.security.dsig;

/**
 * Constants for the type of a referent.
 * A referent can be any element type, but this class consists of some constants of elements
 * from the XML&nbsp;Signature specification.
 * Objects that wish to inform the framework about their type should implement the
 * {@link Referent} interface which returns a <code>ReferentType</code>
 * identifying the type. The type provides an URI which can be
 * used in type attributes.
 */
public class ReferentType
{
    public static final ReferentType OBJECT = new ReferentType("http://www.w3.org/2000/09/xmldsig#Object");
    public static final ReferentType MANIFEST = new ReferentType("http://www.w3.org/2000/09/xmldsig#Manifest");
    public static final ReferentType PROPERTIES = new ReferentType("http://www.w3.org/2000/09/xmldsig#SignatureProperties");
    public static final ReferentType RSA_KEYVALUE = new ReferentType("http://www.w3.org/2000/09/xmldsig#RSAKeyValue");
    public static final ReferentType DSA_KEYVALUE = new ReferentType("http://www.w3.org/2000/09/xmldsig#DSAKeyValue");
    public static final ReferentType PGP_DATA = new ReferentType("http://www.w3.org/2000/09/xmldsig#PGPData");
    public static final ReferentType SPKI_DATA = new ReferentType("http://www.w3.org/2000/09/xmldsig#SPKIData");
    public static final ReferentType MGMT_DATA = new ReferentType("http://www.w3.org/2000/09/xmldsig#MgmtData");
    public static final ReferentType X509_DATA = new ReferentType("http://www.w3.org/2000/09/xmldsig#X509Data");
    public static final ReferentType RAW_X509_CERTIFICATE = new ReferentType("http://www.w3.org/2000/09/xmldsig#rawX509Certificate");

    /**
     * Creates a referent type to use in signatures.
     * @param valueUri the value URI, e.g. &quot;http://www.w3.org/2000/09/xmldsig#Manifest&quot;
     */
    public ReferentType (String valueUri)
    {
	value_ = valueUri;
    }

    /**
     * The value URI associated with the type.
     * @return the value URI
     */
    public String getValue () { return value_; }

    public String toString () { return value_; }

    private String value_;
}
