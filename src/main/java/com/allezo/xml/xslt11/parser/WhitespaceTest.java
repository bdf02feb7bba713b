/*
 * Parses one name test from an XSLT whitespace strip/preserve list into a namespace URI and local
 * name, where null means any. It gives the test a default priority and the context's import
 * precedence, for ordering through XsltSortable.
 */
package com.allezo.xml.xslt11.parser;

import com.allezo.xml.xslt11.util.XsltSortable;

public final class WhitespaceTest extends XsltSortable
{
    public final boolean preserve;
    public final String namespaceUri;
    public final String localName;

    public static WhitespaceTest parse (
        XsltParseContext context, String qname, boolean preserve)
    {
        String namespaceUri = null;
        String localName = null;
        // A bare "*" leaves both parts null.
        if (!qname.equals("*"))
        {
            int p = qname.indexOf(':');
            if (p == -1)
            {
                localName = qname;
            }
            else
            {
                String prefix = qname.substring(0, p);
                // The prefix is resolved through the parse context; a name without a colon keeps a
                // null namespace.
                namespaceUri = context.getNamespaceUri(prefix);

                localName = qname.substring(p + 1);
                if (localName.equals("*"))
                    localName = null;
            }
        }

        // "foo" or "p:foo" gets 0, "p:*" with a resolved namespace gets -0.25, and "*" gets -0.5.
        double priority = (localName != null) ? 0 :
            (namespaceUri != null) ? -0.25 : -0.5;

        return new WhitespaceTest(context.getImportPrecedence(),
            priority, namespaceUri, localName, preserve);
    }

    private WhitespaceTest (
        int importPrecedence, double priority,
        String namespaceUri, String localName, boolean preserve)
    {
        super(importPrecedence, priority);
        this.namespaceUri = namespaceUri;
        this.localName = localName;
        this.preserve = preserve;
    }
}
