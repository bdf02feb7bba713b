package com.allezo.xml.output;

import com.allezo.xml.name.NamespaceDecl;

import java.io.IOException;

/**
 * The NamespaceSupport class keeps track of element context and namespaces in effect at
 * any nesting level. 
 */
class C14nNsSupport extends NamespaceSupport {

    public void startElement(String methodProperty, NamespaceDecl elementContext, NamespaceDecl parentContext) throws IOException {
        super.startElement(methodProperty, elementContext, parentContext);
        // Only on the outermost element, each declaration of the parent context is declared again,
        // up to the xml namespace declaration.
        if (level_ == 1) {
            /*
             * repeat namespace declarations of superset-namespace to get the used namespaces
             */
            for (NamespaceDecl xd = parentContext; xd != null && !xd.isXmlNamespaceDecl(); xd = xd.next())
                addDeclaration(xd.getPrefix(), xd.getNamespaceUri(), 1);
        }
    }

    protected void addDeclaration(String prefix, String namespaceUri, int shadowMode) throws IOException {
        // xmlns="" stays in scope to shadow outer defaults, but is written only where the nearest
        // output ancestor has a non-empty default namespace.
        boolean printed = declaration_ != null && declaration_.isDefaultNsDeclared;
        Declaration elementDeclaration = elementDeclaration_;
        super.addDeclaration(prefix, namespaceUri, shadowMode);
        if (!printed && (prefix == null || prefix.length() == 0) && (namespaceUri == null || namespaceUri.length() == 0))
            elementDeclaration_ = elementDeclaration;
    }
}
