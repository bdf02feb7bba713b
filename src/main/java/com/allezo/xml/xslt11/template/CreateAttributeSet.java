/*
 * Emits the attributes of an attribute set by instantiating each of its entries against the same
 * context, in list order.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;
import java.util.ArrayList;

public class CreateAttributeSet extends Template {
  public CreateAttributeSet(AttributeSet set) {
    set_ = set;
  }

  public AttributeSet getSet() { return set_; }

  public void accept(TemplateVisitor visitor) {
    visitor.attributeSet(this, this);
  }

  public void instantiate(XsltContext context) throws IOException {
    ArrayList attributes = set_.getAttributes();
    // Each entry is cast to Template, so a list element of any other type throws
    // ClassCastException here.
    for (int i = 0, size = attributes.size(); i < size; i++) {
      ((Template)attributes.get(i)).instantiate(context);
    }
  }

  private AttributeSet set_;
}
