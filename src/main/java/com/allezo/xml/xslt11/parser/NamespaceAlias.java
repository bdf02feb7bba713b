/*
 * A singly linked list mapping stylesheet namespace URIs to result URIs, walked with next().
 */
package com.allezo.xml.xslt11.parser;

class NamespaceAlias {
    private String stylesheetUri_;
    private String resultUri_;
    private NamespaceAlias next_;

    /**
     * An existing entry for the stylesheet URI is updated in place and the same head is returned;
     * otherwise a new entry is put in front of first.
     */
    public static NamespaceAlias addAlias(String stylesheetUri, String resultUri, NamespaceAlias first) {
        for(NamespaceAlias alias = first; alias != null; alias = alias.next_) {
            if (alias.stylesheetUri_.equals(stylesheetUri)) {
                alias.resultUri_ = resultUri;
                return first;
            }
        }

        return new NamespaceAlias(stylesheetUri, resultUri, first);
    }

    public NamespaceAlias next() {
        return this.next_;
    }

    public String getStylesheetUri() {
        return this.stylesheetUri_;
    }

    public String getResultUri() {
        return this.resultUri_;
    }

    private NamespaceAlias(String stylesheetUri, String resultUri, NamespaceAlias next) {
        this.stylesheetUri_ = stylesheetUri;
        this.resultUri_ = resultUri;
        this.next_ = next;
    }
}
