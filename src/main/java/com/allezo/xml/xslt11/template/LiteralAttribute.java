/*
 * Holds the attributes of a literal result element as a singly linked list, built by repeated
 * calls to the static add, which appends each new attribute at the tail and returns the unchanged
 * head. instantiate evaluates one attribute's value template against the context and hands name,
 * prefix, URI and text to the output.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.AttributeValue;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

public class LiteralAttribute {

  /**
   * Returns the first element in a linked list of attributes.
   */
  public static LiteralAttribute add(String name,
                                     String uri,
                                     String prefix,
				     AttributeValue value,
				     LiteralAttribute head) {
  
    LiteralAttribute item = new LiteralAttribute(name, uri, prefix, value);
    // A null head means the list is empty, so the new item becomes the head; otherwise callers
    // keep the head they passed in.
    if (head == null) { return item; }
    head.add(item);
    return head;
  }

  private LiteralAttribute(String name,
                           String uri,
                           String prefix,
			   AttributeValue value) {
    name_ = name;
    uri_ = uri;
    prefix_ = prefix;
    value_ = value;
  }

  /**
   * Recurses to the tail, so each append costs time in proportion to the list's length.
   */
  private void add(LiteralAttribute item) {
    if (next_ == null) {
      next_ = item;
    } else {
      next_.add(item);
    }
  }

  public LiteralAttribute next() {
    return next_;
  }

  public void accept(TemplateVisitor visitor) {
    visitor.attribute(name_, prefix_, uri_, value_);
  }
  
  public void instantiate(XsltContext context, Output output)
    throws IOException {
    output.addAttribute(name_, 
                        prefix_, 
                        uri_,
			value_.evaluate(context));
  }


  private String name_;
  private String uri_;
  private String prefix_;
  private AttributeValue value_;
  private LiteralAttribute next_;

}
