/*
 * Validates the string produced by a wrapped expression as an element name, throwing XsltException
 * when it is not a QName; unlike AttributeName, it does not refuse xmlns.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.util.XmlUtil;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.misc.ProxyExpression;
import com.allezo.xml.xslt11.XsltException;

public class ElementName extends ProxyExpression
{
  public ElementName(Expression value)
  {
    super(value);
  }

  public String toStringValue(XPathContext context)
  {
    String name = this.expr_.toStringValue(context);
    if (!XmlUtil.isQName(name))
    {
      throw new XsltException("element name '" + name + "' is not a valid QName");
    }

    return name;
  }
}
