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
}
