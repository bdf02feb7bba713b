/*
 * Starts a literal result element on the output, then writes its attributes. Attributes from each
 * attribute set come first, in array order, and are followed by the literal attributes, walked
 * from the head of their linked list.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QName;
import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

public class LiteralElement extends Template {

  public LiteralElement(QName nodeName,
                        NamespaceDecl namespaceContext,
			LiteralAttribute attribute,
		        AttributeSet[] attributeSets) {
    this.nodeName_ = nodeName;
    // Name and namespace URI are read from the QName once so that instantiate does not ask for
    // them each time.
    this.name_ = nodeName.getName();
    this.namespaceUri_ = nodeName.getNamespaceUri();
    this.namespaceContext_ = namespaceContext;
    this.attribute_ = attribute;
    this.attributeSets_ = attributeSets;
  }

  public void accept(TemplateVisitor visitor) {
    visitor.startElement(nodeName_,
        		 namespaceContext_,
        		 attributeSets_,
        		 attribute_);
  }

  public void instantiate(XsltContext context, Output output) 
    throws IOException {
    output.startElement(namespaceUri_,
                        name_,
			namespaceContext_,
                        nodeName_.isCDataSectionName());
    // Attribute-set attributes go to the output before the literal ones, so a literal attribute
    // with the same name is added later.
    if (attributeSets_ != null) {
      for (int i = 0; i < attributeSets_.length; ++i) {
        attributeSets_[i].instantiate(context, output);
      }
    }
    // The null check guards the do-while, which instantiates the head before it tests next().
    if (attribute_ != null) {
      LiteralAttribute att = attribute_;
      do {
        att.instantiate(context, output);
      }
      while ((att = att.next()) != null);
    }
  }

  private String namespaceUri_;
  private String name_;
  private QName nodeName_;
  private NamespaceDecl namespaceContext_;
  private LiteralAttribute attribute_;
  private AttributeSet[] attributeSets_;

}
