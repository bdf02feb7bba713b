/*
 * Decides which namespace declarations an element gets under exclusive canonicalization. Each
 * startElement call opens a level and adds bindings whose prefix is on the inclusive prefix list.
 * It then adds the binding the element's own qualified name needs, and writes xmlns="" for an
 * element with no namespace under a non-empty default. The element name is read from the owning
 * ExclC14nOutput, so that name must already be current when this runs.
 */
package com.allezo.xml.output;

import com.allezo.xml.name.NamespaceDecl;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Namespace support for exclusive canonicalization; xmlns="" is written as C14nNsSupport writes it.
 */
class ExclC14nNsSupport extends C14nNsSupport {
  //-------------------------------------------------------------------------
  // Fields
  //-------------------------------------------------------------------------
  
  private ArrayList inclusivePrefixList_;
  private ExclC14nOutput output_;
  
  //-------------------------------------------------------------------------
  // Construction
  //-------------------------------------------------------------------------
  
  public ExclC14nNsSupport(ExclC14nOutput output, ArrayList inclusivePrefixList) {
    output_ = output;
    // An empty or null list leaves the field null, which startElement reads as having no inclusive
    // prefixes.
    if (inclusivePrefixList != null && inclusivePrefixList.size() > 0) {
      inclusivePrefixList_ = inclusivePrefixList;
    }
    
  }
  //-------------------------------------------------------------------------
  // Override
  //-------------------------------------------------------------------------
  
  public void startElement(String elementUri, NamespaceDecl nsContext, NamespaceDecl lastContext) throws IOException {
    level_++;
    elementDeclaration_ = null;
    if (inclusivePrefixList_ != null) { 
      // At the root, every in-scope binding down to the predeclared xml one is checked, and mode 1
      // drops one whose prefix is already bound to another URI.
      if (level_ == 1) {
        collectInclusiveNamespaces(nsContext,NamespaceDecl.XML_NAMESPACE_DECL,1);
      } 
      collectInclusiveNamespaces(nsContext,lastContext,0);
    }
    if (elementUri != null) {
      String elementName = output_.getElementName();
      // For "a:b" prefixLength is 1 and the prefix is "a"; for "b" it becomes 0, which matches the
      // default declaration.
      int prefixLength = elementName.indexOf(':');
      if (prefixLength == -1) {
        prefixLength = 0;
      }
      if (!isElementUriDeclared(elementUri, elementName, prefixLength)) {
        String prefix = (prefixLength == 0) ? "" : elementName.substring(0, prefixLength);
        addDeclaration(prefix, elementUri, 0);
      }
    } else {
      if (declaration_ != null && declaration_.isDefaultNsDeclared) {
        addDeclaration("", "", true);
      }
    }
  }

  
  private void collectInclusiveNamespaces(NamespaceDecl startContext, NamespaceDecl endContext, int shadowMode) throws IOException {
    NamespaceDecl nc = startContext;
    while (nc != null && nc != endContext) {
      String prefix = nc.getPrefix();
      if (inclusivePrefixList_.contains(prefix)) {
          addDeclaration(prefix, nc.getNamespaceUri(), shadowMode); 
      }
      nc = nc.next();
    }

  }
  
  private boolean isElementUriDeclared(String uri, String qname, int prefixLength) {
    Declaration d = declaration_;
    while (d != null) {
      // The first declaration with this prefix is the innermost one, so its URI alone decides the
      // result.
      if (d.prefix.length() == prefixLength && d.prefix.regionMatches(0, qname, 0, prefixLength)) {
        return uri.equals(d.uri);
      }
      d = d.next;
    }
    return false;
  }
  
}
