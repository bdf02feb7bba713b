/*
 * Validates the string produced by a wrapped expression as an attribute name, throwing
 * XsltException for a non-QName or for xmlns.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.util.XmlUtil;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.misc.ProxyExpression;
import com.allezo.xml.xslt11.XsltException;

public class AttributeName extends ProxyExpression
{
  public AttributeName(Expression value)
  {
    super(value);
  }

  public String toStringValue(XPathContext context)
  {
    String name = this.expr_.toStringValue(context);
    if (!XmlUtil.isQName(name))
    {
      throw new XsltException("attribute name '" + name + "' is not a valid QName");
    }

    // Only the exact string xmlns is refused here; prefixed names are left to the QName test.
    if ("xmlns".equals(name))
    {
      throw new XsltException("attribute name cannot be 'xmlns'");
    }
    return name;
  }
}
