/*
 * Bundles an output target with the prefixes and namespace declarations used when writing
 * signature and encryption elements. The constructor stores each prefix with a trailing colon so
 * the prefix methods can concatenate it directly. It also builds one declaration per prefix that
 * binds it to its URI.
 */
package com.allezo.xml.security;

import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.output.Output;

public class OutputContext {

    public final Output output;

    private String dsigPrefix_;
    private String encryptPrefix_;
    private NamespaceDecl dsigNsDecl_;
    private NamespaceDecl encryptDecl_;

    public OutputContext(Output output, String dsigPrefix, String encryptPrefix) {
        this.output = output;
        // A null prefix stays null so names pass through unqualified; for example, prefix "ds" is
        // stored as "ds:" and "SignedInfo" becomes "ds:SignedInfo".
        encryptPrefix_ = encryptPrefix == null ? null : encryptPrefix + ':';
        dsigPrefix_ = dsigPrefix == null ? null : dsigPrefix + ':';
        // A null prefix is declared as the empty string.
        dsigNsDecl_ = NamespaceDecl.XML_NAMESPACE_DECL.add(
            dsigPrefix == null ? "" : dsigPrefix, SecurityElement.DSIG_URI);
        encryptDecl_ = NamespaceDecl.XML_NAMESPACE_DECL.add(
            encryptPrefix == null ? "" : encryptPrefix, SecurityElement.ENCRYPTION_URI);
    }

    public String prefixDSigElement(String elementName) {
        return dsigPrefix_ == null ? elementName : dsigPrefix_ + elementName;
    }

    public String prefixEncryptElement(String elementName) {
        return encryptPrefix_ == null ? elementName : encryptPrefix_ + elementName;
    }

    public NamespaceDecl getDSigNsDecl() {
        return dsigNsDecl_;
    }

    public NamespaceDecl getEncryptNsDecl() {
        return encryptDecl_;
    }
}
