/*
 * Keeps a stylesheet's output settings as attribute value templates, one slot per option index,
 * together with a map of CDATA-section element names, and copies them into an OutputFormat on
 * request. initOutputFormat skips any option the format already holds. The method option is
 * checked against nsContext_, so setNamespaceContext must be called before a prefixed method is
 * evaluated.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.util.XmlUtil;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xslt11.AttributeValue;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.XsltException;

import java.util.Hashtable;
import java.util.Vector;

public class OutputFormatTemplate {

  public OutputFormatTemplate() {
  }
  
  public void initOutputFormat(XsltContext context, OutputFormat format) {
    // The loop bound equals the length of avts_; OutputFormat.getOption(num) must return the
    // option whose getIndex() is num, or the values stored by setOption land on the wrong option.
    for (int num = 0; num < 13; ++num) {
      AttributeValue avt = avts_[num];
      OutputFormat.Option option = OutputFormat.getOption(num);
      if (format.getValue(option) != null) { continue; }
      // With a null context, only templates that have no context dependencies are evaluated; the
      // others are skipped.
      if (avt != null && (context != null || avt.getContextDependencies() == Expression.DEP_NONE)) {
        String value = avt.evaluate(context);
	if (option == OutputFormat.METHOD) {
	  value = checkMethod(value); 
	}
        format.parseValue(option, value);
      }
    }
    if (cdataSectionElements_ != null) {
      format.setCDataSectionElements(cdataSectionElements_);
    }
  }

  // prefixed methods must use a declared prefix and are reduced to their
  // local part; unprefixed methods must be xml, html or text
  private String checkMethod(String value) {
    // Example: "foo:bar" with foo declared becomes "bar", and with foo undeclared it throws;
    // unprefixed "html" passes unchanged, while "xhtml" throws.
    String prefix = XmlUtil.getPrefix(value);
    if (prefix != null) {
      String uri = XsltContext.getNamespaceUri(nsContext_, prefix, false);
      if (uri == null) {
        throw new XsltException("the output method '"
	                            + value
				    + "' uses an undeclared prefix");
      }
      value = XmlUtil.getLocalPart(value);
    }
    else if (!("xml".equals(value) || "html".equals(value) || "text".equals(value))) {
      throw new XsltException("the non-standard output method '"
	                          + value
		                  + "' has no prefix");
    }
    return value;
  }
  
  /**
   * Keys the map by local name, with each key mapping to a Vector of namespace URIs. Example:
   * (u1,"p"), then (u2,"p"), then (u1,"p") gives "p" -> [u1, u2], because a repeated pair is added
   * only once.
   */
  public void addCDataSectionElement(String uri, String name) {
    if (cdataSectionElements_ == null) {
      // The map is created lazily, so getCDataSectionElements returns null until the first element
      // is added.
      cdataSectionElements_ = new Hashtable(5, 5.0f);
    }
    Vector v = (Vector) cdataSectionElements_.get(name);
    if (v == null) {
      v = new Vector(1, 1);
      v.addElement(uri);
      cdataSectionElements_.put(name, v);
    }
    else if (!v.contains(uri)) {
      v.addElement(uri);
    }
  }

  public Hashtable getCDataSectionElements() {
    return cdataSectionElements_;
  }
  
  public void setNamespaceContext(NamespaceDecl decl) {
    this.nsContext_ = decl;
  }

  public NamespaceDecl getNamespaceContext() {
    return nsContext_;
  }

  public void setOption(OutputFormat.Option option, AttributeValue avt) {
    avts_[option.getIndex()] = avt;
  }

  public AttributeValue getOption(int num) {
    return avts_[num];
  }

  private NamespaceDecl nsContext_;
  private Hashtable cdataSectionElements_;
  
  private AttributeValue[] avts_ = new AttributeValue[13];

}
